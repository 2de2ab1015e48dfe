/*
 * Serializes objects to byte arrays and back with one static Kryo instance shared by the whole
 * process. The static block registers a fixed list of JDK, Solr, Hadoop and project classes, each
 * in its own try, so one failed registration is logged and the rest still run. serialize and
 * deserialize both hold the same lock while they use the instance, since one Kryo object must not
 * be used by two threads at once.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.NamedList;

public class KryoSerializer {

		public static final Log LOG = LogFactory.getLog("zalsaza.AddOpBuffer"); //for exceptions
		private static Kryo kryo = new Kryo();
		static{
			// Kryo gives registered classes ids in registration order, so bytes are only readable
			// by a process that registered the same classes in the same order; reordering or
			// inserting entries here changes the ids of every class registered after that point.
			try {
				kryo.register(byte[].class); 
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(String[].class); 
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}

			try {
				kryo.register(ArrayList.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(HashMap.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(LinkedHashMap.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(SolrInputField.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(SolrInputDocument.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(YdbInputDocument.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Collection.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Long[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Integer[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(String[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Double[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Float[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Object[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Number[].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Number[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Long[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Integer[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(String[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Double[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Float[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Object[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Object[][].class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Text.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(NamedList.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(SolrDocumentList.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(SolrDocument.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Map.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Iterator.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Iterable.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(Date.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			try {
				kryo.register(ByteBuffer.class);
			} catch (Throwable e) {
				LOG.error("kyro",e);
			}
			
		}
		/**
		 * Guards the shared kryo instance; both methods synchronize on it, so all serialization
		 * calls run one at a time across all threads.
		 */
		static Object lock = new Object();
		/**
		 * Writes obj without class information, so the caller must know its exact class to read it
		 * back with deserialize.
		 */
		public static byte[] serialize(Object obj){
			byte[] rta = null;
			synchronized(lock){
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Output output = new Output(bos); //对象序列化要用的输出流
				kryo.writeObject(output, obj); //使用kryo将对象序列化到流中
				// Closing flushes the internal buffer of Output into bos; reading bos before this
				// would return incomplete bytes.
				output.close();
				rta = bos.toByteArray();
			}
			return rta;
		}
		
		/**
		 * type must be the class that was passed to serialize, since the bytes hold no class name;
		 * the unchecked cast only returns what Kryo built.
		 */
		public static <T> T deserialize(byte[] bd,Class<T> type){
			Object o =null;
			synchronized(lock){
				ByteArrayInputStream bis = new ByteArrayInputStream(bd);
				Input input = new Input(bis); //对象反序列化要用的输入流
				 o = kryo.readObject(input, type); //使用kryo把对象从流中序列化出来了
				input.close();
				
			}
			return (T)o;
		}
		
	

}

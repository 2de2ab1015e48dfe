package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.Ya100WriteableBase;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters.Converter;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Reads the rows of one split from its worker's socket: sends the split's statement as a socket
 * export (export.path=socket, int length + serialized parameters, as ShardIndexedRequestTask does)
 * and reads the rows as TxtExporter writes them: byte 1 + int length + UTF-8 line per row, byte 0
 * at the end, then the usual int length + serialized answer, whose code tells if the export
 * failed. Each line's columns are joined by export.joinchar; a column is turned into the Java value
 * of its Hive type (text for string, tinyint and smallint, which Ya100Serde's inspectors read).
 */
public class SocketRecordReader implements RecordReader<LongWritable, Ya100WriteableBase> {
	private static Logger LOG = Logger.getLogger("zalsaza.SocketRecordReader");
	public static final String JOIN_CHAR = "\u0001";

	final HiveInputSplit split;
	final DataInputStream in;
	final Closeable conn;
	final Converter[] converters;
	long pos = 0;
	boolean end = false;

	public SocketRecordReader(HiveInputSplit split) throws IOException {
		this(split, connect(split));
	}

	private SocketRecordReader(HiveInputSplit split, Socket s) throws IOException {
		this(split, ShardRequester.openDataInput(s), s);
		try {
			java.io.DataOutputStream out = ShardRequester.openDataOutput(s);
			byte[] data = request(split);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		} catch (IOException | RuntimeException e) {
			try {
				s.close();
			} catch (IOException e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
	}

	protected SocketRecordReader(HiveInputSplit split, DataInputStream in, Closeable conn) {
		this.split = split;
		this.in = in;
		this.conn = conn;
		List<TypeInfo> types = split.columnTypes.isEmpty() ? new ArrayList<TypeInfo>()
				: TypeInfoUtils.getTypeInfosFromTypeString(split.columnTypes);
		this.converters = new Converter[types.size()];
		for (int i = 0; i < converters.length; i++) {
			PrimitiveCategory pc = ((PrimitiveTypeInfo) types.get(i)).getPrimitiveCategory();
			if (pc != PrimitiveCategory.STRING && pc != PrimitiveCategory.BYTE && pc != PrimitiveCategory.SHORT) {
				converters[i] = ObjectInspectorConverters.getConverter(
						PrimitiveObjectInspectorFactory.javaStringObjectInspector,
						PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector((PrimitiveTypeInfo) types.get(i)));
			}
		}
	}

	static Socket connect(HiveInputSplit split) throws IOException {
		Socket s = new Socket();
		s.setTcpNoDelay(UniqConfig.INSTANCE().tcpNoDelay());
		s.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);
		s.connect(new InetSocketAddress(split.localIp, split.port));
		return s;
	}

	/** The export request of a split, serialized as the worker reads it. */
	static byte[] request(HiveInputSplit split) {
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.set("export.path", "socket");
		p.set("export.socket.sql", split.sql);
		p.set("export.joinchar", JOIN_CHAR);
		p.set("ydb.request.nullstr", DocValues2.MISSING_VALUE_STR);
		p.set(SqlParser.globalIdConfKey, String.valueOf(split.globalId));
		return Utils.serialize(p.getMap());
	}

	@Override
	public boolean next(LongWritable key, Ya100WriteableBase value) throws IOException {
		if (end) {
			return false;
		}
		if (in.readByte() == 0) {
			end = true;
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			Map answer = (Map) Utils.deserialize(data);
			if (answer == null || !"0".equals(String.valueOf(answer.get("code")))) {
				throw new IOException("ydb export failed " + split + ":" + (answer == null ? null : answer.get("errormsg")));
			}
			return false;
		}
		byte[] line = new byte[in.readInt()];
		in.readFully(line);
		String[] strs = new String(line, StandardCharsets.UTF_8).split(Pattern.quote(JOIN_CHAR), -1);
		Object[] cols = new Object[strs.length];
		for (int i = 0; i < strs.length; i++) {
			if (!DocValues2.isNullOrMissing(strs[i])) {
				cols[i] = i < converters.length && converters[i] != null ? converters[i].convert(strs[i]) : strs[i];
			}
		}
		key.set(pos++);
		value.setCols(cols);
		return true;
	}

	@Override
	public LongWritable createKey() {
		return new LongWritable();
	}

	@Override
	public Ya100WriteableBase createValue() {
		return new Ya100WriteableObject();
	}

	@Override
	public long getPos() {
		return pos;
	}

	@Override
	public void close() throws IOException {
		LOG.info("read " + pos + " rows of " + split);
		conn.close();
	}

	@Override
	public float getProgress() {
		return end ? 1f : 0f;
	}
}

/*
 * Loads an index schema, opens a writer session over it, and resolves the column fields and a
 * fixed set of system fields for later writes. initialize must run before getSchemaField, since
 * schema starts null; it replaces every field and clears the lookup cache.
 */
package cn.net.valmedor;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public class SchemaInitializer {
	private static Logger log=Logger.getLogger("zalsaza.InitWriter");

	/** One of the system fields written into every document; field is null when the schema lacks it. */
	public static class SchemaFieldWrapper {
		public final SchemaField field;

		public SchemaFieldWrapper(SchemaField field) {
			this.field = field;
		}
	}
	
	public SchemaWriterSession  writer;
	public SchemaField[] fields;
	public IndexSchema schema=null; 
	public SchemaFieldWrapper segmentUuidField;
	public SchemaFieldWrapper dbTimeField;
	public SchemaFieldWrapper localIpField;
	public SchemaFieldWrapper workerIndexField;
	public SchemaFieldWrapper localPidField;
	public SchemaFieldWrapper dbSizeField;
	public String configName;
	
	public boolean initialized=false;
	
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Holds only fields found in the schema, so a missing name is looked up again on every call.
	 */
	HashMap<String,SchemaField> fieldCache=new HashMap<String,SchemaField>();

	public SchemaField getSchemaField(String fieldName){
		SchemaField sf= fieldCache.get(fieldName);
		if(sf==null){
			sf=this.schema.getFieldOrNull(fieldName);
			if(sf!=null){
				fieldCache.put(fieldName, sf);
			}
		}
		return sf;
	}
	
	/**
	 * fields and excludes are paired by index; excludes must be at least as long as fields.
	 */
	public void initialize(String confKey,String configName,String schemaConf, String writerPath,String[] fields,boolean[] excludes ){
		log.info(confKey+","+configName+","+schemaConf+","+writerPath);
		this.initialized=true;
		fieldCache=new HashMap<String,SchemaField>();
		this.configName=configName;
		// confKey only selects the branch: a non-blank value other than "null" (ignoring case and
		// surrounding spaces) loads a cached schema from the path resolved for configName;
		// otherwise schemaConf is loaded uncached.
		if(confKey!=null && confKey.trim().length()>0 && !confKey.trim().toLowerCase().equals("null")  ){
			this.schema=IndexSchema.INSTANCE(CachePathResolver.resolve(configName, new String[0]));
		}else{
			this.schema=IndexSchema.INSTANCEYA100NonCache(schemaConf);
		}
		this.writer=new SchemaWriterSession( writerPath,this.schema,WriterRegistry.ya100writer );
		writer.init();

		this.fields=new SchemaField[fields.length];
		for( int i=0;i<fields.length;i++){
			// Excluded positions and names missing from the schema stay null.
			if(!excludes[i]){
				this.fields[i]=this.schema.getFieldOrNull(fields[i]);
			}
		}
		this.segmentUuidField=new SchemaFieldWrapper(this.schema.getFieldOrNull("y_seg_uuid_sny"));
		this.dbTimeField=new SchemaFieldWrapper(this.schema.getFieldOrNull("ydbtime_sny"));
		this.localIpField=new SchemaFieldWrapper(this.schema.getFieldOrNull("localip_syn"));
		this.localPidField=new SchemaFieldWrapper(this.schema.getFieldOrNull("localpid_syn"));
		this.workerIndexField=new SchemaFieldWrapper(this.schema.getFieldOrNull("workerindex_syn"));
		this.dbSizeField=new SchemaFieldWrapper(this.schema.getFieldOrNull("ydbsz_lyn"));
	}
}

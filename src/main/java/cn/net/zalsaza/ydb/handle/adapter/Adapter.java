/*
 * Holds one parsed query (table, selected columns, group-by names, order-by entries, limit and a
 * nested where tree) and renders it as SQL text checked against a Solr IndexSchema. toMdrill
 * builds one mdrill statement and records on MdrillInfo whether it can run, while toYsql builds an
 * outer statement over the ydb table whose YSQL call carries the mdrill statement, spliced in
 * through a placeholder at the end. Both resolve group and order names through MatchCols against
 * the selected cols, and use MdrillOreryBy and MdrillOreryByNoStat to decide whether ordering and
 * the limit go into the inner statement. The schema, cols and whereJson fields must be set first,
 * since getWhere calls whereJson.has and the checks read the schema.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TextField;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.ydb.MdrillInfoBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Adapter {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.Adapter");
	
	@Override
	public String toString() {
		try {
			// getWhere can throw JSONException on a malformed where tree, so a fixed text is
			// returned instead.
			return "Adapter [tablename=" + tablename + ", cols=" + cols + ", groupby=" + groupby + ", orderby=" + orderby
					+ ", limit=" + limit + ", whereJson=" + getWhere(whereJson) + "]";
		} catch (JSONException e) {
			return "JSONException " ;
		}
	}
	
	
	/**
	 * True only when the schema knows the column and its type is multi-valued; "*" and unknown
	 * columns give false, so toMdrill invalidates a group-by only on known multi-valued fields.
	 */
	public static boolean getMdrillIsMultiValueGroupByForbid(String col,IndexSchema schema)
	{
		if(col.equals("*"))
		{
			return false;
		}
		FieldType ft=schema.getFieldType(col);
		if(ft==null)
		{
			return false;
		}
		return ft.isMultiValued();
	}
	
	/**
	 * Clauses are appended in the order select, from, where, group by, order by, limit; each
	 * failed check clears validate and overwrites validateinfo, so only the last message is kept
	 * while the text is still fully built.
	 */
	public MdrillInfo toMdrill(AtomicLong id) {
		
		MdrillInfo info=new MdrillInfo();
		StringBuffer mdrillsql=new StringBuffer();
		mdrillsql.append("select ");
		

		HashMap<String,Integer> colindex=new HashMap<String,Integer>();
		// A return of 0 from the select-column step forces the limit to 1 before the limit checks
		// below read it.
		if(ColumnSet.setSelectColumnsMdrill(info, cols,colindex,mdrillsql, this.schema)==0)
		{
			this.limit=1;
		}
	
		mdrillsql.append(" from "+this.tablename+" ");

		String partion=this.getWhere(this.whereJson);
		// Starts as " where " and becomes " and " once a condition is written, so the partition
		// filter and the limit marker chain correctly.
		String where=" where ";
		if(!partion.trim().isEmpty())
		{
			mdrillsql.append(" "+where+" ("+partion+") ");
			where=" and ";
		}
		
		// Both checks run before the limit step because the marker written there depends on
		// whether the ordering can be pushed down.
		boolean order=MdrillOreryBy(id);
		
		boolean onlyExp=MdrillOreryByNoStat(id);
		// The default limit of -1 invalidates the statement; a limit over 10000 is invalid too but
		// still gets a marker, e.g. limit 500 with a pushable order adds " where
		// ydbkv='ydb.apapter.limit:500' " when there is no partition filter.
		if(this.limit>0)
		{
			if(this.limit>10000)
			{
				info.validate=false;
				info.validateinfo="this.limit>10000";
			}
			if(order)
			{
				
				mdrillsql.append(" " + where + " ydbkv='ydb.apapter.limit:"+ this.limit + "' ");
			}
			else
			{
				mdrillsql.append(" " + where + " ydbkv='ydb.apapter.limit.notallow:"+ this.limit + "' ");
			}
			where=" and ";
		}
		else
		{
			info.validate=false;
			info.validateinfo="this.limit<=0";
		}

		// A group name that matches no selected column is still written as given but invalidates
		// the statement; matched names are written by the selected column's rawname.
		if(groupby.size()>0)
		{
			info.hasgroupby=true;
			mdrillsql.append(" group by ");
			String split="";
			for(int i=0;i<groupby.size();i++)
			{
				String groupItem=groupby.get(i);
				AdapterColumn ac = new AdapterColumn(groupItem,groupItem,id);
				ac =this.MatchCols(ac);
				if(ac==null)
				{
					info.validate=false;
					info.validateinfo=groupItem+" ac is null ";
					mdrillsql.append(split).append(groupItem);
					split=",";
					continue;
				}
				if(Adapter.getMdrillIsMultiValueGroupByForbid(ac.rawname, this.schema))
				{
					info.validate=false;
					info.validateinfo=groupItem+" vs "+ac.rawname+" is multi value";
				}
				mdrillsql.append(split).append(ac.rawname);
				split=",";
			}
		}
		
		// Order-by is invalid unless one of the two checks passed; items that match no selected
		// column are left out of the clause and invalidate the statement.
		if(this.orderby.size()>0)
		{
			if(!(order||onlyExp))
			{
				info.validate=false;
				info.validateinfo="some order by columns not allow ";
			}
			mdrillsql.append(" order by ");
			String split="";
			for(int i=0;i<this.orderby.size();i++)
			{
				AdapterOrderby orderItem = this.orderby.get(i);
				AdapterColumn ac = new AdapterColumn(orderItem.rawname,orderItem.rawname,id);
				ac =this.MatchCols(ac);
				if(ac==null)
				{
					info.validate=false;
					info.validateinfo=orderItem.rawname+" ac is null ";
				}else
				{
					mdrillsql.append(split).append(ac.alias).append(" "+(orderItem.isAsc?"asc":"desc"));
					split=",";
				}

			}
		}
		else if(groupby.size()>0 && (this.limit<10000) && UniqConfig.INSTANCE().ydbAutoBlockGroup())
		{
			// With no explicit order-by, grouping, a limit under 10000 and ydbAutoBlockGroup
			// enabled, the group columns are also sorted ascending.
			mdrillsql.append(" order by ");
			String split="";
			for(int i=0;i<groupby.size();i++)
			{
				AdapterColumn ac = new AdapterColumn(groupby.get(i),groupby.get(i),id);
				ac =this.MatchCols(ac);
				if(ac==null)
				{
					info.validate=false;
					continue;
				}
				
				mdrillsql.append(split).append(ac.rawname).append(" asc ");
				split=",";
			}
		}
		if(this.limit>0)
		{
			mdrillsql.append(" limit ").append(this.limit);
		}
		info.mdrillsql=mdrillsql.toString();
	
		return info;
	}
	
	/**
	 * sqlbuffer reads from the ydb table, or ydb plus the session id, e.g. session 3 gives "from
	 * <db>.ydb3 where YSQL('from ydb3',' <inner> ','segment')", and mdrillsql is the inner
	 * statement that replaces the placeholder at the end.
	 */
	public String toYsql(int sessionid,AtomicLong id) {
		StringBuffer sqlbuffer=new StringBuffer();
		StringBuffer mdrillsql=new StringBuffer();
		sqlbuffer.append("select ");
		mdrillsql.append("select ");

		HashMap<String,Integer> colindex=new HashMap<String,Integer>();
		
		// colindex is read below by realField to get the position written as r[index] in the outer
		// group-by.
		ColumnSet.setSelectColumns(cols,colindex,sqlbuffer,mdrillsql, this.schema);
		String replace="----@ydb@adapter@replace@forhive@----";
		if(sessionid==0)
		{
			sqlbuffer.append(" from "+UniqConfig.INSTANCE().ydbDefaultDatabase()+".ydb where YSQL('from',' "+replace+" ','segment') ");
		}
		else
		{
			sqlbuffer.append(" from "+UniqConfig.INSTANCE().ydbDefaultDatabase()+".ydb"+sessionid+" where YSQL('from ydb"+sessionid+"',' "+replace+" ','segment') ");
		}
		
		mdrillsql.append(" from "+this.tablename+" ");

		String partion=this.getWhere(this.whereJson);
		String where=" where ";
		if(!partion.trim().isEmpty())
		{
			mdrillsql.append(" "+where+" ("+partion+") ");
			where=" and ";
		}
		
		boolean order=MdrillOreryBy(id);
		boolean onlyExp=MdrillOreryByNoStat(id);
		if(this.limit>0)
		{
			// Same limit marker as toMdrill but in double quotes; no validity flag is kept here.
			if(order)
			{
				mdrillsql.append(" "+where+" ydbkv=\"ydb.apapter.limit:"+this.limit+"\" ");
			}
			else
			{
				mdrillsql.append(" "+where+" ydbkv=\"ydb.apapter.limit.notallow:"+this.limit+"\" ");
			}
			where=" and ";
		}

		if(groupby.size()>0)
		{
			mdrillsql.append(" group by ");
			sqlbuffer.append(" group by ");
			String split="";
			for(int i=0;i<groupby.size();i++)
			{
				AdapterColumn ac = new AdapterColumn(groupby.get(i),groupby.get(i),id);
				ac =this.MatchCols(ac);
				if(ac==null)
				{
					// the Spark side reads the selected columns alone (r[i])
					throw new RuntimeException("group by "+groupby.get(i)+" is not among the selected columns");
				}
				mdrillsql.append(split).append(groupby.get(i));
				Integer index = colindex.get(ac.realField);
				sqlbuffer.append(split).append("r["+index+"]");
				split=",";
			}
		}
		if(this.orderby.size()>0)
		{
			// Ordering goes into the inner statement only when MdrillOreryBy holds and there is no
			// grouping or every order item is a plain sortable field, and there only for limits
			// under 10000; the outer statement always sorts by alias.
			if(order && (this.groupby.size()==0 || onlyExp))
			{
				if(this.limit<10000)
				{
					mdrillsql.append(" order by ");
				}
				sqlbuffer.append(" order by ");
				String split="";
				for(int i=0;i<this.orderby.size();i++)
				{
					AdapterOrderby orderItem = this.orderby.get(i);
					AdapterColumn ac = new AdapterColumn(orderItem.rawname,orderItem.rawname,id);
					ac =this.MatchCols(ac);
					if(this.limit<10000)
					{
						mdrillsql.append(split).append(ac.rawname).append(" "+(orderItem.isAsc?"asc":"desc"));
					}
					sqlbuffer.append(split).append(ac.alias).append(" "+(orderItem.isAsc?"asc":"desc"));
					split=",";
				}
			}
			else
			{
				// Otherwise only the outer statement sorts, by the aliases of the matched selected
				// columns.
				sqlbuffer.append(" order by ");
				String split="";
				for(int i=0;i<this.orderby.size();i++)
				{
					AdapterOrderby orderItem = this.orderby.get(i);
					AdapterColumn ac = new AdapterColumn(orderItem.rawname,orderItem.rawname,id);
					ac =this.MatchCols(ac);
					if(ac==null)
					{
						throw new RuntimeException("order by "+orderItem.rawname+" is not among the selected columns");
					}
					sqlbuffer.append(split).append(ac.alias).append(" "+(orderItem.isAsc?"asc":"desc"));
					split=",";
				}
			}
		}else if(groupby.size()>0 && (this.limit<10000) && UniqConfig.INSTANCE().ydbAutoBlockGroup())
		{
			// Same automatic ascending sort on group columns as in toMdrill, written into both
			// statements.
			mdrillsql.append(" order by ");
			sqlbuffer.append(" order by ");
			String split="";
			for(int i=0;i<groupby.size();i++)
			{
				AdapterColumn ac = new AdapterColumn(groupby.get(i),groupby.get(i),id);
				ac =this.MatchCols(ac);
				
				mdrillsql.append(split).append(ac.rawname).append(" asc ");
				sqlbuffer.append(split).append(ac.alias).append(" asc ");
				split=",";
			}
		}
			
		if(this.limit>0)
		{
			// The inner statement gets the limit only when ordering was pushed, there is no
			// grouping and the limit is under 10000; e.g. limit 100 with a pushable order and no
			// group-by limits both, while limit 20000 limits only the outer one.
			if(!order || this.groupby.size()>0 || this.limit>=10000)
			{
				sqlbuffer.append(" limit ").append(this.limit);
			}
			else
			{
				mdrillsql.append(" limit ").append(this.limit);
				sqlbuffer.append(" limit ").append(this.limit);
			}
		}
		// String.replace swaps every occurrence of the placeholder for the finished inner
		// statement.
		return sqlbuffer.toString().replace(replace, mdrillsql.toString());
	}
	/**
	 * True when every order item matches a selected column whose rawname has no "(" and whose
	 * schema type exists and is not a TextField; an empty order list gives true.
	 */
	private boolean MdrillOreryByNoStat(AtomicLong id) {
		for(int i=0;i<this.orderby.size();i++)
		{
			AdapterOrderby orderItem = this.orderby.get(i);
			AdapterColumn ac = new AdapterColumn(orderItem.rawname, orderItem.rawname, id);
			ac = this.MatchCols(ac);
			if(ac==null)
			{
				return false;
			}
			
			if (ac.rawname.indexOf("(") >= 0) {
				return false;
			}
			
			FieldType ft = this.schema.getFieldType(ac.rawname);
			if (ft == null || ft instanceof TextField) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like MdrillOreryByNoStat, except that the first item whose rawname contains "(" returns true
	 * at once, so later items go unchecked, e.g. [count(*), name] gives true whatever name is.
	 */
	private boolean MdrillOreryBy(AtomicLong id) {
	
		for(int i=0;i<this.orderby.size();i++)
		{
			AdapterOrderby orderItem = this.orderby.get(i);
			AdapterColumn ac = new AdapterColumn(orderItem.rawname, orderItem.rawname, id);
			ac = this.MatchCols(ac);
			
			if(ac==null)
			{
				return false;
			}

			if (ac.rawname.indexOf("(") >= 0) {
				return true;
			}
			
			FieldType ft = this.schema.getFieldType(ac.rawname);
			if (ft == null || ft instanceof TextField) {
				return false;
			}
		}
		return true;
	}

	public IndexSchema schema;

	/**
	 * Returns the first selected column with the same alias or the same ParserRawKey, else null. A
	 * probe built from a name with parentheses gets fresh counter numbers in its alias, so for
	 * such names the ParserRawKey comparison is what finds the match.
	 */
	public AdapterColumn MatchCols(AdapterColumn ac)
	{
		
		for(AdapterColumn c:this.cols)
		{
			if(c.alias.equals(ac.alias)||ColumnSet.ParserRawKey(c).equals(ColumnSet.ParserRawKey(ac)))
			{
				return c;
			}
		}
		return null;
	}
	
	public String tablename;
	public ArrayList<AdapterColumn> cols = new ArrayList<AdapterColumn>();
	public ArrayList<String> groupby = new ArrayList<String>();
	public ArrayList<AdapterOrderby> orderby = new ArrayList<AdapterOrderby>();
	/**
	 * -1 means no limit was given; toMdrill treats any value of 0 or less as invalid.
	 */
	public long limit = -1;
	JSONObject whereJson = null;

	// ==== where condition
	public String getWhereMaySub(JSONObject whereJsonItem) {
		
		// A subquery node is wrapped in parentheses so its combined conditions keep their grouping
		// when joined with siblings.
		if(whereJsonItem.has("subQuery")&&whereJsonItem.getString("subQuery").equals("1"))
		{
			return "(" + getWhere(whereJsonItem) + ")";
		}else
		{
			return getWhere(whereJsonItem);
		}
	}
	
	/**
	 * A subquery node joins its children with its "filter" text; a leaf contributes only its "val"
	 * text. Tracing the sample tree below gives roughly "(2015 and 3) or (100 and 100)" with extra
	 * spaces.
	 */
	public String getWhere(JSONObject whereJson) {
		
		StringBuffer bf=new StringBuffer();
		if(whereJson.has("subQuery")&&whereJson.getString("subQuery").equals("1"))
		{
			JSONArray list=whereJson.getJSONArray("list");
			if(list!=null)
			{
				String spli="";
				for(int i=0;i<list.length();i++)
				{
					JSONObject li=list.getJSONObject(i);
					bf.append(" ").append(spli).append(" ").append(getWhereMaySub(li));
					// Set after the first child, so the filter word only goes between children,
					// never before the first.
					spli=whereJson.getString("filter");
				}
				//eg {"subQuery":"1","filter":"or","list":[{"subQuery":"1","filter":"and","list":[{"key":"deptid","judge":"=","val":"2015","band":"and","isstr":"1"},{"key":"aaa","judge":"=","val":"3","band":"and"}]},{"subQuery":"1","filter":"and","list":[{"key":"ds","judge":"=","val":"100","band":"or"},{"key":"ds","judge":"=","val":"100","band":"or"}]}]}
			}
		}else
		{
			String v=whereJson.getString("val");
			if(v!=null)
			{
				bf.append(v);
			}
			//eg {"key":"ds","judge":"=","val":"100","band":"or"}
		}
		
		return  bf.toString();
		
	}
	
	/**
	 * Schema field names in schema order up to, and excluding, "ydb_parse_end"; if that name is
	 * absent, all names are returned.
	 */
	public ArrayList<String> getAllFieldList()
	{
		ArrayList<String> all=this.schema.getFieldNamelist();
		ArrayList<String> fl=new ArrayList<String>();
		for(String fstr:all)
		{
			if(fstr.equals("ydb_parse_end"))
			{
				break;
			}
			fl.add(fstr);
		}
		return fl;
	}

	/**
	 * Holds a statement text and a Spark version string; only the statement has a getter.
	 */
	public static class HiveParentSqlInfo  implements MdrillInfoBase{

		String strsql;
		String sparkversion;


		public HiveParentSqlInfo(String strsql,String sparkversion) {
			super();
			this.strsql = strsql;
			this.sparkversion=sparkversion;
		}

		public String getStrsql() {
			return strsql;
		}

		@Override
		public String toString() {
			return "StanderParser [strsql=" + strsql +", sparkversion="+sparkversion+"]";
		}

	}

	/**
	 * Result of toMdrill: validate starts true and any failed check clears it with a reason in
	 * validateinfo; the row, column, command and Hive fields are not filled by this class.
	 */
	public static class MdrillInfo implements MdrillInfoBase{
		public String mdrillsql;
		
		
		@Override
		public String toString() {
			return "MdrillInfo [ validateinfo=" + validateinfo + ", validate=" + validate + ",cmdType="+cmdType+", hasgroupby="
					+ hasgroupby +  ", columnName=" + columnName + ", columnType="
					+ columnType + ",mdrillsql=" + mdrillsql + ",rows=" + rows.size() + "]";
		}
		public String validateinfo="";
		public boolean isForceHive=false;
		
		public boolean validate=true;
		public boolean hasgroupby=false;
		public String cmdType="mdrill";
		public ArrayList<String> columnName=new ArrayList<String>();
		public ArrayList<String> columnType=new ArrayList<String>();
		public ArrayList<HashMap<String,String>> rows=new ArrayList<HashMap<String,String>>();
		
		public Runnable mkrows=null;
		public HiveContext hiveFormkRows;
		
	}
}

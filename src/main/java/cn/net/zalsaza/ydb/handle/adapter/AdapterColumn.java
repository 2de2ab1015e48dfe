/*
 * Describes one query column: the text as written, an alias made safe for SQL, the field it reads
 * and its aggregate kind, all worked out once in the constructor. Adapter creates these both for
 * selected columns and as probes when matching group and order names, and each creation draws new
 * numbers from the shared counter.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import java.util.concurrent.atomic.AtomicLong;

public class AdapterColumn {
	
	
	public String rawname;
	public String alias;
	public String realField;
	public ColumnSet.StatType tp;
	public AdapterColumn(String item,String aliasin,AtomicLong id) {
		super();
		this.rawname = item;
		// "*" becomes "_all_", every "(" gets one fresh counter value plus "_", and every ")" gets
		// "_" plus another, e.g. count(*) with the counter at 0 gives count1__all__2.
		this.alias = aliasin.replaceAll("\\*", "_all_").replaceAll("\\(", ""+id.incrementAndGet()+"_").replaceAll("\\)", "_"+id.incrementAndGet()+"");
		String getMatch = null;
		// Checks run for count, sum, max, min and avg in turn and a later match overwrites an
		// earlier one; if none match, the column reads its own rawname as a non-aggregate.
		if((getMatch=ColumnSet.getMatch("count", this.rawname))!=null)
		{
			realField=getMatch;
			tp = ColumnSet.StatType.count;
		}
		if((getMatch=ColumnSet.getMatch("sum", this.rawname))!=null)
		{
			realField=getMatch;
			tp = ColumnSet.StatType.sum;
		}
		if((getMatch=ColumnSet.getMatch("max", this.rawname))!=null)
		{
			realField=getMatch;
			tp = ColumnSet.StatType.max;
		}
		if((getMatch=ColumnSet.getMatch("min", this.rawname))!=null)
		{
			realField=getMatch;
			tp = ColumnSet.StatType.min;
		}
		if((getMatch=ColumnSet.getMatch("avg", this.rawname))!=null)
		{
			realField=getMatch;
			tp = ColumnSet.StatType.avg;
		}
		if(realField==null)
		{
			realField=this.rawname;
			tp = ColumnSet.StatType.nonstat;
		}
	}
	@Override
	public String toString() {
		return "AdapterColumn [rawname=" + rawname + ", alias=" + alias
				+ ", realField=" + realField + ", tp=" + tp + "]";
	}
	
	/**
	 * Hash and equality both use all four fields, so columns that differ only in alias are
	 * unequal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((rawname == null) ? 0 : rawname.hashCode());
		result = prime * result
				+ ((realField == null) ? 0 : realField.hashCode());
		result = prime * result + ((tp == null) ? 0 : tp.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdapterColumn other = (AdapterColumn) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (rawname == null) {
			if (other.rawname != null)
				return false;
		} else if (!rawname.equals(other.rawname))
			return false;
		if (realField == null) {
			if (other.realField != null)
				return false;
		} else if (!realField.equals(other.realField))
			return false;
		if (tp != other.tp)
			return false;
		return true;
	}

	
}

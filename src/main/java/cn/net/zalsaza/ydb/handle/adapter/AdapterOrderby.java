/*
 * Holds one order-by entry: the column text as written and whether it sorts ascending.
 */
package cn.net.zalsaza.ydb.handle.adapter;

public class AdapterOrderby {
	@Override
	public String toString() {
		return "AdapterOrderby [rawname=" + rawname + ", isAsc=" + isAsc + "]";
	}
	public String rawname;
	public boolean isAsc; 
	public AdapterOrderby(String rawname, boolean isAsc) {
		super();
		this.rawname = rawname;
		this.isAsc = isAsc;
	}
	
	
}

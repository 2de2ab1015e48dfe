/*
 * A plain holder for one where-clause comparison, filled through setters; no field is checked or
 * required.
 */
package cn.net.zalsaza.ydb.jdbc;

/**
 * One comparison of a where clause: column, operator text and right-hand value.
 */
public class ObjectExpression {
	private String columnname;
	private String exp;
	private Object value;

	public String getColumnname() {
		return columnname;
	}

	public void setColumnname(String columnname) {
		this.columnname = columnname;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Fields are joined with spaces, so column age, exp > and value 3 give "age > 3"; unset
		// fields print as null.
		return columnname + " " + exp + " " + value;
	}
}

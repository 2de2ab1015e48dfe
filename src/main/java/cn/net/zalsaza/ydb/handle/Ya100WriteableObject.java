package cn.net.zalsaza.ydb.handle;

/**
 * The row object of Ya100Serde: serialize fills its array, deserialize hands the array back.
 */
public class Ya100WriteableObject extends Ya100WriteableBase {
	public Ya100WriteableObject() {
		this(new Object[0]);
	}

	public Ya100WriteableObject(Object[] cols) {
		this.cols = cols;
	}
}

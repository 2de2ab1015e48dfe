/*
 * Shows sorting by a Long size through Comparable. main sorts six items ascending by fileSize and
 * prints them, giving keys 4, 2, 3, 6, 5, 1 for sizes 1, 2, 3, 4, 6, 10.
 */
package cn.net.valmedor;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSort implements Comparable<Object>{
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.TestSort");
	public   String key;
	
	 
	
	public static void main(String[] args) {
		ArrayList<TestSort> x= new ArrayList<TestSort>( );
		x.add(new TestSort("1",10));
		x.add(new TestSort("2",2));
		x.add(new TestSort("3",3));
		x.add(new TestSort("4",1));
		x.add(new TestSort("5",6));
		x.add(new TestSort("6",4));
		
		
		
		Collections.sort(x);
		System.out.println( x );
	}
	@Override
	public String toString() {
		// The trailing newline puts each item on its own line inside the printed list.
		return "TestSort [key=" + key + ", filesize=" + fileSize + "]\n";
	}
	
	Long fileSize = null;
	
	 
	
	public TestSort(String key0  ,long len0) {
		this.key = key0;
	   fileSize=len0;
	}
	
	
	public int compareBySize (TestSort v2) {
		// -1  v1 < v2
		//0   v1 == v2
		// 1   V1> v2
		return this.getFileSize().compareTo(  v2.getFileSize());
	}
	
	public boolean isValid() {
		return false;
		
		
	}
	
	 
	public Long getFileSize() {
		return fileSize;
	}
	
	/**
	 * Casts any argument to TestSort, so mixing in another type throws.
	 */
	@Override
	public int compareTo(Object o1 ) {
		// -1  v1 < v2
		//0   v1 == v2
		// 1   V1> v2
		
		return this.compareBySize( ((TestSort)o1) ) ;
	}
}

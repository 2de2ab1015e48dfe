/*
 * Counts distinct group-by value tuples by hashing each tuple to a long and storing the hashes in
 * a set, capped at maxUniqSize (default 10240). Once the set grows past the cap, the counter
 * becomes oversize: the set is cleared, later adds are ignored, and getCount reports the cap.
 * toObjectArray and the Object[] constructor carry the flag as "yes"/"no", the cap and the set, in
 * that order, so partial counters can be rebuilt and combined through mergeFrom.
 */
package cn.net.valmedor;

import java.util.Collection;
import java.util.HashSet;
import java.util.zip.CRC32;

public class GroupbyUniqCounter {
	
	private Integer maxUniqSize = 10240;

	private boolean oversize = false;
	
	public void setOversize(boolean oversize) {
		this.oversize = oversize;
	}

	@Override
	public String toString() {
		return "GroupbyReordCount [maxUniqSize=" + maxUniqSize
				+ ", isoversize=" + oversize + ",count=" + getCount() +"]";
	}

	private HashSet<Long> uniqValues = new HashSet<Long>();
		
	public GroupbyUniqCounter() {
	}

	public GroupbyUniqCounter(Object[] values) 
	{
		oversize = "yes".equals((String)values[0]);
		maxUniqSize = (Integer)values[1];
		uniqValues.addAll((Collection<? extends Long>) values[2]);
	}

	public void mergeFrom(GroupbyUniqCounter other) 
	{
		if(other.oversize)
		{
			this.oversize =true;
		}
		// The cap is copied from other even when this counter is already oversize, so after a
		// merge getCount reports other's cap.
		this.maxUniqSize = other.maxUniqSize;
		if(this.oversize)
		{
			return ;
		}
		mergeValues(other);
	}
	
	
	private void mergeValues(GroupbyUniqCounter other) 
	{
		if(!this.oversize)
		{
			// Size is checked only when i is 0, 100, 200 and so on, so the set can overshoot the
			// cap between checks. The check after the loop catches whatever the last stretch
			// added.
			int i=0;
			for(Long uniq:other.uniqValues)
			{
				this.uniqValues.add(uniq);
				if(i%100==0)
				{
					if(this.uniqValues.size()>this.maxUniqSize)
					{
						this.oversize = true;
						break;
					}
				}
				i++;
			}			
			if(this.uniqValues.size()>this.maxUniqSize)
			{
				this.oversize = true;
			}		
		}
		
		if(this.oversize)
		{
			this.uniqValues.clear();
		}
	}

	public Integer getMaxUniqSize() {
		return maxUniqSize;
	}


	public void setMaxUniqSize(Integer maxUniqSize) {
		this.maxUniqSize = maxUniqSize;
	}

	/**
	 * One CRC32 per counter, reused by every addValues call and reset at the start of each.
	 */
	CRC32 crc = new CRC32();
	
	public  void addValues(Object values[])
	{
		if(this.oversize)
		{
			return ;
		}
		
		crc.reset();
		int len = 0;
		int hash = 0;
		for(Object value:values)
		{
			String str = String.valueOf(value);
			crc.update(str.getBytes());
			len += str.length();
			hash = 31 * hash + str.hashCode();
		}
		// The CRC of all the strings' bytes is XORed with a long whose high part is the total
		// string length and whose low part is the 31-based combination of the string hashes. For
		// {"ab"}, len=2 and hash=3105, so the mixed term is (2L<<32)+3105. Null values hash as the
		// string "null".
		addHash(crc.getValue() ^ (((long) len << 32) + hash));
	}
	
	private  void addHash(Long hash)
	{
		if(this.oversize)
		{
			return ;
		}
		
		this.uniqValues.add(hash);
		if(this.uniqValues.size()>getMaxUniqSize())
		{
			this.uniqValues.clear();
			this.oversize = true;
		}
	}
	
	public Object toObjectArray()
	{
		return new Object[]{
				this.oversize?"yes":"no",
				this.maxUniqSize,
				this.uniqValues
				};
	}
	
	public Long getCount()
	{
		// Oversize counters report the cap. For example, 10241 distinct tuples under the default
		// cap count as 10240.
		return (long)(this.oversize?this.maxUniqSize:uniqValues.size());
	}
		
	
}

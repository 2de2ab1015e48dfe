/*
 * Keeps per-slot statistics in a flat Number array with four entries per slot, starting at slot*4:
 * sum, min, max and count. setSlot seeds a slot from one value, accumulate and accumulateWithCount
 * fold further values in, and mergeInto combines two buckets slot by slot. A missing value, as
 * judged by DocValues2.isMissingValue, nulls all four entries in setSlot and is skipped by the
 * accumulators.
 */
package cn.net.valmedor;

public class StatsMerger {
	private static final int SHIFT_BITS = 2; // 2^2==4;
	
	final static public GroupBucket mergeInto(GroupBucket src,GroupBucket target)
	{
		target.count += src.count;
		// The slot count comes from the target, for example 12 values giving 3 slots, so
		// src.values must be at least as long as target.values.
		int size = target.values.length>>SHIFT_BITS;
		Number sum[] = src.values;
		Number from[] = target.values;
		for(int i=0;i<size;i++)
		{
			int index = (i<<SHIFT_BITS);
			// Sums and counts are added, while min and max are taken pairwise. The document count
			// is merged separately on the line above.
			from[index+0] = NumberOps.add(from[index+0], sum[index+0]);
			from[index+1] = NumberOps.min(from[index+1], sum[index+1]);
			from[index+2] = NumberOps.max(from[index+2], sum[index+2]);
			from[index+3] = NumberOps.add(from[index+3], sum[index+3]);
		}
		return target;
	}
	
	final static public void setSlot(Number buffer[],int slot,Number value)
	{
		// Slot 2, for example, occupies indices 8 to 11.
		int index = (slot<<SHIFT_BITS);
		if(DocValues2.isMissingValue(value))
		{
			buffer[index+0] = null;
			buffer[index+1] = null;
			buffer[index+2] = null;
			buffer[index+3] = null;
			return ;
		}
		else
		{
			buffer[index+0] = value;
			buffer[index+1] = value;
			buffer[index+2] = value;
			buffer[index+3] = 1L;
		}
	}
	
	final static public void accumulate(Number buffer[],int slot,Number value)
	{
		if(DocValues2.isMissingValue(value))
		{
			return;
		}
		
		int index = (slot<<SHIFT_BITS);		
		final double dvalue = value.doubleValue();
		
		// A null count marks a slot that has not yet seen a value, so min and max are seeded from
		// this value instead of being compared with null.
		if(buffer[index+3]==null)
		{
			buffer[index+0] = NumberOps.add(buffer[index+0], value);
			buffer[index+1] = dvalue;
			buffer[index+2] = dvalue;
			buffer[index+3] = 1L;
		}
		else
		{
			buffer[index+0] = NumberOps.add(buffer[index+0], value);
			buffer[index+1] = NumberOps.min(dvalue, buffer[index+1]);
			buffer[index+2] = NumberOps.max(dvalue, buffer[index+2]);
			buffer[index+3] = NumberOps.add(buffer[index+3], 1L);
		}
		
		
	}
	
	final static public void accumulateWithCount(Number buffer[],int slot,Number value,long count)
	{
		if(DocValues2.isMissingValue(value))
		{
			return;
		}
		
		int index = (slot<<SHIFT_BITS);		
		final double dvalue = value.doubleValue();	
		// The count grows by count rather than by 1, and the sum is added through addTimes, so one
		// pre-aggregated value stands for count occurrences.
		if(buffer[index+3]==null)
		{
			buffer[index+0] = NumberOps.addTimes(buffer[index+0], value,count);
			buffer[index+1] = dvalue;
			buffer[index+2] = dvalue;
			buffer[index+3] = NumberOps.add(buffer[index+3], count);
		}
		else
		{
			buffer[index+0] = NumberOps.addTimes(buffer[index+0], value,count);
			buffer[index+1] = NumberOps.min(dvalue, buffer[index+1]);
			buffer[index+2] = NumberOps.max(dvalue, buffer[index+2]);			
			buffer[index+3] = NumberOps.add(buffer[index+3], count);
		}
	}
	
	
}

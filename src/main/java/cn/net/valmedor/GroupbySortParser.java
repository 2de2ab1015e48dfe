/*
 * Turns the facet.cross.sort.fl and facet.cross.sort.desc request parameters into sort items and
 * builds both a cross sorter and a merge sorter from the same items and flags. Only fields
 * accepted by MdrillUtils.isNeedSortInsegmentGroupby are kept, and their descending flags are
 * picked by original position. Each kept field is first looked up among the group-by column names.
 * If it is not there, it is parsed as an aggregate expression such as sum(x) against the aggregate
 * names.
 */
package cn.net.valmedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.compare.UniqTypeNum;
import org.apache.solr.request.mdrill.MdrillUtils;
import org.apache.solr.schema.IndexSchema;

public class GroupbySortParser {
	static Logger logger = Logger.getLogger("zalsaza.GroupbySortParse");
	public boolean sortInSegment;
    public String[] sortFields;
    public boolean[] descFlags;
    public CrossSorter crossSorter;
    public MergeSorter mergeSorter;
	
    
    /**
     * Linear scan that returns the first position equal to field. A null field, a null array or no
     * match gives defaultIndex.
     */
    public static int indexOfOrDefault(String[] names,String field,int defaultIndex)
	{
		if(field==null)
		{
			return defaultIndex;
		}
		if(names!=null){
			for(int i=0;i<names.length;i++)
			{
				if(field.equals(names[i]))
				{
					return i;
				}
			}
		}
		return defaultIndex;
	}
	
	/**
	 * Recognises the prefixes count(, sum(, average(, countall(, avg(, max( and min(, then drops
	 * the prefix and the last character to get the target name. For example, "sum(price)" with
	 * names {"qty","price"} gives kind stat, aggregate sum, index 1. "sum(cost)" with the same
	 * names falls back to kind count, although aggregate stays sum. An unrecognised form such as
	 * "median(x)" stays count and keeps the item's default index.
	 */
	public static GroupbySortItem parseAggregate(String field,String[] columnNames)
	{
		GroupbySortItem item = new GroupbySortItem();
		item.kind = SortKind.count;
		String target = null;
		if(field!=null){
			if(field.startsWith("count("))
			{
				target = field.substring("count(".length(), field.length()-1);
				item.kind = SortKind.stat;
				item.aggregate = AggregateKind.count;
			}
			else if(field.startsWith("sum("))
			{
				target = field.substring("sum(".length(), field.length()-1);
				item.aggregate = AggregateKind.sum;
				item.kind = SortKind.stat;
			}
			else if(field.startsWith("average("))
			{
				target = field.substring("average(".length(), field.length()-1);
				item.aggregate= AggregateKind.avg;
				item.kind = SortKind.stat;
			}
			else if(field.startsWith("countall("))
			{
				target = field.substring("countall(".length(), field.length()-1);
				item.aggregate= AggregateKind.countall;
				item.kind = SortKind.stat;
			}
			else if(field.startsWith("avg("))
			{
				target = field.substring("avg(".length(), field.length()-1);
				item.aggregate= AggregateKind.avg;
				item.kind = SortKind.stat;
			}
			else if(field.startsWith("max("))
			{
				target = field.substring("max(".length(), field.length()-1);
				item.aggregate = AggregateKind.max;
				item.kind = SortKind.stat;
			}
			else if(field.startsWith("min("))
			{
				target = field.substring("min(".length(), field.length()-1);
				item.aggregate = AggregateKind.min;
				item.kind = SortKind.stat;
			}
		}
		
		if(target!=null)
		{
			// An aggregate whose target is not among the names cannot be sorted by value, so the
			// item reverts to count ordering.
			item.index = indexOfOrDefault(columnNames,target,-1);
			if(item.index==-1)
			{
				item.kind = SortKind.count;
			}
			return item;
		}
		
		return item;
		
	}

	public GroupbySortParser(SolrParams params, IndexSchema schema,String[] columnNames,String[] aggregateNames) 
	{
		String sort[] = params.getParams("facet.cross.sort.fl");
		// May be null when no descending flags were sent; the null is then passed through
		// unchanged to both sorters.
		boolean[] descs = UniqTypeNum.ParseBoolean(params.getParams("facet.cross.sort.desc"));

    	
    	List<String> sortFiledsInSegment = new ArrayList<String>();    	    	
    	List<Integer> keptPositions = new ArrayList<Integer>();
    	this.sortInSegment = false;
    	if(sort==null)
    	{
    		sort = new String[]{};
    	}
    	else
    	{
    		for(int i=0;i<sort.length;i++)
    		{
    			if(MdrillUtils.isNeedSortInsegmentGroupby(sort[i]))
    			{
    				sortFiledsInSegment.add(sort[i]);
    				// Original positions are kept so that descending flags, which follow the
    				// unfiltered field order, can be matched to the kept fields below.
    				keptPositions.add(i);
    				this.sortInSegment = true;
    			}
    		}
    	}
    	
    	this.sortFields = sortFiledsInSegment.toArray(new String[sortFiledsInSegment.size()]);
    	
    	boolean[] keptDescs = descs;
    	if(descs!=null)
    	{
    		int n = 0;
    		// Counts the leading kept positions that have a flag. For example, fields {a,b,c} with
    		// kept positions {0,2} and descs {true,false} give n=1 and keptDescs={true}, so
    		// keptDescs can be shorter than sortFields.
    		while(n<keptPositions.size() && keptPositions.get(n)<descs.length)
    		{
    			n++;
    		}
    		keptDescs = new boolean[n];
    		for(int j=0;j<n;j++)
    		{
    			keptDescs[j] = descs[keptPositions.get(j)];
    		}
    	}
    	
    	GroupbySortItem[] sortItems = new GroupbySortItem[this.sortFields.length];
    	
    	for(int i=0;i<this.sortFields.length;i++)
    	{
    		// Column names win over aggregates. A field that names a group-by column is never
    		// parsed as an aggregate expression.
    		int index = indexOfOrDefault(columnNames,this.sortFields[i],-1);
    		if(index==-1)
    		{
    			sortItems[i] = parseAggregate(this.sortFields[i],aggregateNames);
    		}
    		else
    		{
    			GroupbySortItem item = new GroupbySortItem();
    			item.index = index;
    			// The schema decides whether the column is compared as a number or as a string.
    			item.kind = DocValues2.isNumericField(schema, this.sortFields[i])?SortKind.colbynum:SortKind.colbystr;
    			sortItems[i] = item;
    		}
    	}
    	
    	// Checked at debug level but written at info level, so the dump appears only when debug is
    	// enabled for this logger.
    	if(logger.isDebugEnabled())
    	{
    		logger.info(Arrays.toString(sortItems)+"###"+
    				Arrays.toString(this.sortFields)
    				+"###"+
    				Arrays.toString(aggregateNames)
    				+"###"+
    				Arrays.toString(columnNames));
    	}
    	
    	
    	this.crossSorter = new CrossSorter(sortItems,keptDescs);
    	
    	this.mergeSorter = new MergeSorter(sortItems,keptDescs);
    	
	}
}

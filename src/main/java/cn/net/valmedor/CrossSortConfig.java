package cn.net.valmedor;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

/**
 * The order by of a select: facet.cross.sort.fl names the fields and facet.cross.sort.desc says
 * for each whether it runs descending.
 */
public class CrossSortConfig {
	public final String[] sortFields;
	public final boolean[] desc;
	public final boolean hasSortFields;
	public final TopNTermNumCmp numComparator;

	public CrossSortConfig(SolrParams params, IndexSchema schema) {
		String[] fl = params.getParams("facet.cross.sort.fl");
		String[] ds = params.getParams("facet.cross.sort.desc");
		this.sortFields = fl == null ? new String[0] : fl;
		this.desc = new boolean[this.sortFields.length];
		for (int i = 0; i < desc.length; i++) {
			desc[i] = ds != null && i < ds.length && Boolean.parseBoolean(ds[i]);
		}
		this.hasSortFields = this.sortFields.length > 0;
		this.numComparator = new TopNTermNumCmp(desc);
	}
}

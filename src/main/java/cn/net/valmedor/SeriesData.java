package cn.net.valmedor;

import java.util.ArrayList;

/**
 * One broadcast block of a statement (YBroadCastBlock@name@select@YBroadCastBlock): the rows its
 * select gave, under the series id the statement then carries instead of the block ("seri:" + id).
 * The statement's operation keeps it for as long as the statement runs.
 */
public class SeriesData {
	public final String seriesId;
	public final String sql;
	public final ArrayList<Object[]> rows;

	public SeriesData(String seriesId, String sql, ArrayList<Object[]> rows) {
		this.seriesId = seriesId;
		this.sql = sql;
		this.rows = rows;
	}

	@Override
	public String toString() {
		return "SeriesData [seriesId=" + seriesId + ", rows=" + rows.size() + ", sql=" + sql + "]";
	}
}

package cn.net.valmedor;

import java.util.HashMap;

import org.apache.solr.common.params.SolrParams;

public class ExportRequestParser {
    final String nullStr;
    final MultiFieldReader context;
    final SolrParams params;
    final String[] facetFields;
    final String[] crossFields;
    final String joinChar;
    final String[] rawColumnNames;
    final ColumnSpec[] columns;

    public ExportRequestParser(SolrParams params, MultiFieldReader context) {
        this.params = params;
        this.facetFields = params.getParams("facet.field");
        this.crossFields = params.getParams("facet.cross.fl");
        this.joinChar = params.get("export.joinchar", "\u0001");
        this.rawColumnNames = params.getParams("ydb.parser.colsrawnames");
        this.context = context;
        this.nullStr = params.get("ydb.request.nullstr", DocValues2.MISSING_VALUE_STR);
        HashMap<String, Integer> ffMap = new HashMap<String, Integer>();
        HashMap<String, Integer> fcMap = new HashMap<String, Integer>();
        for (int i = 0; i < this.facetFields.length; ++i) {
            ffMap.put(this.facetFields[i], i);
        }
        for (int i = 0; i < this.crossFields.length; ++i) {
            fcMap.put(this.crossFields[i], i);
        }
        this.columns = new ColumnSpec[this.rawColumnNames.length];
        int destIndex = 0;
        for (String col : this.rawColumnNames) {
            if (col.startsWith("count(")) {
                String value = col.substring(6, col.length() - 1);
                if (value.equals("*") || value.equals(SqlParser.countAllField)) {
                    this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.countall);
                } else {
                    this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.count);
                }
            } else if (col.startsWith("sum(")) {
                String value = col.substring(4, col.length() - 1);
                this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.sum);
            } else if (col.startsWith("max(")) {
                String value = col.substring(4, col.length() - 1);
                if (this.context.stringFlags[fcMap.get(value).intValue()]) {
                    this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.maxString);
                } else {
                    this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.max);
                }
            } else if (col.startsWith("min(")) {
                String value = col.substring(4, col.length() - 1);
                if (this.context.stringFlags[fcMap.get(value).intValue()]) {
                    this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.minString);
                } else {
                    this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.min);
                }
            } else if (col.startsWith("avg(")) {
                String value = col.substring(4, col.length() - 1);
                this.columns[destIndex] = new ColumnSpec(fcMap.get(value), AggregateType.avg);
            } else {
                // use facet field
                this.columns[destIndex] = new ColumnSpec(ffMap.get(col), AggregateType.groupby);
            }
            ++destIndex;
        }
    }
}

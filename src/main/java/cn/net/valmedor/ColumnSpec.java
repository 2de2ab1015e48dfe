package cn.net.valmedor;

public class ColumnSpec {
    /**
     * Index into the field list that matches the kind: facet fields for groupby, cross fields
     * otherwise.
     */
    int columnIndex;
    AggregateType aggregateType;

    public ColumnSpec(int columnIndex, AggregateType aggregteType) {
        this.columnIndex = columnIndex;
        this.aggregateType = aggregteType;
    }
}

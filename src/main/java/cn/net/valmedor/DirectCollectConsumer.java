/*
 * Writes every incoming row straight out, with no grouping. Each call reloads the per-column
 * numbers, builds the row's output values from the source values and adds them to the aggregator
 * with a count of 1. It then sends that single row to the writer.
 */
package cn.net.valmedor;

final class DirectCollectConsumer implements RowConsumer {
    final int numColumns;
    final Number[] numbers;
    final ValueAccessor[] columnReaders;
    final int rowIndex;
    final Object[] rowTemplate;
    final MultiFieldReader context;
    final Aggregator accumulator;
    final ExportRequestParser parser;
    final ExportWriter writer;
    final MultiFieldReader outContext;

    /**
     * rowIndex is fixed here, so every call reads the column readers at the same row.
     */
    DirectCollectConsumer(int numColumns, Number[] numbers, ValueAccessor[] columnReaders, int rowIndex, Object[] rowTemplate, MultiFieldReader context, Aggregator accumulator,
            ExportRequestParser parser, ExportWriter writer, MultiFieldReader outContext) {
        this.numColumns = numColumns;
        this.numbers = numbers;
        this.columnReaders = columnReaders;
        this.rowIndex = rowIndex;
        this.rowTemplate = rowTemplate;
        this.context = context;
        this.accumulator = accumulator;
        this.parser = parser;
        this.writer = writer;
        this.outContext = outContext;
    }

    @Override
    public void consume(Number[] sourceValues) {
        // Overwrites slots 0 to numColumns-1 of the shared numbers array before each add, so the
        // add sees this call's readings rather than the previous row's.
        int j = 0;
        while (j < this.numColumns) {
            StatsMerger.setSlot(this.numbers, j, this.columnReaders[j].getValue(this.rowIndex));
            ++j;
        }
        Object[] vals = ExportGroupby.fillValues(this.rowTemplate, this.context, sourceValues);
        this.accumulator.add(vals, this.numbers, 1L);
        ExportGroupby.sendSingleRow(this.parser, this.accumulator, this.writer, this.outContext);
    }
}

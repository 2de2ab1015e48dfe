/*
 * Writes every incoming row straight out. It fills the row template from the source values, adds
 * them to the aggregator with a count of 1 and sends that single row to the writer. Unlike
 * DirectCollectConsumer it never reloads the numbers array, so each add is given the array exactly
 * as it was passed in.
 */
package cn.net.valmedor;

final class DirectSumConsumer implements RowConsumer {
    final Object[] rowTemplate;
    final MultiFieldReader context;
    final Aggregator accumulator;
    final Number[] numbers;
    final ExportRequestParser parser;
    final ExportWriter writer;
    final MultiFieldReader outContext;

    DirectSumConsumer(Object[] rowTemplate, MultiFieldReader context, Aggregator accumulator, Number[] numbers, ExportRequestParser parser,
            ExportWriter writer, MultiFieldReader outContext) {
        this.rowTemplate = rowTemplate;
        this.context = context;
        this.accumulator = accumulator;
        this.numbers = numbers;
        this.parser = parser;
        this.writer = writer;
        this.outContext = outContext;
    }

    @Override
    public void consume(Number[] sourceValues) {
        Object[] vals = ExportGroupby.fillValues(this.rowTemplate, this.context, sourceValues);
        this.accumulator.add(vals, this.numbers, 1L);
        ExportGroupby.sendSingleRow(this.parser, this.accumulator, this.writer, this.outContext);
    }
}

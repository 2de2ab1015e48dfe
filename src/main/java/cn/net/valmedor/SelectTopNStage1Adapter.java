package cn.net.valmedor;

/** Adapter: wraps SelectTopNStage1Callable into an IndexOperation for LuceneIndexRetry. */
class SelectTopNStage1Adapter implements IndexOperation {
    final SelectTopNStage1Callable owner;
    SelectTopNStage1Adapter(SelectTopNStage1Callable owner) {
        this.owner = owner;
    }
    @Override
    public Object execute() {
        // Each execute() runs the whole stage, search included.
        return owner.runStage1();
    }
}

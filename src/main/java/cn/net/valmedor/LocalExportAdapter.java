package cn.net.valmedor;

/** Adapter: wraps LocalExportCallable into an IndexOperation for LuceneIndexRetry. */
class LocalExportAdapter implements IndexOperation {
    final LocalExportCallable owner;
    LocalExportAdapter(LocalExportCallable owner) {
        this.owner = owner;
    }
    @Override
    public Object execute() {
        return owner.runLocalExport();
    }
}

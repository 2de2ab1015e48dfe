package cn.net.valmedor;

/** Adapter: wraps SocketExportTask into an IndexOperation for LuceneIndexRetry. */
class SocketExportAdapter implements IndexOperation {
    final SocketExportTask owner;
    SocketExportAdapter(SocketExportTask owner) {
        this.owner = owner;
    }
    @Override
    public Object execute() {
        // Each execute() redoes search, filter and export.
        return owner.runSocketExport();
    }
}

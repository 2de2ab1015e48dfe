/*
 * Single unit of index work that LuceneIndexRetry executes and guards.
 */
package cn.net.valmedor;

import java.io.IOException;

public interface IndexOperation {
	Object execute() throws IOException;
}

/*
 * Adds one source directory to an open IndexWriter as a single step of a merge, run through
 * LuceneIndexRetry by MergeTask. A time-scheduled source is added through a block view bounded by
 * the shared append window, and any other source is added as it is. Each call also writes an entry
 * to the shared log, labelled with the shared counter.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

class AddIndexesTask implements IndexOperation {
	final DirectoryInfo d;
	final BlockFileRef appendWindow;
	final StringBuffer log;
	final AtomicLong al;
	final IndexWriter writer;
	final MergeTask mergetask;

	AddIndexesTask(MergeTask mergetask,DirectoryInfo d,BlockFileRef appendWindow,StringBuffer log,AtomicLong al, IndexWriter writer) {

		this.mergetask = mergetask;
		this.d = d;
		this.appendWindow = appendWindow;
		this.log = log;
		this.al = al;
		this.writer = writer;
	}

	@Override
	public Object execute() throws IOException {

		Directory dd = d.getDirectory();
		if(dd instanceof TimedDirectory)
		{
			TimedDirectory timedd = (TimedDirectory)dd;
			// p is the gap between the append window and the directory's timer, e.g. window 7 and
			// timer 5 give 2; it is only logged.
			long p=(this.appendWindow.getValue()- timedd.getTimer().getValue());
			log.append(this.al.get()).append("=("+timedd.getTimer().getValue()+":"+this.appendWindow.getValue()+":" + p ).append("),");
			writer.addIndexes(new Directory[] {timedd.toBlockDirectory(this.appendWindow)});
		}
		else
		{
			log.append(this.al.get()).append(":(nonschedule").append("),");

			writer.addIndexes(new Directory[] {dd});
		}
		return new Object();
	}

}

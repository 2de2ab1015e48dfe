package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Reads the raw-data folder of one task, &lt;ydb.reader.rawdata.hdfs.path&gt;/&lt;task id&gt;&lt;reader suffix&gt;:
 * the ydbtxt_* files that /insert (InsertTableServlet) moves there, JSON lines, and the ydbsplit_*
 * lists that /insertdir (InsertAutoTableServlet) writes there, one byte range a line:
 * "path,start,length,partition,table,split info,columns,extra" (the last five URL-encoded; "-"
 * for none). A range holds the lines that start inside it: a range not at 0 leaves its first,
 * partial line to the range before. With columns a line is split on the split info ("-": ","),
 * without it is JSON. Extra is a JSON object of fields added to each row.
 *
 * Files are taken in name order, at most ydb.reader.buffer bytes per read. A file is deleted
 * once all its rows were written ahead and the importer committed its log, so each is imported
 * once.
 */
public class RawDataReader implements ImportReader.Source {
	static Logger LOG = Logger.getLogger("zalsaza.RawDataReader");

	private final Path dir;
	private final String table;
	private final ImportReader reader;
	private final int buffer;
	private FileSystem fs;

	/** The list (or file) being read, its ranges left, the range open now. */
	private Path current = null;
	private final ArrayDeque<String> ranges = new ArrayDeque<String>();
	private Range range = null;
	/** Read to its end; deleted after the next commit. */
	private Path done = null;
	private long lastList = 0;

	public RawDataReader(String suffix, ConfigKVget conf, int readerIndex, String table, ImportReader reader) throws IOException {
		this.dir = new Path(String.valueOf(conf.get(UniqConfig.YDB_PARSER_CLASS_PATH)), readerIndex + suffix);
		this.table = table;
		this.reader = reader;
		this.buffer = UniqConfig.INSTANCE().ydbBuffer();
		this.fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
	}

	@Override
	public String toString() {
		return "rawdata " + dir;
	}

	/** One byte range of a file with how to parse its lines. */
	class Range {
		final String file;
		final long end;
		final String partion;
		final String table;
		final String split;
		final String[] cols;
		final JSONObject extra;
		final LineIn in;

		Range(String file, long start, long len, String partion, String table, String split, String cols, JSONObject extra) throws IOException {
			this.file = file;
			this.end = start + len;
			this.partion = partion;
			this.table = table;
			this.split = split;
			this.cols = cols.isEmpty() || cols.equals("-") ? null : cols.split(",");
			this.extra = extra;
			FSDataInputStream s = fs.open(new Path(file));
			if (start > 0) {
				s.seek(start - 1);
			}
			this.in = new LineIn(s, Math.max(start - 1, 0));
			if (start > 0) {
				in.readLine();
			}
		}

		YdbParse parse(String line) {
			if (cols == null) {
				return YdbParse.parseJson(line, table, partion, extra);
			}
			return YdbParse.parseSplit(line, split, cols, extra, table, partion);
		}
	}

	/** Lines of a stream with the offset where the next line starts. */
	static class LineIn {
		final InputStream in;
		long pos;

		LineIn(InputStream in, long pos) {
			this.in = new BufferedInputStream(in, 65536);
			this.pos = pos;
		}

		String readLine() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0) {
				pos++;
				if (c == '\n') {
					break;
				}
				b.write(c);
			}
			if (c < 0 && b.size() == 0) {
				return null;
			}
			String s = new String(b.toByteArray(), "UTF-8");
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		void close() throws IOException {
			in.close();
		}
	}

	private static String dec(String s) throws IOException {
		return URLDecoder.decode(s, "utf-8");
	}

	private boolean next() throws IOException {
		if (!ranges.isEmpty()) {
			String[] cols = ranges.poll().split(",", -1);
			String split = dec(cols[5]);
			range = new Range(cols[0], Long.parseLong(cols[1]), Long.parseLong(cols[2]), dec(cols[3]), dec(cols[4]),
					split.equals("-") ? "," : split, dec(cols[6]), dec(cols[7]).equals("-") ? null : new JSONObject(dec(cols[7])));
			return true;
		}
		if (current != null) {
			done = current;
			current = null;
			return false;
		}
		long now = MillisecondClock.CLOCK.now();
		if (now - lastList < 1000) {
			return false;
		}
		lastList = now;
		if (!fs.exists(dir)) {
			return false;
		}
		FileStatus[] list = fs.listStatus(dir);
		Arrays.sort(list);
		for (FileStatus f : list) {
			String name = f.getPath().getName();
			if (name.startsWith("ydbtxt_")) {
				current = f.getPath();
				range = new Range(current.toString(), 0, f.getLen(), "-", table, ",", "", null);
				return true;
			}
			if (name.startsWith("ydbsplit_")) {
				current = f.getPath();
				LineIn in = new LineIn(fs.open(current), 0);
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (!line.trim().isEmpty()) {
							ranges.add(line.trim());
						}
					}
				} finally {
					in.close();
				}
				LOG.info("split list " + current + " ranges:" + ranges.size());
				return next();
			}
		}
		return false;
	}

	@Override
	public List<YdbParse> read() throws IOException {
		if (done != null) {
			reader.commit("rawdata " + done);
			fs.delete(done, false);
			LOG.info("imported " + done);
			done = null;
		}
		if (range == null && !next()) {
			return null;
		}
		ArrayList<YdbParse> rtn = new ArrayList<YdbParse>();
		long bytes = 0;
		while (bytes < buffer) {
			String line = range.in.pos < range.end ? range.in.readLine() : null;
			if (line == null) {
				range.in.close();
				range = null;
				if (!next()) {
					break;
				}
				continue;
			}
			bytes += line.length() + 1;
			if (!line.trim().isEmpty()) {
				rtn.add(range.parse(line));
			}
		}
		return reader.aheadLog(rtn);
	}
}

/*
 * Turns each text line read from a combined split into a JSON string that carries the line, the
 * reader's key and the input file path. getRecordReader sets the line length cap on the job, casts
 * the split and wraps the format's inner input format in CombineReader. CombineReader.next lets
 * the parent read into a scratch Text and then rewrites the caller's value.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.handle.combine.YdbCombineInputSplit;
import cn.net.zalsaza.ydb.handle.combine.YdbCombineRecordReader;
import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class YdbImportTextInputFormatWithFileInfo extends
		YdbImportInputFormat<LongWritable, Text> {
	private static Logger LOG = Logger
			.getLogger("zalsaza.YdbImportInputFormatText");

	public static class CombineReader extends
			YdbCombineRecordReader<LongWritable, Text> {
		JobConf job;

		public CombineReader(JobConf job, YdbCombineInputSplit split,
				Reporter reporter, FileInputFormat<LongWritable, Text> inputFormat) throws IOException {
			super(job, split, reporter, inputFormat);
			this.job = job;
		}

		@Override
		public boolean next(LongWritable key, Text value) throws IOException {
			// The parent reads into this scratch object, so the caller's value only ever receives
			// the JSON wrapper and never the bare line.
			Text tempText = new Text();
			boolean result = super.next(key, tempText);
			JSONObject jo = new JSONObject();
			try {
				jo.put("line", tempText.toString());
				// filepos is whatever long the parent placed in key during the read above.
				jo.put("filepos", key.get());
				// The path is read from the JobConf given at construction; if the key is absent
				// the field is an empty string.
				jo.put("filepath",
						this.job.get("mapreduce.map.input.file", ""));
			} catch (JSONException e) {
			}
			// This runs whether or not a record was read, so callers must check the returned flag
			// before using value.
			value.set(jo.toString());
			return result;
		}

	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf job, Reporter reporter) throws IOException {
		// Set on the job before the reader is built, so the reader created from this job sees the
		// configured cap.
		job.setInt("mapreduce.input.linerecordreader.line.maxlength",
				UniqConfig.INSTANCE().maxLineLimit());
		// Any split that is not a YdbCombineInputSplit fails here with ClassCastException.
		YdbCombineInputSplit s = (YdbCombineInputSplit) split;
		return new CombineReader(job, s, reporter, this.getInputformat(job));
	}
}

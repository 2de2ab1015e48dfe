package cn.net.zalsaza.ydb.codes;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import org.apache.lucene.codecs.lucene54.Lucene54Codec;
import org.apache.lucene.codecs.lucene50.Lucene50StoredFieldsFormat.Mode;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * The codec a table's indexes are written with: ydb.lucene.codes.compress.mode.TABLE (falling
 * back to ydb.lucene.codes.compress.mode) picks high compression of the stored fields.
 */
public class Ya100Codes {
	public static void setCodes(IndexWriterConfig conf, String tableName) {
		boolean compress = UniqConfig.INSTANCE().YDBCompressMode(String.valueOf(tableName));
		conf.setCodec(new Lucene54Codec(compress ? Mode.BEST_COMPRESSION : Mode.BEST_SPEED));
	}
}

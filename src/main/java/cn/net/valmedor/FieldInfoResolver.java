package cn.net.valmedor;

import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.FieldInfo;

/**
 * Finds a field's FieldInfo in a codec reader, so doc values can be read straight from the
 * codec. Null when there is no codec reader or no such field.
 */
public final class FieldInfoResolver {
	public static FieldInfo resolveFieldInfo(CodecReader reader, String field) {
		if (reader == null) {
			return null;
		}
		return reader.getFieldInfos().fieldInfo(field);
	}
}

/*
 * Stores Base64 payloads through SmallFile and reads them back by the JSON handle that writeBase64
 * returns, once StorageTestSupport.base() has set up the storage root.
 */
package cn.net.zalsaza.ydb.handle.smallfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.json.JSONObject;

import java.util.Base64;

import org.junit.Test;

public class SmallFileTest {

	@Test
	public void base64IsStoredInTheArchiveAndReadBack() throws Exception {
		StorageTestSupport.base();
		// i*31 truncated to a byte, so the 1000 bytes vary over the whole byte range.
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		String stored = SmallFile.writeBase64(Base64.getEncoder().encodeToString(data));
		// A second payload is stored before either is read, so each handle must lead back to its
		// own bytes.
		String other = SmallFile.writeBase64(Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 }));
		assertTrue(new JSONObject(stored).getString("archive").length() > 0);

		// The MIME decoder is used because it accepts line breaks inside the Base64 text.
		assertArrayEquals(data, Base64.getMimeDecoder().decode(SmallFile.readBase64(stored)));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Base64.getMimeDecoder().decode(SmallFile.readBase64(other)));
	}

	@Test
	public void unknownHandleReadsAsNull() {
		// A handle without archive details yields a string starting "null:debuginfo@" rather than
		// an exception.
		assertTrue(SmallFile.readBase64("{\"type\":\"base64\"}").startsWith("null:debuginfo@"));
	}
}

/*
 * Checks that Compressor output is zlib-wrapped deflate data that inflates to exactly the UTF-8
 * bytes of its input, multibyte text included. Null input gives null, and a failed file write
 * returns false.
 */
package compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressorTest {
    @Test
    public void deflatedTextInflatesBackToItsUtf8Bytes() throws Exception {
        // 500 entries with a non-ASCII name make the input both large and multibyte.
        StringBuilder json = new StringBuilder("{\"events\":[");
        for (int i = 0; i < 500; i++) {
            json.append("{\"name\":\"ステージクリア\",\"n\":").append(i).append("},");
        }
        byte[] plain = json.append("{}]}").toString().getBytes(StandardCharsets.UTF_8);

        // json already holds the closing "{}]}", so this is the same text as plain.
        byte[] deflated = Compressor.deflate(json.toString());
        // the zlib wrapper that "Content-Encoding: deflate" names, as the servers inflate it
        byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes();
        assertArrayEquals(plain, inflated);
        assertNull(Compressor.deflate(null));
    }

    @Test
    public void aWriteErrorIsAFailureAndLeavesTheFileWritable() throws Exception {
        File full = new File("/dev/full"); // a full disk: each write fails
        assertFalse(Compressor.deflateToFile("{\"events\":[]}", full));
        // A failed attempt leaves the target's permissions unchanged.
        assertTrue(full.canWrite());
    }
}

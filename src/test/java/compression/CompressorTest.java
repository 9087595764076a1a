package compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class CompressorTest {
    @Test
    public void deflatedTextInflatesBackToItsUtf8Bytes() throws Exception {
        StringBuilder json = new StringBuilder("{\"events\":[");
        for (int i = 0; i < 500; i++) {
            json.append("{\"name\":\"ステージクリア\",\"n\":").append(i).append("},");
        }
        byte[] plain = json.append("{}]}").toString().getBytes(StandardCharsets.UTF_8);

        byte[] deflated = Compressor.deflate(json.toString());
        // the zlib wrapper that "Content-Encoding: deflate" names, as the servers inflate it
        byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes();
        assertArrayEquals(plain, inflated);
        assertNull(Compressor.deflate(null));
    }
}

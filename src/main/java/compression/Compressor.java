package compression;

import io.repro.android.SdkLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class Compressor {

    private static final Object LOCK = new Object();

    /**
     * Copies in to out in 8 KiB blocks and always closes both streams. Closing out writes the
     * final deflate block, so callers read the compressed bytes only after this returns. Read and
     * write errors are logged here, not rethrown, and make it return false.
     */
    private static boolean copyStream(InputStream in, OutputStream out) {
        boolean copied = false;
        try {
            byte[] buf = new byte[8192];
            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            copied = true;
        } catch (IOException e) {
            SdkLogger.logVerbose("Compressor: An error occurred while reading the InputStream");
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                SdkLogger.logError("Compressor: Failed to close an output stream.");
                copied = false;
            }
        }
        return copied;
    }

    public static boolean deflateToFile(String json, File file) throws FileNotFoundException, UnsupportedEncodingException {
        // A null json returns before the file is opened, so an existing file is left untouched.
        if (json == null) return false;
        ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes("UTF-8"));
        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        DeflaterOutputStream out = new DeflaterOutputStream(bos, deflater);
        boolean copied = copyStream(in, out);
        deflater.end();

        // Success means the whole data was written and the file was made read-only. LOCK only
        // serializes callers within this class.
        if (copied && file.exists()) {
            synchronized (LOCK) {
                if (!file.setReadOnly()) {
                    SdkLogger.logWarning("could not set " + file.getName() + "to read only");
                    return false;
                }
            }
            return true;
        } else {
            SdkLogger.logVerbose("Failed to deflate and save the data. Will send in plain text.");
            return false;
        }
    }

    /**
     * Returns zlib-wrapped deflate bytes of the UTF-8 text, or null for null input or a charset
     * failure. Callers treat null as a signal to send plain text.
     */
    public static byte[] deflate(String json) {
        if (json == null) return null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream defOut = new DeflaterOutputStream(out, deflater);
            copyStream(in, defOut);
            deflater.end();
            return out.toByteArray();
        } catch (UnsupportedEncodingException e) {
            SdkLogger.logDebug("Compressor: Invalid charset", e);
        }
        return null;
    }
}

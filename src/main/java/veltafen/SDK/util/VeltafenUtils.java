/*
 * Static helpers with no shared state: one maps a tag's tx level through a fixed table, and the
 * other spools a stream into the cache directory.
 */
package veltafen.SDK.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VeltafenUtils {

    /**
     * The tag's tx levels 0 to 7 in dBm.
     */
    private static final int[] txPowerDbm = {-30, -20, -16, -12, -8, -4, 0, 4};

    private VeltafenUtils() {
    }

    /**
     * Turns the tag's raw tx level (0 to 7) into dBm.
     */
    public static int convertTxPower(int level) {
        // Indexes the table directly, so level 2 gives -16; a level outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return txPowerDbm[level];
    }

    /**
     * Copies the stream to "firmware.extension" in the cache directory and closes the stream.
     */
    public static File streamToFile(Context context, InputStream stream, String extension) throws IOException {
        // The name is fixed per extension, so each call overwrites the file left by the previous
        // call.
        final File file = new File(context.getCacheDir(), "firmware." + extension);
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // Writes only count bytes, since the last read may fill only part of the buffer.
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            stream.close();
        }
        return file;
    }
}

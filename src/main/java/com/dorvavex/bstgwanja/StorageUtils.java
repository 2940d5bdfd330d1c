package com.dorvavex.bstgwanja;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tracks are only downloaded on request.
     */
    public static boolean isAutoCacheEnabled() {
        return false;
    }

    /**
     * Copies the rest of in to out.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at
        // end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            // Neither stream is flushed or closed here; the caller owns both.
            out.write(buffer, 0, n);
        }
    }
}

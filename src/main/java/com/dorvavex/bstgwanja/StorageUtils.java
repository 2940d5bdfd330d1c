package com.dorvavex.bstgwanja;

import android.os.Environment;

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
}

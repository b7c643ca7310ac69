package com.MileLix;

import android.os.Environment;

public class StorageChecker {

    /** Whether external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloads may be saved now, that is, whether storage is available. */
    public static boolean isAllowed() {
        // Mounted storage is the only condition checked here.
        return isAvailable();
    }
}

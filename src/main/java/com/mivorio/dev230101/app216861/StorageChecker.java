package com.mivorio.dev230101.app216861;

import android.os.Environment;

public class StorageChecker {
    /**
     * Downloaded files live on external storage, so it has to be mounted writable (not read-only).
     */
    public static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY is a different state, so read-only storage counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Allows downloads only while shared storage reports MEDIA_MOUNTED; read-only or removed storage
 * gives false.
 */
package com.evsalix.chansonalibieva;

import android.os.Environment;

/**
 * Downloads go to shared storage, where the cache folder is, so they are allowed while it is
 * mounted.
 */
public class DownloadPolicy {
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

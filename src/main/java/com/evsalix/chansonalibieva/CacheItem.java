/*
 * A mutable per-url record that AudioCacheMap changes only under its lock. The defaults are an
 * empty path, READY, not downloaded and progress 0.
 */
package com.evsalix.chansonalibieva;

/**
 * One url's entry in the audio cache. flag is true once its file is downloaded into the cache.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    boolean flag;
    int progress;

    /**
     * The item for an unknown url.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

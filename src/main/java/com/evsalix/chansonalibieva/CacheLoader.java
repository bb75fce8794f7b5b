/*
 * Declares the callback AudioCacheMap makes when an entry's status changes.
 */
package com.evsalix.chansonalibieva;

/**
 * Keeps downloaded tracks for offline use.
 */
public interface CacheLoader {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}

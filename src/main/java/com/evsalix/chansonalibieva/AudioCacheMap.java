/*
 * Holds the audio cache's per-url state (path, downloaded flag, progress, status) in insertion
 * order and saves or restores it as a binary record. Setters create an entry on demand, while
 * lookups of an unknown url return defaults without adding one. Changing a path deletes the file
 * the entry held before, and status changes notify statusListener, both while the map's lock is
 * held. allocatePath hands out unused file names in the public music folder, and mergeFrom folds
 * another map in through the same setters.
 */
package com.evsalix.chansonalibieva;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each url to its cache entry. Every method locks the map, so services on other threads can
 * read, write and save it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String url, String path, boolean status);
    }

    /**
     * A shared map with no listeners; every user of EMPTY sees the same instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by callers on another; each is read once
     * into a local before use.
     */
    volatile DeleteListener deleteListener;
    volatile CacheLoader.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag;
    }

    /**
     * An unknown url gets a new item that is never stored, so changes to it don't reach the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /**
     * Callers must hold the lock; every caller shown is synchronized.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = entry(url);
        // The listener runs only on a real change and while the lock is held, so it must not wait
        // on another thread that needs this map.
        if (item.status != status) {
            item.status = status;
            CacheLoader.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public synchronized void setFlag(String url, boolean flag) {
        entry(url).flag = flag;
    }

    /**
     * A file the entry held before, other than the new one, is deleted, and deleteListener is told
     * the outcome.
     */
    public synchronized void setPath(String url, String path) {
        CacheItem item = entry(url);
        String old = item.path;
        item.path = path;
        // An empty old path means no file yet. Example: replacing a.mp3 by b.mp3 deletes a.mp3 if
        // it exists, while setting a.mp3 again deletes nothing.
        if (old.length() > 0 && !old.equals(path)) {
            File file = new File(old);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(url, old, deleted);
                }
            }
        }
    }

    /**
     * Takes in the other map's entries; where both have a url, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Only the other map's lock is held while copying, and this map's lock is taken per
        // setter, so the two locks are never held together; readers may see the merge half done.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            // Going through setPath means a differing path deletes this map's old file for that
            // url.
            setPath(e.getKey(), item.path);
            setFlag(e.getKey(), item.flag);
            setProgress(e.getKey(), item.progress);
            setStatus(e.getKey(), item.status);
        }
    }

    /**
     * Not synchronized because it reads no map state.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "chansonalibieva").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the url's last segment that neither a file nor
     * another entry holds; a number is added to the name when it is taken.
     */
    public synchronized String allocatePath(String url) {
        // For a name song.mp3 the tries are song.mp3, song-1.mp3, song-2.mp3 and so on. dot > 0
        // keeps a name whose only dot is its first character, such as .cache, whole, giving
        // .cache-1.
        String name = AudioCacheService.fileNameOf(url);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * A linear scan over all entries; it is called only under the lock, from allocatePath.
     */
    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the entry count, then url, path, flag and status of each entry.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Progress is not written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().path);
            out.writeBoolean(e.getValue().flag);
            out.writeUTF(e.getValue().status.name());
        }
    }

    /**
     * Reads the layout write produces and merges it into the existing entries: a url already
     * present is overwritten field by field, and others are kept. Progress keeps its current
     * value, 0 for new entries.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = entry(in.readUTF());
            item.path = in.readUTF();
            item.flag = in.readBoolean();
            try {
                // An unknown status name becomes an IOException so callers handle one kind of
                // failure; entries read before it stay in the map.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
    }
}

/*
 * Records a finished download as DOWNLOADED with its path in a named cache map and saves that map.
 * It uses the registered map if there is one, and otherwise loads the saved file or starts an
 * empty map. It broadcasts SAVED with the path and the autoplay extras, or ERROR, both carrying
 * the key.
 */
package com.evsalix.chansonalibieva;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a map other than AudioCacheService's current one, and saves that
 * map to its file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is dropped without a broadcast.
        if (request == null
                || !"com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.musicapp.extra.KEY");
        String path = request.getStringExtra("com.example.musicapp.extra.PATH");
        Intent intent;
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                // A map loaded or created here is not registered with AudioCacheService, so it
                // lives only for this request.
                map = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(null);
            }
            // setPath comes first and may delete a different file the entry held before; flag and
            // status then mark the entry as downloaded.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            intent = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtra("com.example.musicapp.extra.PATH", path);
            intent.putExtra("com.example.musicapp.extra.AUTOPLAY",
                    request.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false));
            // The autoplay flag and pending intent are passed through unchanged for the receiver.
            intent.putExtra("com.example.musicapp.extra.AUTOPLAY_INTENT",
                    request.<PendingIntent>getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            intent = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

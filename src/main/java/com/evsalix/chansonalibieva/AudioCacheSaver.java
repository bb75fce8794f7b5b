/*
 * Saves a registered audio cache map into the app's private file of the same name and broadcasts
 * SAVED or ERROR with that name. Each start enters the foreground with a sync notification first,
 * and the save and startForeground helpers are shared with AudioCacheUpdater.
 */
package com.evsalix.chansonalibieva;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. It is started as a foreground service,
 * so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared by both services that call startForeground here, so they use the same notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void startForeground(Service service) {
        // Called from onStartCommand on every start, before the request is queued for
        // onHandleIntent.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * MODE_PRIVATE replaces any previous contents, and the stream is closed even when write
     * throws.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.example.musicapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR is the default: a name with no registered map and a failed write both report it,
        // the latter after printing the stack trace.
        String event = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.example.musicapp.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

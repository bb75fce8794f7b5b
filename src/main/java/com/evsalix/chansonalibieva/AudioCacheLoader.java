/*
 * Loads a saved audio cache map from the app's private files and registers it with
 * AudioCacheService under the same file name. It then broadcasts FILE_NOT_FOUND, LOADED or ERROR,
 * with the file name and the request's MERGE_AND_DELETE flag passed on so listeners can decide
 * what to do next.
 */
package com.evsalix.chansonalibieva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map has no delete listener, and the file is closed even when read throws; a truncated
     * file or an unknown status name ends in IOException.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.example.musicapp.extra.FILENAME");
        String event;
        // getFileStreamPath resolves the name in the same private folder that AudioCacheSaver
        // writes to through openFileOutput.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, load(file));
                event = "LOADED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent intent = new Intent("com.example.musicapp.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
        intent.putExtra("com.example.musicapp.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

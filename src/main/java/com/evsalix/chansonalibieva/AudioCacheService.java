/*
 * Keeps a cache map of downloaded audio for the currently selected cache file, and runs downloads,
 * deletions, loads and saves of that map through other services whose results come back as local
 * broadcasts. Requests arrive as intents in onStartCommand or as calls on the bound service
 * (download, delete, isCached and the getters). Each status change on currentMap goes through
 * statusListener, which stamps lastChangeTime and rebroadcasts the change. Four receivers,
 * registered in onCreate and unregistered in onDestroy, match replies against shared state:
 * currentFile and currentMap, the static registry of maps by file name, the loadingFile and
 * savingFile markers, and activeDownloads with pendingDownloads, which decide when the map is
 * saved and the foreground notification is dropped.
 */
package com.evsalix.chansonalibieva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service at once: onBind hands out a LocalBinder, and onStartCommand handles
 * action intents. Both paths act on the same currentMap.
 */
public  class AudioCacheService extends Service implements CacheLoader {
    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through it, so
     * traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    // reports the outcome of file deletions done by the backing map
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        // Called by the backing map after it tries to delete a cached file. Success becomes a
        // DELETED broadcast carrying url and path. Failure becomes an ERROR broadcast whose FILE
        // extra is the url and whose message names the path.
        @Override
        public void onFileDeleted(String url, String path, boolean status) {
            if(status)
                sendDeleted(url, path);
            else
                sendError(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Name of the cache file that currentMap belongs to, and empty until selectFile runs. It fills
     * in SAVE_CACHE and LOAD_CACHE requests that carry no name, and it is stamped on each download
     * request so replies can be told apart as current or not.
     */
    String currentFile = "";
    /**
     * The initial map is not registered under any name. selectFile or mergeCache replace it once a
     * file is chosen.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteListener); // backing map, init

    // used for caching all maps once instantiated; comes in handy when switching
    // between files of the same map
    private static Map<String,AudioCacheMap> cachedMaps = null;

    /**
     * Ignores a null or empty name. A null map removes the entry instead of storing it. The
     * registry is created lazily as a ConcurrentHashMap and is static, so it outlives any one
     * service instance and its maps survive onDestroy.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if(name != null && name.length() > 0) {
            if(cachedMaps == null) {
                cachedMaps = new ConcurrentHashMap<>();
            }
            if (cachedMaps != null) {
                if(map != null)
                    cachedMaps.put(name, map);
                else
                    cachedMaps.remove(name);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything was ever registered, and for unknown
     * names.
     */
    public static AudioCacheMap findMap(String name) {
        if(name != null && name.length() > 0) {
            if (cachedMaps != null) {
                return cachedMaps.get(name);
            }
        }
        return null;
    }

    /**
     * Reads the flag stored under "notfound_" plus the name, in private preferences named after
     * this class. An empty name and a name never marked both give false.
     */
    static boolean isNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if(prefs != null) {
                return prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }
    /**
     * Writes the same key as isNotFound with true. apply() persists asynchronously, but later
     * reads in this process already see the value. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both are wall-clock milliseconds starting at 0. lastChangeTime moves on every status change
     * and successful load. lastSaveTime moves only when the saver confirms the file in savingFile.
     */
    private long lastSaveTime, lastChangeTime;

    /**
     * Example: a change at 1000 and a save at 1200 give false; a further change at 1500 gives
     * true. Equal times count as unchanged.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime; // changed after last save
    }

    /**
     * Saves currentMap under currentFile. startSaver drops the request when currentFile is empty
     * or that same file is already being saved.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Runs when the loader reports LOADED with MERGE_AND_DELETE. It needs a non-empty name other
     * than currentFile and a map already registered under that name. The loaded map absorbs
     * currentMap and takes over as current under currentFile. The loaded name's file is then
     * deleted, marked not found and dropped from the registry, so its entries live on only under
     * currentFile. Returns true only when that merge happened.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map != null) {
                // Moving both listeners makes deletions and status changes of the adopted map
                // report through this service.
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                // Skipped when both are the same object, since a map would otherwise merge into
                // itself.
                if(map != currentMap && currentMap != null) {
                    map.mergeFrom(currentMap);
                }
                currentMap = map;
                // After this, findMap(currentFile) returns the merged map. With an empty
                // currentFile, registerMap does nothing.
                AudioCacheService.registerMap(currentFile, currentMap);
                // rule out persisted cache map file
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs as a background task. Its outcome is not reported anywhere.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            // result is ignored
                        }
                    }).execute(path);
                }
                // From here on isNotFound(filename) returns true, even if the background delete
                // has not finished yet.
                AudioCacheService.markNotFound(this, filename);
                // With the entry removed, a later selectFile for this name finds no map, creates a
                // fresh one and starts the loader again.
                if (filename != null && filename.length() > 0 && cachedMaps != null) {
                    cachedMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * strips the directory part from a full file path
     * @param path
     * @return name and extension of the file
     */
    static String fileNameOf(String path) {
        //filter out section prefix by index of delimiter
        if(path == null)
            return "";
        // Examples: "/music/a/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a name with
        // no separator comes back unchanged, and null gives "". A backslash is only looked for
        // when no forward slash exists.
        int begin = path.lastIndexOf('/');
        if(begin < 0) {
            begin = path.lastIndexOf('\\');
        }
        if(begin >= 0) {
            path = path.substring(begin + 1);
        }
        return path;
    }

    /**
     * Built once and reused, so progress updates only change text and progress on the same builder
     * before rebuilding the notification.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    /**
     * The channel id must match the channel created in onCreate, or on Android O and later the
     * notification is not shown.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if(builder == null) {
            builder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache") // notification channel id
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return builder;
    }

    /**
     * Raised by one for each download that download() queues. Lowered when a counted download ends
     * as downloaded, cancelled or failed, and clamped at 0. Reaching 0 saves a changed map and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URLs requested through download() whose outcome has not yet been handled. Null whenever
     * empty: every removal site sets it back to null, and trackDownload recreates it.
     */
    private Set<String> pendingDownloads;

    /**
     * Adding a URL twice has no effect because the set holds each value once.
     */
    private void trackDownload(String url) {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url); // mark as pending
    }

    /**
     * False for a null url and whenever nothing is pending.
     */
    boolean isPending(String url) {
        return pendingDownloads != null
                && url != null
                && pendingDownloads.contains(url);
    }

    /**
     * Clients in the same process get a LocalBinder wrapping this instance and call its public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast and notification managers and the notification channel. It makes sure
     * currentMap is a real map that reports status, then registers the four receivers. Each
     * receiver is only created while its field is null, so a receiver already registered is not
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration, to suit a progress notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The EMPTY sentinel, or no map at all, is swapped for a fresh map so that later setStatus
        // and download calls always have a map to write to.
        if(currentMap == null
                || currentMap == AudioCacheMap.EMPTY) {
            // initialize with fail-safe map
            currentMap = new AudioCacheMap(deleteListener);
        }
        // Without this, status changes would neither move lastChangeTime nor reach listeners as
        // STATUS_CHANGE broadcasts.
        currentMap.statusListener = statusListener; // listen out for status changes

        if(downloaderReceiver == null) {
            // Covers all five downloader outcomes, each handled in FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // Always true right after construction.
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            // Saver replies, matched against savingFile in AudioCacheSaverReceiver.
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // "" means no save in progress.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            // Loader replies, including FILE_NOT_FOUND, matched against loadingFile or the merge
            // flag in AudioCacheLoaderReceiver.
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // "" means no load in progress.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            // Replies from the updater, which records downloads finished for a file other than the
            // current one.
            IntentFilter filter = new IntentFilter("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY keeps the
     * system from recreating the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.example.musicapp.AudioCache.action.START")) {

        }
        else if(action.equals("com.example.musicapp.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be absent, in which
            // case download() gets null.
            download(intent.getStringExtra("com.example.musicapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.musicapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT"));

        }
        else if(action.equals("com.example.musicapp.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.musicapp.extra.FROM_URI"));
        }
        else if(action.equals("com.example.musicapp.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to currentFile. If both are empty, the later
            // startSaver call ignores the request.
            String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) { // resave current file if none was specified
                filename = currentFile;
            }

            // Without ONLY_IF_CHANGED the map is saved every time. With it, the map is saved only
            // when a status change or load came after the last confirmed save.
            if(!intent.getBooleanExtra("com.example.musicapp.extra.ONLY_IF_CHANGED", false)) {
                saveCache(filename);
            }
            else if(hasChanged()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.example.musicapp.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. startLoader then drops empty names and a name that is
            // already loading.
            String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0) { // reload current file if none was specified
                filename = currentFile;
            }
            // Only starts the loader. currentFile and currentMap change when the LOADED reply
            // arrives.
            startLoader(filename);
        }
        else if(action.equals("com.example.musicapp.AudioCache.action.SET_ITEM")) {

        }
        return START_NOT_STICKY;
    }

    /**
     * Only defers to the superclass; removing the task has no effect of its own here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Name of the file being loaded or saved, or "" when idle. They reject a second start for the
     * same name and filter out replies meant for other files.
     */
    private String loadingFile, savingFile;
    /**
     * When non-empty, the saver receiver starts loading this file once the running save ends in
     * any way, then clears it.
     */
    private String pendingFile = "";

    /**
     * Returning true means onRebind, not onBind, is called when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first so no reply reaches a service being torn down.
     * saveIfChanged must run before currentMap is cleared because it saves that map.
     */
    @Override
    public void onDestroy() {
        // dispose broadcasts
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged(); // save current file if changed
        // remove listeners
        if(currentMap != null) {
            // The map stays in the static registry, so its listeners are cleared to stop it
            // calling into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the superclass; nothing is freed on low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Error with an empty FILE extra and no message, used when no file name or message is at hand.
     */
    void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the file or url concerned, together with a readable message.
     */
    void sendError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.musicapp.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current file. With no registered map, a fresh map is registered and the
     * loader started, so the map stays empty until LOADED arrives. Then the LOADED handler calls
     * this again, with mergeTarget true, and picks up whatever map is registered under the name.
     * An existing map is reused, and with mergeTarget it first takes in the entries of the map it
     * replaces.
     */
    void selectFile(String filename, boolean mergeTarget) {
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if(map == null) {
            currentMap = new AudioCacheMap(deleteListener); //reinitialize cache
            currentMap.statusListener = statusListener; // listen out for status changes
            AudioCacheService.registerMap(filename, currentMap);
            this.startLoader(filename); //start loading new file
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from merging into itself when the same file is
            // selected again.
            if(mergeTarget && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set in both branches, so replies tagged with this name count as current right away, even
        // before loading finishes.
        currentFile = filename;
    }

    /**
     * Tells listeners that filename's map is now in effect.
     */
    void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save by file name.
     */
    void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader as an ordinary service, unlike the saver. Example: with loadingFile "a", a
     * call for "a" is dropped, while one for "b" starts and replaces the marker. A later LOADED
     * reply for "a" is then only acted on if "a" is current.
     */
    void startLoader(String filename) {
        if(filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
            loadingFile = filename; //enforce singular loading
            this.startService(intent);
            if(filename.equals(pendingFile))
                pendingFile = ""; // loading
        }
    }

    /**
     * Saves currentMap under any given name, not only currentFile. startSaver also registers
     * currentMap under that name.
     */
    void saveCache(final String filename) {
        this.startSaver(filename, currentMap);
    }

    /**
     * Needs a non-empty name, a map, and no save already running for that name. A save of a
     * different name replaces savingFile, so the earlier save's reply is ignored.
     * startForegroundService is used on O and later, which requires the saver to call
     * startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0
                && map != null
                && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map); // hands the map over to the saver
            intent.putExtra("com.example.musicapp.extra.FILENAME", filename);
            savingFile = filename; //enforce singular saving
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Optional extra listener, called after the broadcast for each status change when it is set.
     */
    private CacheLoader.StatusListener listener; // a general listener
    /**
     * Attached to whichever map is current, by onCreate, selectFile and mergeCache, and detached
     * in onDestroy.
     */
    private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            // Moving this makes hasChanged() true, so the next saveIfChanged or an ONLY_IF_CHANGED
            // save writes the map.
            lastChangeTime = System.currentTimeMillis(); // to compare with saveTime

            Intent intent = new Intent();
            intent.setAction("com.example.musicapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so receivers convert it back by name.
            intent.putExtra("com.example.musicapp.extra.STATUS", status.name());
            intent.putExtra("com.example.musicapp.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            if(listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    //BROADCAST
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the downloader's five outcomes. A report counts when its AUDIO_CACHE_FILENAME equals
     * currentFile or when currentMap tracks its URL. Reports for other files' downloads are also
     * forwarded to the updater once downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
            // isIdentical is assigned separately in each branch that needs it.
            boolean isIdentical, isCurrent = false;
            if(filename != null && filename.equals(currentFile)) { isCurrent = true; }

            if("com.example.musicapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                // isCurrent is tested first, so currentMap.isTracked is only consulted for reports
                // from other files.
                if(url != null && url.length() > 0 && (isCurrent || currentMap.isTracked(url))) {
                    String path = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Tracking here also covers downloads started outside download(), so their
                    // later outcome clears them from the pending set.
                    trackDownload(url);
                    sendDownloading(url, path);
                }
            }
            // A relevant DOWNLOADED report marks the item cached, sets its status, fires any
            // autoplay intent, clears it from pending, rebroadcasts it, and counts it down when it
            // was counted.
            if("com.example.musicapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(isCurrent || currentMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
                        currentMap.setFlag(url, true);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        boolean isAutoplay = intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false);
                        if(isAutoplay) {
                            // A cancelled PendingIntent throws CanceledException, which is
                            // swallowed, so playback just does not start.
                            PendingIntent pIntent = intent.getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
                            if(pIntent != null) {
                                try {
                                    pIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be worked out before the pending entry is removed below, or
                        // isPending would already be false. Example: the current file is "b", and
                        // url u was requested while "a" was current, so it is still pending.
                        // isCurrent is false and isPending(u) is true, so the download is counted.
                        isIdentical = !isCurrent && isPending(url);
                        boolean fileCounted =  isCurrent || isIdentical;

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url); // either way mark as done
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(url, path);

                        // The clamp keeps repeated or unmatched reports from driving the count
                        // below 0. At 0 the map is saved if it changed and the notification is
                        // removed.
                        if(fileCounted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                //queue complete
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above ran. The URL, path and every original
                    // extra go to the updater, which records the download in the map of the file
                    // that asked for it.
                    if(!isCurrent) {// hand the result over to the updater of the map it belongs to
                        final String path = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty()
                                && url != null && !url.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // Sent straight to the updater service by class, with the downloader's
                            // extras copied over and three extras set after the copy so they win.
                            Intent intent1 = new Intent("com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intent1.putExtras(intent.getExtras()); // all the extras copied across
                            intent1.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", filename);
                            intent1.putExtra("com.example.musicapp.extra.KEY", url);
                            intent1.putExtra("com.example.musicapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent1);
                        }
                    }
                }
            }
            // Updates the single download notification with the file name and byte progress. The
            // long byte counts are cast to int for setProgress.
            if("com.example.musicapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || currentMap.isTracked(url))) {
                    long progress = intent.getLongExtra("com.example.musicapp.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.musicapp.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.example.musicapp.extra.TO_PATH");
                    String name = path != null? fileNameOf(path): "";

                    Notification notification = notificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this updates the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download gets CANCELLED status. When counted, it is cleared from pending
            // and counted down.
            if("com.example.musicapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || currentMap.isTracked(url))) {
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);

                    // Here isIdentical already includes isCurrent, so fileCounted is true for a
                    // current-file report or a URL still pending.
                    isIdentical = isCurrent || isPending(url);
                    boolean fileCounted =  isCurrent || isIdentical;
                    if(fileCounted) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url); // either way mark as done
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //queue complete
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A failed download gets ERROR status and a service-level ERROR broadcast, then is
            // counted down like a cancellation.
            if("com.example.musicapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.musicapp.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || currentMap.isTracked(url))) {
                    currentMap.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.example.musicapp.extra.ERROR_MESSAGE");

                    // A non-empty message travels in the FILE extra of the error. Otherwise
                    // sendError() sends an empty FILE.
                    if(message != null && message.length() > 0) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.example.musicapp.AudioCache.broadcast.ERROR");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra("com.example.musicapp.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(intent1);
                    }
                    else {
                        sendError();
                    }


                    isIdentical = isCurrent || isPending(url);
                    boolean fileCounted =  isCurrent || isIdentical;
                    if(fileCounted) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url); // either way mark as done
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //queue complete
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Rebroadcasts a finished download under this service's own action, with source url and target
     * path.
     */
    void sendDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", url);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Rebroadcasts a started download under this service's own action.
     */
    void sendDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", url);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the result of a successful delete, from delete() or from the map's delete listener.
     */
    void sendDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.extra.FROM_URI", url);
        intent.putExtra("com.example.musicapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Accepts only replies for the file in savingFile. Each of the three outcomes ends the save by
     * clearing savingFile, then starts any pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.example.musicapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Recording the save time makes hasChanged() false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intent2 = new Intent();
                    intent2.setAction("com.example.musicapp.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.example.musicapp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent2);

                    // Clearing the marker allows a new save of the same name.
                    savingFile = ""; //saving complete
                    //trigger loader for pending if any
                    if(pendingFile != null
                            && pendingFile.length() > 0) {
                        // startLoader also clears pendingFile when it starts loading it; the
                        // assignment below clears it even if startLoader dropped the request.
                        startLoader(pendingFile);
                        pendingFile = ""; //loading
                    }
                }
            }
            else if("com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A cancelled save is reported under its file name.
                    sendCancelled(filename);
                    savingFile = "";
                    //trigger pending if any
                    if(pendingFile != null
                            && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = ""; //loading
                    }
                }
            }
            else if("com.example.musicapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A failed save is reported through the plain error, without the file name.
                    sendError();
                    savingFile = "";
                    //trigger pending if any
                    if(pendingFile != null
                            && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = ""; //loading
                    }
                }
            }
        }
    };

    /**
     * Handles the updater's replies for downloads handed over by FileDownloaderReceiver. A URL
     * that is still pending is cleared and counted down, so the foreground state also ends for
     * downloads finished under another file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.musicapp.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.musicapp.extra.PATH");

                    // Autoplay runs here too, because the extras copied from the downloader carry
                    // AUTOPLAY and its intent through the updater.
                    boolean isAutoplay = intent.getBooleanExtra("com.example.musicapp.extra.AUTOPLAY", false);
                    if(isAutoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.example.musicapp.extra.AUTOPLAY_INTENT");
                        if(pIntent != null) {
                            try {
                                pIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // not current but tracked as pending
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key); // either way mark as done
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast before the countdown, so listeners hear of the file before any
                        // final save starts.
                        sendDownloaded(key, path);
                        // count towards currently pending downloads and to stop
                        // foreground if none is left
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //queue complete
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key no longer pending was already counted down by the downloader
                        // receiver, so it is only announced.
                        sendDownloaded(key, path);
                    }
                }
            }
            else if("com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.musicapp.extra.KEY");
                // Only pending keys matter. A cancelled update is not broadcast but still frees
                // its slot in activeDownloads.
                if(key != null && key.length() > 0
                        && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key); // either way mark as done
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // count towards currently pending downloads and to stop
                    // foreground if none is left
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //queue complete
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.musicapp.extra.KEY");
                // Like the cancelled case: no broadcast, and a pending key is cleared and counted
                // down.
                if(key != null && key.length() > 0
                        && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key); // either way mark as done
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // count towards currently pending downloads and to stop
                    // foreground if none is left
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        //queue complete
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    };

    /**
     * Turns loader replies into a switch of the current map, a merge, a not-found mark, or an
     * error or cancel broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.example.musicapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded file's entries are folded into the current
                    // map and the loaded file is discarded (see mergeCache). Without the flag, the
                    // loaded map becomes current only if its name is still currentFile.
                    boolean isMerge = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);
                    if(isMerge) {
                        if(mergeCache(filename)) {
                            // The merged map differs from any saved copy, so the change time is
                            // moved so the next conditional save writes it.
                            lastChangeTime = System.currentTimeMillis(); // to compare with saveTime
                            sendLoaded(filename);
                        }

                    }
                    else if(filename.equals(currentFile)) {
                        // Picks up the map registered under the name. With mergeTarget true,
                        // statuses recorded in the interim map while loading are carried into it.
                        AudioCacheService.this.selectFile(filename, true);

                        if(filename.equals(pendingFile))
                            pendingFile = ""; // loading

                        // Moving the change time lets the next saveIfChanged write the merged
                        // result.
                        lastChangeTime = System.currentTimeMillis(); // to compare with saveTime
                        sendLoaded(filename);
                        loadingFile = ""; //loading complete
                    }
                    else if(filename.equals(loadingFile)) {
                        // The user moved to another file while this one loaded, so the result is
                        // not applied; only the loading marker is cleared.
                        loadingFile = ""; // loaded while another file is current
                    }
                }
            }
            else if("com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);
                if(isMerge) {
                        // Recording the missing merge source lets isNotFound report it later.
                        markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFile)) {
                    // A missing file that was being loaded normally is reported as a plain error.
                    sendError();
                    loadingFile = "";
                }
            }
            else if("com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    // A cancelled load is reported by name and frees the marker for a new load of
                    // the same file.
                    sendCancelled(filename);
                    loadingFile = "";
                }
            }
            else if("com.example.musicapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.musicapp.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.example.musicapp.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without any broadcast.
                if(!isMerge && filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    };

    /**
     * Writes to the current map only. Each of these three setters does nothing when there is no
     * map, as after onDestroy.
     */
    public void setStatus(String url, CacheItem.Status status) {
        if(currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    public void setProgress(String url, int progress) {
        if(currentMap != null) {
            currentMap.setProgress(url, progress);
        }
    }

    public void setFlag(String url, boolean ok) {
        if(currentMap != null) {
            currentMap.setFlag(url, ok);
        }
    }

    // methods

    /**
     * check if url is already on cache
     * @param url
     * @return true if in the cache otherwise false
     */
    public boolean isCached(String url) {
        // Answers for the current map only, and false when there is none.
        if(currentMap != null) {
            return currentMap.isCached(url);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getItem(String url) {
        if(currentMap != null) {
            return currentMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Retrieve the cached file path of a url
     * @param url
     * @return the path, or an empty string without a backing map
     */
    public String getFilePath(String url) {
        // Returns "" when there is no map.
        if(currentMap != null) {
            return currentMap.getFilePath(url);
        }
        return "";
    }

    /**
     * check if url is in tracking
     * @param url
     * @return true if under tracking otherwise false
     */
    public boolean isTracked(String url) {
        // Answers for the current map only, and false when there is none.
        if(currentMap != null) {
            return currentMap.isTracked(url);
        }
        return false;
    }

    /**
     * add a url to the cache and start its download.
     *
     * @param url the url of the content to download
     * @param overwrite flag to download again even if the file is in the cache
     * @param autoplay flag to play the cached file as soon as it is downloaded
     * @param pendingAction the pending intent sent on autoplay
     * @return true if the url is already pending, already cached or queued for download
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingAction) {
        // Checked before anything else, so a repeated request for a URL still in flight returns
        // true without starting a second download.
        if (isPending(url))
            return true; // already being downloaded

        // A null or empty url, or no map, ends in false.
        if(currentMap != null && url != null && url.length() > 0) {
            // url is already in cache and the file still exists
            if(!overwrite
                    && currentMap.isCached(url)) {
                String path = currentMap.getFilePath(url);
                File file = new File(path);
                if(file.exists()) {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.musicapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.musicapp.extra.FROM_URI", url);
                    intent.putExtra("com.example.musicapp.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without policy permission nothing is queued, and the method returns false.
            if(DownloadPolicy.isAllowed()) {
                // Queues the item, makes sure the target directory exists, and gives the URL a
                // path in the map. FileDownloader is then told to write exactly to
                // getFilePath(url).
                currentMap.setStatus(url, CacheItem.Status.QUEUED);
                new File(currentMap.getDirectory()).mkdirs(); //ensure target directory exists
                String path = currentMap.allocatePath(url); //allocate file name
                currentMap.setPath(url, path); // set path

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.musicapp.extra.FROM_URI", url);
                intent.putExtra("com.example.musicapp.extra.TO_PATH", currentMap.getFilePath(url));
                intent.putExtra("com.example.musicapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.musicapp.extra.AUTOPLAY", autoplay); // immediate playback on download complete
                // Replies carry this name back as AUDIO_CACHE_FILENAME. If the current file has
                // changed by then, they are handed to the updater for this file.
                intent.putExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFile); // identifier of current map
                intent.putExtra("com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis()); // time of the request
                if(pendingAction != null) {
                    intent.putExtra("com.example.musicapp.extra.AUTOPLAY_INTENT", pendingAction);
                }
                // The downloader always gets false here; the overwrite parameter only decides
                // whether the cached-file check above is skipped.
                intent.putExtra("com.example.musicapp.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                Notification notification = notificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground and startService, matching the decrement each
                // counted outcome makes in the receivers.
                activeDownloads++; //increase active downloads
                // Reusing one notification id means later downloads only refresh the existing
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                trackDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay, no pending action.
     */
    public boolean download(String url) {
        return download(url, false, false, null);
    }

    /**
     * Needs a map, a non-empty URL, policy permission and a cached entry; otherwise returns false.
     * An existing file is deleted in the background, and the callback clears the flag, resets the
     * status to READY and broadcasts DELETED, or sends an error. A file already gone gets the same
     * reset at once, with no broadcast. Returns true whenever the checks pass, even with an empty
     * path.
     */
    public boolean delete(final String url) {
        if(currentMap != null
                && url != null && url.length() > 0 //..guard
                && DownloadPolicy.isAllowed()
                && currentMap.isCached(url)) {
            final String path = currentMap.getFilePath(url);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean status) {
                            if(status) {
                                setFlag(url, false);
                                setStatus(url, CacheItem.Status.READY);
                                sendDeleted(url, path);
                            }
                            else {
                                sendError(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                else {
                    // file already deleted
                    currentMap.setFlag(url, false);
                    currentMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
}

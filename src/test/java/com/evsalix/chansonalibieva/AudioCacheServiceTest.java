/*
 * Robolectric tests of AudioCacheService through its intents and direct methods, against a local
 * HTTP server that sends the same bytes for every path. A page.mp3 path is sent as text/html and
 * every other path as audio/mpeg. The outcome helper starts one request, runs whatever follows
 * from it, and answers the space-separated names of the broadcasts that were made. The tests check
 * the cache map, the files on disk, the cache file a map is saved to, and that the service never
 * stays in the foreground.
 */
package com.evsalix.chansonalibieva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The service's broadcasts, actions and extras use these prefixes, unlike the app's own
     * package.
     */
    private static final String BROADCAST = "com.example.musicapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.musicapp.extra.";
    /**
     * Any bytes will do: the test compares them with the cached file and never plays them.
     */
    private static final byte[] TRACK = "not really audio, but bytes".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Device device;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The error page differs from a track only in its content type, so
            // anErrorPageIsNotCached shows that the type alone decides.
            boolean page = exchange.getRequestURI().getPath().endsWith("page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
        service = device.service(AudioCacheService.class);
        // Listening to every outcome means that an unexpected broadcast shows up in the answer of
        // outcome.
        broadcasts = device.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        device.shutdown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
    }

    private Intent request(String action) {
        return new Intent("com.example.musicapp.AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    /**
     * Hands the request to the service, runs what it starts and answers the names of the
     * broadcasts it made.
     */
    private String outcome(Intent request) throws Exception {
        // The list is cleared first so the answer holds only what this request caused.
        broadcasts.clear();
        device.start(request);
        device.run();
        return names();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            names.append(names.length() > 0 ? " " : "").append(broadcast.getAction().substring(BROADCAST.length()));
        }
        return names.toString();
    }

    private boolean inForeground() {
        // A service that called startForeground and never stopped it still has its notification
        // recorded here.
        return shadowOf(service).getLastForegroundNotification() != null;
    }

    @Test
    public void downloadCachesTheFileAndASecondOneFindsItThere() throws Exception {
        Intent download = request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("song.mp3"));
        assertEquals("DOWNLOADED", outcome(download));
        assertTrue(service.isCached(url("song.mp3")));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(url("song.mp3"))).toPath()));
        assertFalse(inForeground());

        // The same intent a second time downloads nothing, and the service does not go to the
        // foreground for it.
        assertEquals("ALREADY_IN_CACHE", outcome(download));
        assertFalse(inForeground());
    }

    @Test
    public void urlsWithOneFileNameGetFilesOfTheirOwn() throws Exception {
        assertEquals("DOWNLOADED", outcome(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("song.mp3"))));
        assertEquals("DOWNLOADED", outcome(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("b/song.mp3"))));
        // Both URLs end in song.mp3, so the cache file name must depend on more than the last path
        // segment.
        assertNotEquals(service.getFilePath(url("song.mp3")), service.getFilePath(url("b/song.mp3")));
        assertTrue(new File(service.getFilePath(url("song.mp3"))).exists());
    }

    @Test
    public void anErrorPageIsNotCached() throws Exception {
        assertEquals("ERROR", outcome(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("page.mp3"))));
        assertFalse(service.isCached(url("page.mp3")));
        assertFalse(new File(service.getFilePath(url("page.mp3"))).exists());
        assertFalse(inForeground());
    }

    @Test
    public void downloadIsRefusedWithoutSharedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(url("song.mp3")));
        // A refused download starts no service at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(inForeground());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        assertEquals("DOWNLOADED", outcome(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("song.mp3"))));
        File file = new File(service.getFilePath(url("song.mp3")));
        broadcasts.clear();
        device.start(request("DELETE").putExtra(EXTRA + "FROM_URI", url("song.mp3")));
        // The delete ends on another thread, so the test waits for the broadcast instead of
        // relying on run.
        device.await(() -> !broadcasts.isEmpty());
        assertEquals(BROADCAST + "DELETED", broadcasts.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(service.isCached(url("song.mp3")));

        // the service stops before the delete is done
        assertEquals("DOWNLOADED", outcome(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("other.mp3"))));
        broadcasts.clear();
        device.start(request("DELETE").putExtra(EXTRA + "FROM_URI", url("other.mp3")));
        // The service is destroyed right after the request, and the DELETED broadcast must still
        // come.
        device.shutdown();
        device.await(() -> !broadcasts.isEmpty());
        assertEquals(BROADCAST + "DELETED", broadcasts.get(0).getAction());
    }

    @Test
    public void savedCacheIsLoadedByTheNextServiceThatSelectsIt() throws Exception {
        service.selectFile("cache.dat", false);
        device.run();
        // Once a cache file is selected, each download is followed by a save of the map, hence the
        // SAVED broadcast after DOWNLOADED.
        assertEquals("DOWNLOADED SAVED", outcome(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("song.mp3"))));
        assertEquals("SAVED", outcome(request("SAVE_CACHE")));

        device.shutdown();
        // A new Device clears the static maps, so the entry can come back only from cache.dat.
        device = new Device();
        service = device.service(AudioCacheService.class);
        broadcasts = device.listen(BROADCAST + "LOADED");
        service.selectFile("cache.dat", false);
        // Selecting the file only starts the load, so the entry is not there until run has
        // delivered it.
        assertFalse(service.isCached(url("song.mp3")));
        device.run();
        assertEquals(1, broadcasts.size());
        assertTrue(service.isCached(url("song.mp3")));
    }

    @Test
    public void loadOfAMissingCacheFileIsAnError() throws Exception {
        assertEquals("ERROR", outcome(request("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.dat")));
    }

    @Test
    public void downloadForAnotherMapIsSavedToThatMapsFile() throws Exception {
        service.selectFile("a.dat", false);
        device.run();
        assertTrue(service.download(url("song.mp3")));
        // The download was queued while a.dat was selected, and switching to b.dat happens before
        // it runs.
        service.selectFile("b.dat", false);
        broadcasts.clear();
        device.run();
        assertTrue(names(), names().contains("DOWNLOADED"));
        assertFalse(service.isCached(url("song.mp3")));
        // The entry goes to the map that was selected when the download started: it is saved to
        // a.dat and is not in the map of b.dat.
        assertTrue(AudioCacheLoader.load(context.getFileStreamPath("a.dat")).isCached(url("song.mp3")));
        assertFalse(inForeground());
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFile() throws Exception {
        // The map is built by hand and saved under another name, so the loader has a second file
        // to merge.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(url("song.mp3"), "/music/song.mp3");
        other.setFlag(url("song.mp3"), true);
        AudioCacheSaver.save(context, "other.dat", other);
        service.selectFile("cache.dat", false);
        device.run();

        // Device.start uses the intent's component, so this request goes to AudioCacheLoader as a
        // service.
        device.start(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Merging ends by deleting the other file, so its disappearance tells the test that the
        // merge is done.
        device.await(() -> !context.getFileStreamPath("other.dat").exists());
        assertTrue(service.isCached(url("song.mp3")));
        assertTrue(AudioCacheService.isNotFound(context, "other.dat"));
    }
}

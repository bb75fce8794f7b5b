/*
 * Robolectric tests of the Audio545541 screen. A local HTTP server plays three parts: a Shoutcast
 * stream with one metadata block, a missing page, and a four-byte MP3. Each test except the first
 * sets a one-track playlist before it builds the activity, then uses Device to deliver posted work
 * and started services. The tests check the track info dialog or the toast that it shows, and the
 * cache entry that a long press adds and removes.
 */
package com.evsalix.chansonalibieva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio545541Test {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Device device;
    private Audio545541 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio", exchange -> {
            // The title is padded with zero bytes to 32, two 16-byte units, so the length byte
            // written below is 2 and the block ends exactly there.
            byte[] metadata = Arrays.copyOf("StreamTitle='Artist - Song';".getBytes(StandardCharsets.UTF_8), 32);
            exchange.getResponseHeaders().set("icy-name", "Radio Test");
            exchange.getResponseHeaders().set("icy-genre", "Chanson");
            exchange.getResponseHeaders().set("icy-br", "128");
            // With a metaint of 8, the client skips the 8 zero bytes written first and then reads
            // the length byte.
            exchange.getResponseHeaders().set("icy-metaint", "8");
            // The declared length is 8 audio bytes, 1 length byte and 32 metadata bytes, 41 in
            // all.
            exchange.sendResponseHeaders(200, 8 + 1 + metadata.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8]);
                out.write(metadata.length / 16);
                out.write(metadata);
            }
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        // The storage state is set to mounted because the cache refuses downloads when shared
        // storage is not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
    }

    @After
    public void tearDown() {
        device.shutdown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the screen on a playlist of one track.
     */
    private void startWith(String url, String type) throws Exception {
        // The playlist must be set before the activity is built, or the screen starts with the
        // shipped tracks.
        Audio545541_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("test", "Test")
                .expand(new String[] {url}, new String[] {"Track"}, new String[] {"About the track"}, new String[] {type})
                .build());
        activity = Robolectric.buildActivity(Audio545541.class).setup().get();
        device.run();
    }

    /**
     * Taps the track and answers the text of the info dialog that it shows.
     */
    private String tapForInfo() throws Exception {
        activity.getListView().performItemClick(null, 0, 0);
        // The tap ends in either a dialog or a toast, and both may come after background work, so
        // the test polls for either one.
        device.await(() -> activity.showingTrackInfo || ShadowToast.getLatestToast() != null);
        return activity.showingTrackInfo ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : null;
    }

    private void longPress() throws Exception {
        ListView list = activity.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    }

    @Test
    public void firstStartListsTheShippedTracksAndSavesThePlaylist() throws Exception {
        // The Device constructor clears the current playlist, so the screen falls back to the
        // resource arrays and saves them to PLAYLIST_FILE.
        activity = Robolectric.buildActivity(Audio545541.class).setup().get();
        device.run();
        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        ListView list = activity.getListView();
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }
        assertTrue(context.getFileStreamPath(Audio545541.PLAYLIST_FILE).exists());
    }

    @Test
    public void shoutcastItemShowsTheStationAndWhatIsPlaying() throws Exception {
        startWith(url("/radio"), "shoutcast");
        String info = tapForInfo();
        assertTrue(info, info.contains("Radio Test") && info.contains("Artist - Song") && info.contains("About the track"));
    }

    @Test
    public void shoutcastConnectionErrorIsShownAndAnHttpErrorIsToasted() throws Exception {
        int port;
        // The socket is closed at once, so the port it took is most likely free and a connection
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startWith("http://127.0.0.1:" + port + "/radio", "shoutcast");
        // The dialog shows the exception's toString, which names java.net.ConnectException, so the
        // info contains "Connect".
        assertTrue(tapForInfo().contains("Connect"));

        startWith(url("/gone"), "shoutcast");
        // A 404 sends no dialog; the screen toasts instead, so tapForInfo answers null.
        assertEquals(null, tapForInfo());
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemNotInTheCacheShowsItsTitleAndDescriptionOnly() throws Exception {
        startWith(url("/song.mp3"), "file");
        assertEquals("Title: Track\nDescription: About the track", tapForInfo());
    }

    @Test
    public void cachedItemShowsItsTagsAndLongPressKeepsAndDeletesIt() throws Exception {
        startWith(url("/song.mp3"), "file");
        // The first long press downloads the track into the cache; device.run then starts the
        // cache service that does the download.
        longPress();
        device.run();
        String path = activity.audioCache.getFilePath(url("/song.mp3"));
        assertTrue(new File(path).exists());
        // The shadow retriever answers these tags for this exact path, so the info can only show
        // them if it reads the cached file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");
        assertEquals("Title: Track\nArtist: Artist\nAlbum: Album\nYear: 1962\nDescription: About the track", tapForInfo());

        longPress();
        // The delete finishes on another thread, so the test waits until the cache no longer lists
        // the URL.
        device.await(() -> !activity.audioCache.isCached(url("/song.mp3")));
        assertFalse(new File(path).exists());
    }
}

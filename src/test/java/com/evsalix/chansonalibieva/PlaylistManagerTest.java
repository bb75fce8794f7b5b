/*
 * Robolectric tests of Audio545541_PlaylistManager through its intents. The outcomes helper starts
 * the requests in order, runs what follows, and answers each broadcast's last name segment, with
 * its STATUS extra when it has one. Each test starts from a fresh Device, so there is no current
 * playlist until a test sets one.
 */
package com.evsalix.chansonalibieva;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix contains Audio545541 and the extra prefix does not; both must match the
     * manager's strings exactly.
     */
    private static final String ACTION = "com.evsalix.chansonalibieva.Audio545541.PlaylistManager.";
    private static final String EXTRA = "com.evsalix.chansonalibieva.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private Device device;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        broadcasts = device.listen(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
                ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    private Intent request(String action, String fileName) {
        Intent intent = new Intent(ACTION + "action." + action, null, context, Audio545541_PlaylistManager.class);
        return fileName == null ? intent : intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // The resource arrays are the shipped track lists, and SAVE_AFTER_EXPANDING makes a
        // successful expansion also broadcast PLAYLIST_SAVED.
        return request("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static void setEmptyPlaylist() {
        Audio545541_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("chansons", "Chansons").build());
    }

    /**
     * Hands the requests to the manager and answers each broadcast's name, with the status where it
     * carries one.
     */
    private List<String> outcomes(Intent... requests) throws Exception {
        for (Intent request : requests) {
            device.start(request);
        }
        device.run();
        List<String> outcomes = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Only the part after the last dot is kept, so a PLAYLIST_LOADED broadcast reads
            // "PLAYLIST_LOADED".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            outcomes.add(status == null ? name : name + " " + status);
        }
        // The broadcasts are cleared, so the next call answers only its own broadcasts.
        broadcasts.clear();
        return outcomes;
    }

    private static List<String> items(Playlist playlist) {
        List<String> items = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            items.add(item.type + " " + item.url + " " + item.title + " " + item.description);
        }
        return items;
    }

    @Test
    public void expandedAndSavedPlaylistLoadsAgainWithTheSameItems() throws Exception {
        setEmptyPlaylist();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), outcomes(expand("list.dat")));
        List<String> expanded = items(Audio545541_PlaylistManager.getCurrentPlaylist());
        assertEquals(context.getResources().getStringArray(R.array.track_files).length, expanded.size());
        // The expanded playlist is also handed to AudioService, with the same items.
        assertEquals(expanded, items(AudioService.playlist));

        // Clearing the current playlist means the load below must read every item from list.dat.
        Audio545541_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), outcomes(Audio545541_PlaylistManager.createLoadIntent(context, "list.dat")));
        assertEquals(expanded, items(Audio545541_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio545541_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingFileIsNotFoundAndACutFileIsNotLoaded() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                outcomes(Audio545541_PlaylistManager.createLoadIntent(context, "none.dat")));
        try (OutputStream out = context.openFileOutput("cut.dat", Context.MODE_PRIVATE)) {
            // Three bytes are too few for a playlist, so reading the file fails partway through.
            out.write(new byte[] {0, 0, 1});
        }
        // A failed read leaves the status at LOADING, and that is the status the broadcast
        // carries.
        assertEquals(List.of("PLAYLIST_NOT_LOADED LOADING"),
                outcomes(Audio545541_PlaylistManager.createLoadIntent(context, "cut.dat")));
    }

    @Test
    public void fileOlderThanAPositiveMaxAgeIsStale() throws Exception {
        setEmptyPlaylist();
        assertEquals(List.of("PLAYLIST_SAVED"), outcomes(request("SAVE", "old.dat")));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age set below.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), outcomes(
                Audio545541_PlaylistManager.createLoadIntent(context, "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
    }

    @Test
    public void requestsThatCannotBeDoneEndInErrors() throws Exception {
        // An empty file name cannot be loaded, and the error carries ERROR_LOADING.
        assertEquals(List.of("ERROR ERROR_LOADING"), outcomes(request("LOAD", "")));
        // No playlist has been set yet, so there is nothing to expand into.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), outcomes(expand("list.dat")));
        setEmptyPlaylist();
        assertEquals(List.of("ERROR ERROR_SAVING"), outcomes(request("SAVE", "")));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionAfterIt() throws Exception {
        setEmptyPlaylist();
        // CANCEL goes first, and both the load and the expansion queued after it end as cancelled
        // errors.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), outcomes(request("CANCEL", null),
                Audio545541_PlaylistManager.createLoadIntent(context, "none.dat"), expand("list.dat")));
    }
}

/*
 * Shows the playlist's titles as list rows and, for a tapped track, gathers its info into a
 * dialog. On create it listens for the playlist manager's broadcasts and binds the audio cache
 * service. If no playlist is current yet it starts a load, and a failed load leads to
 * expandPlaylist, after which the EXPANDED broadcast shows whatever playlist is then current. A
 * tap opens progress dialog 3 and takes one of three routes: a Shoutcast fetch, a tag read of a
 * cached file, or the item's own fields. Each route fills the trackInfo fields, builds
 * trackInfoText and opens info dialog 2 from them.
 */
package com.evsalix.chansonalibieva;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: lists the playlist's tracks. Tapping a track shows its info, long-pressing a
 * file track keeps it for offline use or deletes the kept copy.
 */
public class Audio545541 extends ListActivity
{
  static final String PLAYLIST_FILE = "playlist.dat";
  static final String PLAYLIST_ID = "chansons";
  static final String CACHE_FILE = "audio_cache.dat";

  /**
   * Message from the last Shoutcast error with code -3 or -1; it is shown in place of stream info
   * when a fetch yields none, and cleared whenever an info dialog is built.
   */
  String shoutcastError;
  /**
   * Every route sets all six of these before buildTrackInfoText, so no field carries over from an
   * earlier track.
   */
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Read only when dialog 2 is created.
   */
  String trackInfoText = "";
  /**
   * True from just before dialog 2 is shown until it is dismissed.
   */
  boolean showingTrackInfo;
  /**
   * Null until the service connection completes and again after a disconnect, so every use checks
   * it first.
   */
  AudioCacheService audioCache;
  /**
   * The playlist whose titles fill the list; a row position is an index into its items.
   */
  private Playlist playlist;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Any other action, LOADED or EXPANDED, shows the manager's current playlist rather than
      // anything carried in the intent.
      if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
        expandPlaylist();
      else
        showPlaylist(Audio545541_PlaylistManager.getCurrentPlaylist());
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The cast assumes the bound service runs in this process and hands out a LocalBinder; the
      // cache file is selected as soon as the service is reachable.
      audioCache = ((LocalBinder<AudioCacheService>) service).getService();
      audioCache.selectFile(CACHE_FILE, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      audioCache = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Actions are built from the manager's prefix, which is what lets the receiver tell them apart
    // with endsWith.
    String prefix = Audio545541_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
    filter.addAction(prefix + "PLAYLIST_EXPANDED");
    filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
    // An intent's categories must all appear in the filter, so listing CATEGORY_DEFAULT lets
    // broadcasts sent with that category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
    // BIND_AUTO_CREATE starts the service if needed; audioCache is set only later, in
    // onServiceConnected.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    // Rows exist only after showPlaylist has set this.playlist, so a long-pressed position always
    // indexes it.
    getListView().setOnItemLongClickListener((parent, view, position, id) -> keepOffline(this.playlist.items.get(position)));
    // A playlist still current from an earlier run is shown at once; otherwise a load is started
    // and its outcome arrives through the receiver.
    if (Audio545541_PlaylistManager.getCurrentPlaylist() != null)
      showPlaylist(Audio545541_PlaylistManager.getCurrentPlaylist());
    else
      startService(Audio545541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy()
  {
    // Both registrations from onCreate are undone here so no broadcast or service callback reaches
    // a destroyed activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  /**
   * Replaces all rows with the titles in item order, so row positions stay equal to item indexes.
   */
  private void showPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    List<String> titles = new ArrayList<>();
    for (AudioItem item : playlist.items)
      titles.add(item.title);
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
  }

  /**
   * No saved playlist could be loaded: the shipped tracks are expanded into an empty playlist and
   * saved, so that the next start loads them.
   */
  private void expandPlaylist()
  {
    // build runs without expand, so the current playlist has only an id and a name, and no items,
    // until the service's result is shown.
    Audio545541_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).build());
    String extra = "com.evsalix.chansonalibieva.PlaylistManager.extra.";
    Intent intent = new Intent(Audio545541_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio545541_PlaylistManager.class);
    // Each extra carries a string array resource id, not the array itself; Expander reads such
    // arrays in parallel by index.
    intent.putExtra(extra + "FILES_RES_ID", R.array.track_files);
    intent.putExtra(extra + "TITLES_RES_ID", R.array.track_titles);
    intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
    intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
    intent.putExtra(extra + "FILENAME", PLAYLIST_FILE);
    intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    AudioItem item = this.playlist.items.get(position);
    // Progress dialog 3 is shown first, and each handler below removes it before showing dialog 2
    // or the failure toast.
    showDialog(3);
    // Streams always fetch Shoutcast info. Tags are read only when the cache lists the url and the
    // file still exists, so a file removed from storage falls through to the last branch. That
    // branch is posted so it runs after this handler has shown dialog 3.
    if ("shoutcast".equals(item.type))
      new ShoutcastFetchTask(new ShoutcastListener(this, item)).execute(item.url);
    else if (this.audioCache != null && this.audioCache.isCached(item.url)
        && new File(this.audioCache.getFilePath(item.url)).exists())
      new TrackTagsTask(new TagsListener(this, item)).execute(this.audioCache.getFilePath(item.url));
    else
      getListView().post(new ShowItemInfo(this, item));
  }

  /**
   * Deletes a cached copy or starts a download otherwise. Streams and an unbound cache return
   * false, leaving the long-press unhandled; true marks it handled.
   */
  private boolean keepOffline(AudioItem item)
  {
    if (!"file".equals(item.type) || this.audioCache == null)
      return false;
    if (this.audioCache.isCached(item.url))
      this.audioCache.delete(item.url);
    else
      this.audioCache.download(item.url);
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // An indeterminate spinner shown while track info is gathered.
    if (id == 3)
    {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setIndeterminate(true);
      progress.setMessage(getString(R.string.getting_track_info));
      return progress;
    }
    if (id == 2)
    {
      // Title and text are read once, when the dialog is created, not each time it is shown.
      Dialog dialog = new AlertDialog.Builder(this)
          .setTitle(this.trackInfoTitle)
          .setMessage(this.trackInfoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
      // Pairs with the true set just before each showDialog(2).
      dialog.setOnDismissListener(d -> this.showingTrackInfo = false);
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Builds the info dialog's text: one labelled line for each track info field that isn't empty.
   */
  static void buildTrackInfoText(Audio545541 activity)
  {
    StringBuilder text = new StringBuilder();
    ShoutcastInfo.appendLine(activity, text, R.string.info_title, activity.trackInfoTitle);
    ShoutcastInfo.appendLine(activity, text, R.string.info_artist, activity.trackInfoArtist);
    ShoutcastInfo.appendLine(activity, text, R.string.info_album, activity.trackInfoAlbum);
    ShoutcastInfo.appendLine(activity, text, R.string.info_year, activity.trackInfoYear);
    ShoutcastInfo.appendLine(activity, text, R.string.info_stream, activity.trackInfoShoutcast);
    ShoutcastInfo.appendLine(activity, text, R.string.info_description, activity.trackInfoDescription);
    // trim drops whitespace around the joined lines.
    activity.trackInfoText = text.toString().trim();
  }

  /**
   * showDialog reuses a dialog it has created before, so removing it makes the next showDialog(2)
   * call onCreateDialog with the current fields.
   */
  static void removeTrackInfoDialog(Audio545541 activity)
  {
    activity.removeDialog(2);
  }

  /**
   * Every info route calls this, so a recorded error is not shown again for a later track.
   */
  static void clearShoutcastError(Audio545541 activity)
  {
    activity.shoutcastError = null;
  }

  /**
   * Shoutcast info has arrived for the item, null when the fetch failed.
   */
  static void showShoutcastInfo(Audio545541 activity, AudioItem item, ShoutcastInfo info)
  {
    // Info takes priority over a recorded error. Example: onError(msg, -1) followed by
    // onInfoReceived(null) shows msg as the stream line; with neither, the failure path runs
    // instead.
    String shoutcast = info != null ? info.describe(activity) : activity.shoutcastError;
    if (shoutcast == null)
    {
      new ReportInfoFailure(activity).run();
      return;
    }
    activity.removeDialog(3);
    clearShoutcastError(activity);
    activity.trackInfoTitle = item.title;
    // A stream has no tags, so these are blanked.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = shoutcast;
    activity.trackInfoDescription = item.description;
    buildTrackInfoText(activity);
    activity.showingTrackInfo = true;
    // Removed just before showing so the new dialog picks up the fields set above.
    removeTrackInfoDialog(activity);
    activity.showDialog(2);
  }

  /**
   * Relays one item's Shoutcast fetch; an error is stored on the activity so that a later
   * onInfoReceived(null) can show it.
   */
  static final class ShoutcastListener
    implements ShoutcastFetchTask.Listener
  {
    final Audio545541 activity;
    final AudioItem item;

    ShoutcastListener(Audio545541 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    /**
     * Passes Shoutcast info for one item back to the activity.
     */
    @Override
    public final void onInfoReceived(ShoutcastInfo info)
    {
      Audio545541.showShoutcastInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
      // Only codes -3 and -1 record the message; any other error is ignored.
      if ((code == -3) || (code == -1))
        this.activity.shoutcastError = message;
    }
  }

  /**
   * Relays tags read from an item's cached file to the activity.
   */
  static final class TagsListener
    implements TrackTagsListener
  {
    final Audio545541 activity;
    final AudioItem item;

    TagsListener(Audio545541 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
      // A null tags argument still opens the dialog, with title and description only.
      this.activity.removeDialog(3);
      Audio545541.clearShoutcastError(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Without tags, artist, album and year are blanked so values from an earlier track don't
      // linger.
      if (tags != null)
      {
        this.activity.trackInfoArtist = tags.artist;
        this.activity.trackInfoAlbum = tags.album;
        this.activity.trackInfoYear = tags.year;
      }
      else
      {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      // Tags carry no Shoutcast data, so this field is always cleared here.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio545541.buildTrackInfoText(this.activity);
      // The flag is set before dialog 2 is shown.
      this.activity.showingTrackInfo = true;
      Audio545541.removeTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
    }
  }

  /**
   * Shows track info with only the item's own title and description; all tag fields stay blank.
   */
  static final class ShowItemInfo
    implements Runnable
  {
    final Audio545541 activity;
    final AudioItem item;

    ShowItemInfo(Audio545541 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Dialog 3 is closed before dialog 2 opens, as in the tag listener.
      this.activity.removeDialog(3);
      Audio545541.clearShoutcastError(this.activity);
      // Removing dialog 2 before setting the fields is harmless here because it is rebuilt only by
      // showDialog(2) below.
      Audio545541.removeTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio545541.buildTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }

  /**
   * Failure path: closes dialog 3 and tells the user.
   */
  static final class ReportInfoFailure
    implements Runnable
  {
    final Audio545541 activity;

    ReportInfoFailure(Audio545541 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      // Only dialog 3 is removed; the track info fields and showingTrackInfo keep their values.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}

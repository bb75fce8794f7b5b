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

  String shoutcastError;
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  String trackInfoText = "";
  boolean showingTrackInfo;
  AudioCacheService audioCache;
  private Playlist playlist;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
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
    String prefix = Audio545541_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
    filter.addAction(prefix + "PLAYLIST_EXPANDED");
    filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    getListView().setOnItemLongClickListener((parent, view, position, id) -> keepOffline(this.playlist.items.get(position)));
    if (Audio545541_PlaylistManager.getCurrentPlaylist() != null)
      showPlaylist(Audio545541_PlaylistManager.getCurrentPlaylist());
    else
      startService(Audio545541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  private void showPlaylist(Playlist paramPlaylist)
  {
    this.playlist = paramPlaylist;
    List<String> titles = new ArrayList<>();
    for (AudioItem item : paramPlaylist.items)
      titles.add(item.title);
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
  }

  /**
   * No saved playlist could be loaded: the shipped tracks are expanded into an empty playlist and
   * saved, so that the next start loads them.
   */
  private void expandPlaylist()
  {
    Audio545541_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).build());
    String extra = "com.evsalix.chansonalibieva.PlaylistManager.extra.";
    Intent intent = new Intent(Audio545541_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio545541_PlaylistManager.class);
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
    showDialog(3);
    if ("shoutcast".equals(item.type))
      new ShoutcastFetchTask(new Audio545541$16(this, item)).execute(item.url);
    else if (this.audioCache != null && this.audioCache.isCached(item.url)
        && new File(this.audioCache.getFilePath(item.url)).exists())
      new TrackTagsTask(new Audio545541$17(this, item)).execute(this.audioCache.getFilePath(item.url));
    else
      getListView().post(new Audio545541$18(this, item));
  }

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
    if (id == 3)
    {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setIndeterminate(true);
      progress.setMessage(getString(R.string.getting_track_info));
      return progress;
    }
    if (id == 2)
    {
      Dialog dialog = new AlertDialog.Builder(this)
          .setTitle(this.trackInfoTitle)
          .setMessage(this.trackInfoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
      dialog.setOnDismissListener(d -> this.showingTrackInfo = false);
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Builds the info dialog's text: one labelled line for each track info field that isn't empty.
   */
  static void access$4700(Audio545541 activity)
  {
    StringBuilder text = new StringBuilder();
    ShoutcastInfo.appendLine(activity, text, R.string.info_title, activity.trackInfoTitle);
    ShoutcastInfo.appendLine(activity, text, R.string.info_artist, activity.trackInfoArtist);
    ShoutcastInfo.appendLine(activity, text, R.string.info_album, activity.trackInfoAlbum);
    ShoutcastInfo.appendLine(activity, text, R.string.info_year, activity.trackInfoYear);
    ShoutcastInfo.appendLine(activity, text, R.string.info_stream, activity.trackInfoShoutcast);
    ShoutcastInfo.appendLine(activity, text, R.string.info_description, activity.trackInfoDescription);
    activity.trackInfoText = text.toString().trim();
  }

  static void access$5200(Audio545541 activity)
  {
    activity.removeDialog(2);
  }

  static void access$4900(Audio545541 activity)
  {
    activity.shoutcastError = null;
  }

  /**
   * Shoutcast info has arrived for the item, null when the fetch failed.
   */
  static void access$3200(Audio545541 activity, AudioItem item, ShoutcastInfo info)
  {
    String shoutcast = info != null ? info.describe(activity) : activity.shoutcastError;
    if (shoutcast == null)
    {
      new Audio545541$19(activity).run();
      return;
    }
    activity.removeDialog(3);
    access$4900(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = shoutcast;
    activity.trackInfoDescription = item.description;
    access$4700(activity);
    activity.showingTrackInfo = true;
    access$5200(activity);
    activity.showDialog(2);
  }
}

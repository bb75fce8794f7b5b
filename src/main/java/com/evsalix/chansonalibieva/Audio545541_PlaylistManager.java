/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and records progress as a PlaylistStatus kept in
 * private SharedPreferences, which other components query through the static getters. A loaded or
 * expanded playlist becomes the static current playlist, which EXPAND uses as its source and SAVE
 * writes out. CANCEL is handled in onStartCommand on the main thread, where it sets flags and
 * cancels the active store and expander; the worker checks these after loading or expanding.
 * onCreate must run first, since every broadcast goes through the manager it obtains.
 */
package com.evsalix.chansonalibieva;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545541_PlaylistManager extends IntentService
{
		/**
		 * Store used by the current load or save. It is volatile because onStartCommand and
		 * onDestroy read it and mark it cancelled from the main thread, while the worker thread
		 * assigns it.
		 */
		private volatile Playlist.Store playlistFile;
		private volatile Playlist.Expander expander;
		/**
		 * Latest status as seen by this instance; broadcastError and the PLAYLIST_NOT_LOADED
		 * broadcast report its name. getStatus reads the persisted copy that setStatus writes, not
		 * this field.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Set only by a CANCEL intent. Once it is true, later LOAD and EXPAND requests handled by
		 * this instance report a cancelled status.
		 */
		private volatile boolean cancelRequested = false;
		/**
		 * Shared by all instances and callers. It is set by a successful LOAD or EXPAND or by
		 * setCurrentPlaylist, and read as the source for EXPAND and SAVE.
		 */
		private static Playlist currentPlaylist = null;
		private LocalBroadcastManager broadcastManager;

		 /**
		  * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
		  * loadPlaylist, so an old file is still loaded.
		  */
		 static Intent createLoadIntent(Context context, String fileName)
		  {
		    Intent intent = new Intent("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.action.LOAD", null, context, Audio545541_PlaylistManager.class);
		    intent.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME", fileName);
		    intent.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		    return intent;
		  }

		 /**
		  * Reads fileName into a new Store and wraps it as a Playlist, returning null on any
		  * failure. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled or FAILED
		  * read returns null and leaves status as LOADING for onHandleIntent to resolve.
		  */
		 private Playlist loadPlaylist(String fileName, long maxAge)
		  {
		    Playlist playlist = null;
		    this.playlistFile = new Playlist.Store();
		    if (this.playlistFile != null)
		    {
		      try
		      {
		        // Captured before reading, so the age is measured from when the load began.
		        long now = System.currentTimeMillis();
		        this.playlistFile.read(this, fileName);
		        if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.Store.State.FAILED))
		        {
		          // Example: with a maxAge of one day (86,400,000 ms), a file stamped two days ago
		          // gives an age of 172,800,000, which exceeds the limit and yields STALE.
		          long age = now - this.playlistFile.timestamp;
		          // a positive maximum age rejects files that are too old or dated in the future
		          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
		          {
		            setStatus(PlaylistStatus.STALE);
		            return null;
		          }
		          playlist = new Playlist(this.playlistFile, this);
		          setStatus(PlaylistStatus.FRESH);
		          // AudioService is told before onHandleIntent checks for cancellation and sets
		          // currentPlaylist.
		          AudioService.onPlaylistLoaded(playlist);
		        }
		      }
		      catch (FileNotFoundException e)
		      {
		        // FileNotFoundException is caught first because it is also an IOException, so a
		        // missing file reports NOT_FOUND rather than ERROR_LOADING.
		        setStatus(PlaylistStatus.NOT_FOUND);
		      }
		      catch (IOException e)
		      {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		      }
		    }
		    return playlist;
		  }

		 /**
		  * Reads the status last persisted by setStatus in any instance, so it works without a
		  * running service. Returns UNKNOWN when nothing has been stored.
		  */
		 static PlaylistStatus getStatus(ContextWrapper context)
		  {
		    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		    SharedPreferences preferences = context.getSharedPreferences("com.evsalix.chansonalibieva.Audio545541.PlaylistManager", Context.MODE_PRIVATE);
		    if ((preferences != null) && (preferences.contains("STATUS")))
		      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		    return status;
		  }

		  static boolean isLoadingOrExpanding(ContextWrapper context)
		  {
		    PlaylistStatus status = getStatus(context);
		    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		  }

		  static boolean isExpanding(ContextWrapper context)
		  {
		    return getStatus(context) == PlaylistStatus.EXPANDING;
		  }

		  static boolean isSavingOrExpanding(ContextWrapper context)
		  {
		    PlaylistStatus status = getStatus(context);
		    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		  }

		  static Playlist getCurrentPlaylist()
		  {
		    return currentPlaylist;
		  }

		  /**
		   * Prefix of the action and broadcast names used here; the extra keys use a different
		   * prefix.
		   */
		  public static String getActionPrefix()
		  {
		    return "com.evsalix.chansonalibieva.Audio545541.PlaylistManager.";
		  }

		  static void setCurrentPlaylist(Playlist playlist)
		  {
		    currentPlaylist = playlist;
		  }

		/**
		 * Writes playlist to an app-private file named fileName, replacing any existing content,
		 * and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty name,
		 * or any IOException ends in ERROR_SAVING and an ERROR broadcast.
		 */
		private void savePlaylist(Playlist playlist, String fileName)
		{
		  if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		  {
		    setStatus(PlaylistStatus.SAVING);
		    playlistFile = new Playlist.Store(playlist);
		    if (playlistFile == null)
		      return;
		    try
		    {
		      // onDestroy marks a store CANCELLED only while it is READING or WRITING, and skips
		      // it while status is SAVING.
		      playlistFile.state = Playlist.Store.State.WRITING;
		      DataOutputStream output = null;
		      boolean written = false;
		      try
		      {
		        // If openFileOutput throws, output stays null and the finally block has nothing to
		        // close.
		        output = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
		        playlistFile.write(output);
		        playlistFile.state = Playlist.Store.State.DONE;
		        written = true;
		      }
		      catch (IOException e)
		      {
		        playlistFile.state = Playlist.Store.State.FAILED;
		        // Rethrown so the outer catch falls through to ERROR_SAVING after the finally
		        // block has closed the stream.
		        throw e;
		      }
		      finally
		      {
		        // after a successful write the stream is closed below
		        if (!written && output != null)
		        {
		          try
		          {
		            output.flush();
		          }
		          finally
		          {
		            output.close();
		          }
		        }
		      }
		      // A flush or close failure here is also caught below and reported as ERROR_SAVING,
		      // even though the store is already DONE.
		      output.flush();
		      output.close();
		      setStatus(PlaylistStatus.SAVED);
		      Intent intent = new Intent();
		      intent.setAction("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.broadcast.PLAYLIST_SAVED");
		      intent.addCategory(Intent.CATEGORY_DEFAULT);
		      intent.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME", fileName);
		      broadcastManager.sendBroadcast(intent);
		      return;
		    }
		    catch (IOException e)
		    {
		      e.printStackTrace();
		    }
		  }
		  setStatus(PlaylistStatus.ERROR_SAVING);
		  broadcastError(fileName, null);
		}

		/**
		 * Updates the in-memory field and persists the name with commit, which writes
		 * synchronously, so getStatus elsewhere sees the change once this returns.
		 */
		private void setStatus(PlaylistStatus status)
		  {
		    this.status = status;
		    SharedPreferences preferences = getSharedPreferences("com.evsalix.chansonalibieva.Audio545541.PlaylistManager", Context.MODE_PRIVATE);
		    if (preferences != null)
		    {
		      SharedPreferences.Editor editor = preferences.edit();
		      if (editor != null)
		      {
		        editor.putString("STATUS", status.name());
		        editor.commit();
		      }
		    }
		  }

		  /**
		   * Sends ERROR carrying the current status name. The file name and playlist id are added
		   * only when non-null, so receivers must allow either to be absent.
		   */
		  private void broadcastError(String fileName, String playlistId)
		  {
		    Intent intent = new Intent();
		    intent.setAction("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.broadcast.ERROR");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.STATUS", this.status.name());
		    if (fileName != null)
		      intent.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME", fileName);
		    if (playlistId != null)
		      intent.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		    this.broadcastManager.sendBroadcast(intent);
		  }

		@Override
		public void onCreate()
		  {
		    super.onCreate();
		    // Obtained here because onCreate runs before onStartCommand and onHandleIntent, the
		    // only paths that broadcast.
		    this.broadcastManager = LocalBroadcastManager.getInstance(this);
		  }

		@Override
		  public void onDestroy()
		  {
		    // Runs on the main thread while the worker may still be inside onHandleIntent. It
		    // marks a reading or writing store CANCELLED and cancels a pending or running
		    // expander, which the load and expand paths test through isCancelled.
		    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)
		        && ((this.playlistFile.state == Playlist.Store.State.READING) || (this.playlistFile.state == Playlist.Store.State.WRITING)))
		      this.playlistFile.state = Playlist.Store.State.CANCELLED;
		    if ((this.expander != null) && ((this.expander.state == Playlist.Expander.State.PENDING) || (this.expander.state == Playlist.Expander.State.RUNNING)))
		      this.expander.cancel();
		    super.onDestroy();
		  }

		@Override
		protected void onHandleIntent(Intent intent)
		  {
		    if (intent == null)
		      return;
		    String action = intent.getAction();
		    if ("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.action.LOAD".equals(action))
		    {
		      setStatus(PlaylistStatus.LOADING);
		      String fileName = intent.getStringExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME");
		      // the maximum age defaults to one day
		      long maxAge = intent.getLongExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		      // An empty or missing name fails at once with ERROR_LOADING, before any file is
		      // opened.
		      if ((fileName == null) || ("".equals(fileName)))
		      {
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(fileName, null);
		        return;
		      }
		      Playlist playlist = loadPlaylist(fileName, maxAge);
		      // Cancellation is checked after loading, so a playlist read before CANCEL arrived is
		      // dropped and reported as CANCELLED_LOADING instead of becoming current.
		      if ((!this.cancelRequested) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled()))
		          && ((this.expander == null) || (!this.expander.isCancelled())))
		      {
		        if (playlist != null)
		        {
		          Intent broadcast = new Intent();
		          broadcast.setAction("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.broadcast.PLAYLIST_LOADED");
		          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		          currentPlaylist = playlist;
		          broadcast.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME", fileName);
		          broadcast.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		          this.broadcastManager.sendBroadcast(broadcast);
		          return;
		        }
		        // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
		        // read failed without an exception; the STATUS extra tells receivers which.
		        Intent broadcast = new Intent();
		        broadcast.setAction("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.STATUS", this.status.name());
		        broadcast.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME", fileName);
		        this.broadcastManager.sendBroadcast(broadcast);
		        return;
		      }
		      setStatus(PlaylistStatus.CANCELLED_LOADING);
		      broadcastError(fileName, null);
		      return;
		    }
		    if ("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.action.EXPAND".equals(action))
		    {
		      setStatus(PlaylistStatus.EXPANDING);
		      // Expansion needs a playlist already made current by LOAD, an earlier EXPAND, or
		      // setCurrentPlaylist.
		      Playlist sourcePlaylist = currentPlaylist;
		      if (sourcePlaylist == null)
		      {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
		        return;
		      }
		      // Captured before expanding so that error broadcasts name the source playlist.
		      String playlistId = sourcePlaylist.id;
		      int filesResId = intent.getIntExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILES_RES_ID", 0);
		      int titlesResId = intent.getIntExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.TITLES_RES_ID", 0);
		      int descriptionsResId = intent.getIntExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		      int trackTypesResId = intent.getIntExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		      String fileName = intent.getStringExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME");
		      // Only an empty name disables saving here. A missing name with the flag set still
		      // reaches savePlaylist, which then reports ERROR_SAVING.
		      boolean saveAfterExpanding = (!"".equals(fileName))
		          && intent.getBooleanExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		      Playlist expandedPlaylist;
		      if (this.cancelRequested)
		      {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, sourcePlaylist.id);
		        return;
		      }
		      else
		      {
		        Resources resources = getResources();
		        if (resources != null)
		        {
		          this.expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
		          if (this.expander != null)
		          {
		            String[] files = resources.getStringArray(filesResId);
		            String[] titles = resources.getStringArray(titlesResId);
		            String[] descriptions = resources.getStringArray(descriptionsResId);
		            String[] trackTypes = resources.getStringArray(trackTypesResId);
		            // Metadata is copied from the source, while the track lists come from the four
		            // resource arrays, whose ids default to 0 when absent.
		            this.expander.title = sourcePlaylist.title;
		            this.expander.description = sourcePlaylist.description;
		            this.expander.subtitle = sourcePlaylist.subtitle;
		            this.expander.notes = sourcePlaylist.notes;
		            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
		          }
		          else
		            expandedPlaylist = null;
		        }
		        else
		          expandedPlaylist = null;
		      }
		      // Checked after expand returns, so a CANCEL during expansion discards the result
		      // even if build succeeded.
		      if ((this.expander != null) && (this.expander.isCancelled()))
		      {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, playlistId);
		        return;
		      }
		      if (expandedPlaylist != null)
		      {
		        setStatus(PlaylistStatus.EXPANDED);
		        AudioService.onPlaylistExpanded(expandedPlaylist);
		        Intent broadcast = new Intent();
		        broadcast.setAction("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        // The expanded playlist replaces the source as current, so a later SAVE writes the
		        // expanded form.
		        currentPlaylist = expandedPlaylist;
		        broadcast.putExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        this.broadcastManager.sendBroadcast(broadcast);
		        // Saving happens after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
		        // before PLAYLIST_SAVED or ERROR.
		        if (saveAfterExpanding)
		          savePlaylist(expandedPlaylist, fileName);
		      }
		      else
		      {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, playlistId);
		      }
		      return;
		    }
		    if ("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.action.SAVE".equals(action))
		    {
		      // savePlaylist reports ERROR_SAVING when there is no current playlist or no file
		      // name.
		      setStatus(PlaylistStatus.SAVING);
		      savePlaylist(currentPlaylist, intent.getStringExtra("com.evsalix.chansonalibieva.PlaylistManager.extra.FILENAME"));
		    }
		    // CANCEL is handled in onStartCommand
		  }

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		  {
		    // Handled here on the main thread because onHandleIntent runs queued intents in order
		    // and would only see CANCEL after the request it should stop. The intent is still
		    // passed to super, so it is queued and later ignored by onHandleIntent.
		    if ((intent != null) && ("com.evsalix.chansonalibieva.Audio545541.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		    {
		      this.cancelRequested = true;
		      if (this.playlistFile != null)
		        this.playlistFile.state = Playlist.Store.State.CANCELLED;
		      if (this.expander != null)
		        this.expander.cancel();
		      stopSelf();
		    }
		    return super.onStartCommand(intent, flags, startId);
		  }

		public Audio545541_PlaylistManager()
		  {
		    // The name is given to the IntentService worker thread.
		    super("Audio545541_PlaylistManager");
		  }

}

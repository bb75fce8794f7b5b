/*
 * Reads an audio file's artist, album and year on a background thread and hands them to a
 * TrackTagsListener on the main thread. The result is null both when the file cannot be read and
 * when it has none of the three tags, so the listener cannot tell these two cases apart.
 */
package com.evsalix.chansonalibieva;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year of an audio file off the main thread.
 */
final class TrackTagsTask extends AsyncTask<String, Void, TrackTags>
{
  private final TrackTagsListener listener;

  TrackTagsTask(TrackTagsListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(String... paths)
  {
    // Try-with-resources closes the retriever on every path, and the IOException catch covers a
    // failing close.
    try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
    {
      retriever.setDataSource(paths[0]);
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // A file that opens but carries none of the three tags is reported like an unreadable one.
      if (artist == null && album == null && year == null)
        return null;
      return new TrackTags(artist, album, year);
    }
    catch (IOException | RuntimeException e)
    {
      // A bad path or an unsupported file makes setDataSource throw; the listener then gets null
      // instead of an error.
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags)
  {
    this.listener.onTagsRead(tags);
  }
}

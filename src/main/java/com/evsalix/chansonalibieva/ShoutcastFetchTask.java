/*
 * Reads a Shoutcast stream's station details on a background thread and hands them to a Listener
 * on the main thread. doInBackground opens the URL and asks for interleaved metadata. It then
 * reads the icy- headers and, when icy-metaint is present, skips that many audio bytes to read the
 * first metadata block. Every failure goes through fail, which stores a message and a negative
 * code in fields that onPostExecute reads on the main thread.
 */
package com.evsalix.chansonalibieva;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a Shoutcast stream for its icy- headers and, where the stream interleaves metadata, for the
 * title in its first metadata block.
 */
final class ShoutcastFetchTask extends AsyncTask<String, Void, ShoutcastInfo>
{
  interface Listener
  {
    void onInfoReceived(ShoutcastInfo info);

    /**
     * The code tells the failures apart: -1 for an exception, -2 for an HTTP status of 400 or
     * above, -3 for a reply with none of the three icy- headers.
     */
    void onError(String message, int code);
  }

  private final Listener listener;
  /**
   * These two fields are set only by fail and read only by onPostExecute, so an errorCode of 0
   * means doInBackground returned without failing.
   */
  private String errorMessage;
  private int errorCode;

  ShoutcastFetchTask(Listener listener)
  {
    this.listener = listener;
  }

  private ShoutcastInfo fail(String message, int code)
  {
    this.errorMessage = message;
    this.errorCode = code;
    return null;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(urls[0]).openConnection();
      // Without this request header a Shoutcast server sends no icy-metaint and no metadata
      // blocks, so no title can be read.
      connection.setRequestProperty("Icy-MetaData", "1");
      int code = connection.getResponseCode();
      if (code >= 400)
        return fail("HTTP " + code + " " + connection.getResponseMessage(), -2);
      String name = connection.getHeaderField("icy-name");
      String genre = connection.getHeaderField("icy-genre");
      String bitrate = connection.getHeaderField("icy-br");
      // A reply with no station name, genre or bitrate is not taken as a Shoutcast stream, even
      // when its status is 200.
      if (name == null && genre == null && bitrate == null)
        return fail("No Shoutcast stream at " + urls[0], -3);
      String title = null;
      String metaint = connection.getHeaderField("icy-metaint");
      if (metaint != null)
      {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        // A metaint that is not a number throws NumberFormatException, which the RuntimeException
        // catch turns into code -1.
        in.readFully(new byte[Integer.parseInt(metaint.trim())]);
        // The length byte counts 16-byte units: with metaint "8", 8 audio bytes are skipped, a
        // length byte of 2 follows, and 32 bytes of metadata are read. A length byte of 0 gives an
        // empty block and no title.
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        String metadata = new String(block, StandardCharsets.UTF_8);
        int start = metadata.indexOf("StreamTitle='");
        int end = metadata.indexOf("';", start);
        // Both bounds are checked because a stream may send a block without StreamTitle or without
        // its closing quote; the title then stays null.
        if (start >= 0 && end >= 0)
          title = metadata.substring(start + "StreamTitle='".length(), end);
      }
      return new ShoutcastInfo(name, genre, bitrate, title);
    }
    catch (IOException | RuntimeException e)
    {
      return fail(e.toString(), -1);
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info)
  {
    if (this.errorCode != 0)
      this.listener.onError(this.errorMessage, this.errorCode);
    this.listener.onInfoReceived(info);
  }
}

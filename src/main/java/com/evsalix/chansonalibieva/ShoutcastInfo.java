/*
 * Holds what a Shoutcast stream reports about itself and turns it into display text.
 * ShoutcastFetchTask builds it from the icy- headers and the first metadata title, and any of the
 * four values may be null.
 */
package com.evsalix.chansonalibieva;

import android.content.Context;

/**
 * What a Shoutcast stream tells of itself: station name, genre, bitrate and what is playing.
 */
final class ShoutcastInfo
{
  final String name;
  final String genre;
  final String bitrate;
  final String title;

  ShoutcastInfo(String name, String genre, String bitrate, String title)
  {
    this.name = name;
    this.genre = genre;
    this.bitrate = bitrate;
    this.title = title;
  }

  /**
   * One labelled line for each value that is given.
   */
  String describe(Context context)
  {
    StringBuilder text = new StringBuilder();
    appendLine(context, text, R.string.shoutcast_station, this.name);
    appendLine(context, text, R.string.shoutcast_genre, this.genre);
    appendLine(context, text, R.string.shoutcast_bitrate, this.bitrate);
    appendLine(context, text, R.string.shoutcast_playing, this.title);
    // The trim drops the newline after the last line, and the result is an empty string when no
    // value is given.
    return text.toString().trim();
  }

  static void appendLine(Context context, StringBuilder text, int labelId, String value)
  {
    // Null and empty values are both skipped, so no label is printed without its value.
    if (value != null && value.length() > 0)
      text.append(context.getString(labelId, value)).append('\n');
  }
}

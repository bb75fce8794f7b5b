/*
 * An immutable track record; Playlist.Store writes any null field as an empty string.
 */
package com.evsalix.chansonalibieva;

/**
 * One track of a playlist. type is "file" for an audio file and "shoutcast" for a Shoutcast
 * stream.
 */
final class AudioItem
{
  final String url;
  final String title;
  final String description;
  final String type;

  AudioItem(String url, String title, String description, String type)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}

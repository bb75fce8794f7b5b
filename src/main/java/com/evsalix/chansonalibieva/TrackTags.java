/*
 * Holds the artist, album and year of one file; each may be null, but TrackTagsTask never builds
 * one with all three null.
 */
package com.evsalix.chansonalibieva;

/**
 * Artist, album and year read from an audio file's tags.
 */
final class TrackTags
{
  final String artist;
  final String album;
  final String year;

  TrackTags(String artist, String album, String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}

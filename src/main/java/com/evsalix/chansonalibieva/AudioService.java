/*
 * Keeps the latest playlist handed over on load or expansion in a volatile static, so every thread
 * reads the last one set.
 */
package com.evsalix.chansonalibieva;

/**
 * Playback is not part of this code: this only records the playlist handed over for playback.
 */
final class AudioService
{
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist playlist)
  {
    AudioService.playlist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist)
  {
    AudioService.playlist = playlist;
  }
}

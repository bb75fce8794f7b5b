package com.evsalix.chansonalibieva;

/**
 * Shows track info with only the item's own title and description; all tag fields stay blank.
 */
final class Audio545541$18
  implements Runnable
{
  final Audio545541 activity;
  final AudioItem item;

  Audio545541$18(Audio545541 paramAudio545541, AudioItem paramAudioItem)
  {
    this.activity = paramAudio545541;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before dialog 2 opens, as in the tag listener.
    this.activity.removeDialog(3);
    Audio545541.access$4900(this.activity);
    Audio545541.access$5200(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio545541.access$4700(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

package com.evsalix.chansonalibieva;

final class Audio545541$17
  implements TrackTagsListener
{
  final Audio545541 activity;
  final AudioItem item;

  Audio545541$17(Audio545541 paramAudio545541, AudioItem paramAudioItem)
  {
    this.activity = paramAudio545541;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTagsRead(TrackTags paramTrackTags)
  {
    this.activity.removeDialog(3);
    Audio545541.access$4900(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Without tags, artist, album and year are blanked so values from an earlier track don't
    // linger.
    if (paramTrackTags != null)
    {
      this.activity.trackInfoArtist = paramTrackTags.artist;
      this.activity.trackInfoAlbum = paramTrackTags.album;
      this.activity.trackInfoYear = paramTrackTags.year;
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
    Audio545541.access$4700(this.activity);
    // The flag is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    Audio545541.access$5200(this.activity);
    this.activity.showDialog(2);
  }
}

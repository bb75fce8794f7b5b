package com.evsalix.chansonalibieva;

final class Audio545541$16
  implements ShoutcastFetchTask.Listener
{
  final Audio545541 activity;
  final AudioItem item;

  Audio545541$16(Audio545541 paramAudio545541, AudioItem paramAudioItem)
  {
    this.activity = paramAudio545541;
    this.item = paramAudioItem;
  }

  /**
   * Passes Shoutcast info for one item back to the activity.
   */
  @Override
  public final void onInfoReceived(ShoutcastInfo paramShoutcastInfo)
  {
    Audio545541.access$3200(this.activity, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message; any other error is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.shoutcastError = paramString;
  }
}

package com.evsalix.chansonalibieva;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user.
 */
final class Audio545541$19
  implements Runnable
{
  final Audio545541 activity;

  Audio545541$19(Audio545541 paramAudio545541)
  {
    this.activity = paramAudio545541;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}

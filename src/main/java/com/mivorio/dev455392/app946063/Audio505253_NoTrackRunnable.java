/*
 * Runnable that ends a track info lookup for Audio505253 with an error message instead of an info
 * dialog.
 */
package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class Audio505253_NoTrackRunnable
  implements Runnable
{
  final Audio505253 activity;

  Audio505253_NoTrackRunnable(Audio505253 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Only closes the progress dialog and shows a long toast. The track info fields are left unchanged.
    activity.removeDialog(Audio505253.DIALOG_GET_TRACK_INFO);
    // LENGTH_LONG keeps the message up for the longer standard duration.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runnable that ends a track info lookup for Audio505255 with a long error toast; the activity's
 * track info fields are not touched.
 */
package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class Audio505255_NoTrackRunnable implements Runnable {
  final Audio505255 activity;
  
  Audio505255_NoTrackRunnable(Audio505255 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio505255.DIALOG_GETTING_TRACK_INFO);
    // Closes the progress dialog first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

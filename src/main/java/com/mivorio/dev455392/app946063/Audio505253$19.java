package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class Audio505253$19
  implements Runnable
{
  final Audio505253 this$0;

  Audio505253$19(Audio505253 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Only closes dialog 3 and shows a long toast. The track info fields are left unchanged.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

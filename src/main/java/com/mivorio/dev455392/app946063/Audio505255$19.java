package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class Audio505255$19 implements Runnable {
  final Audio505255 this$0;
  
  Audio505255$19(Audio505255 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Closes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

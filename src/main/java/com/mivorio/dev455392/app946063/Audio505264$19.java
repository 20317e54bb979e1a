package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class Audio505264$19 implements Runnable {

	final /* synthetic */ Audio505264 this$0;

	Audio505264$19(Audio505264 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
			this$0.removeDialog(3);
	        // Dialog 3 is removed first. The duration of 1 is Toast.LENGTH_LONG.
	        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

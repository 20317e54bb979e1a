package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio505270 outer;

	ShowTrackInfoErrorRunnable(Audio505270 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}

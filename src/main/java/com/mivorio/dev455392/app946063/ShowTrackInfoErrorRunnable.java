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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

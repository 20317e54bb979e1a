/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio505270 activity;

	ShowTrackInfoErrorRunnable(Audio505270 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

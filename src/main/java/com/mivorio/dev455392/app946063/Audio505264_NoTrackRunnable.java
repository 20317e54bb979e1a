/*
 * Closes the progress dialog and shows a long toast when no track info can be had.
 */
package com.mivorio.dev455392.app946063;

import android.widget.Toast;

final class Audio505264_NoTrackRunnable implements Runnable {

	final Audio505264 activity;

	Audio505264_NoTrackRunnable(Audio505264 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio505264.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

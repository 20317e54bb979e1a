/*
 * Dismisses the progress dialog and shows the track-info dialog for an AudioItem using only its
 * own title and description, with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev455392.app946063;

final class Audio505264_ShowTrackInfoRunnable implements Runnable {

	final Audio505264 activity;
	final AudioItem item;
	
	Audio505264_ShowTrackInfoRunnable(Audio505264 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio505264.DIALOG_GET_TRACK_INFO);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		// Same values as the null-metadata case in Audio505264_LocalLoadCallback. Here
		// prepareTrackInfoDialog runs before the fields are set.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The views are filled after all fields are set, so they show this item's values even
		// though the dialog was prepared earlier.
		activity.populateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio505264.DIALOG_TRACK_INFO);
	}
}

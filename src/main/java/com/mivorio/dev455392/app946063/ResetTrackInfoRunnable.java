/*
 * Fills the activity's track-info fields from the item's title and description alone, with artist,
 * album, year and Shoutcast set to empty strings. Dialog 3 is removed first, the views are
 * populated from the fields, and then dialog 2 is shown.
 */
package com.mivorio.dev455392.app946063;

final class ResetTrackInfoRunnable implements Runnable {
	final Audio505270 activity;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio505270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

/*
 * Receives locally read metadata for one AudioItem, copies it into the activity's track-info
 * fields alongside the item's own title and description, then swaps the progress dialog for the
 * track-info dialog. The activity must already have shown DIALOG_GET_TRACK_INFO, since this
 * removes it first.
 */
package com.mivorio.dev455392.app946063;

final class Audio505264_LocalLoadCallback implements MetadataListener {

	final Audio505264 activity;
	final AudioItem item;
	
	Audio505264_LocalLoadCallback(Audio505264 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(
			TrackDetails metadata) {
		// Even with null metadata the info fields get empty strings, never null.
		activity.removeDialog(Audio505264.DIALOG_GET_TRACK_INFO);
		// The reset runs before any field is assigned, so the assignments below are what the
		// dialog shows.
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// All info fields are set and populateTrackInfoViews runs before the dialog is shown, so the dialog
		// reads complete values.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank here, whatever the metadata holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio505264.DIALOG_TRACK_INFO);
	}
}

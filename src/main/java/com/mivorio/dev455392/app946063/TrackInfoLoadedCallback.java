/*
 * Handles loaded metadata for an item by removing dialog 3, resetting the activity's track-info
 * fields and taking the title and description from the item. Artist, album and year come from the
 * track, or are empty strings when the track is null. It then populates the views and shows dialog
 * 2.
 */
package com.mivorio.dev455392.app946063;

final class TrackInfoLoadedCallback implements MetadataListener {
	final Audio505270 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio505270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackDetails track) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}

package com.mivorio.dev455392.app946063;

final class TrackInfoLoadedCallback implements MetadataListener {
	final Audio505270 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio505270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails track) {
		outer.removeDialog(3);
		Audio505270.resetTrackInfoViews(outer);
		outer.trackInfoTitle = item.title;
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio505270.populateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio505270.refreshTrackInfoState(outer);
		outer.showDialog(2);
	}
}

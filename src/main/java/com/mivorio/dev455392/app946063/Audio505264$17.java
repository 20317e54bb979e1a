package com.mivorio.dev455392.app946063;

final class Audio505264$17 implements MetadataListener {

	final /* synthetic */ Audio505264 this$0;
	final AudioItem val$item;
	
	Audio505264$17(Audio505264 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(
			TrackDetails metadata) {
		// Even with null metadata the info fields get empty strings, never null.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = this.val$item.title;
		// All info fields are set and populateTrackInfoViews runs before showDialog(2), so the dialog
		// reads complete values.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.populateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}

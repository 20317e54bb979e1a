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
		this$0.onDownloadError();
		this$0.infoTitle = this.val$item.title;
		// All info fields are set and updateLocalMetadata runs before showDialog(2), so the dialog
		// reads complete values.
		if (metadata != null) {
			this$0.infoArtist = metadata.artist;
			this$0.infoAlbum = metadata.album;
			this$0.infoGenre = metadata.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = this.val$item.description;
		this$0.updateLocalMetadata();
		this$0.trackInfoLoaded = true;
		this$0.updateDownloadStatus();
		this$0.showDialog(2);
	}
}

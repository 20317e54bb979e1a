package com.mivorio.dev455392.app946063;

final class Audio505264$18 implements Runnable {

	final /* synthetic */ Audio505264 this$0;
	final AudioItem val$item;
	
	Audio505264$18(Audio505264 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.onDownloadError();
		this$0.updateDownloadStatus();
		// Same values as the null-metadata case in Audio505264$17. Here updateDownloadStatus runs
		// before the fields are set.
		this$0.infoTitle = this.val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = this.val$item.description;
		this$0.updateLocalMetadata();
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}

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
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		// Same values as the null-metadata case in Audio505264$17. Here prepareTrackInfoDialog runs
		// before the fields are set.
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.populateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

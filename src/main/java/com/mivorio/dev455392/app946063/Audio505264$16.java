package com.mivorio.dev455392.app946063;

final class Audio505264$16 implements RemoteInfoTask.LoadCallback {

	final /* synthetic */ Audio505264 this$0;
	final AudioItem val$item;
	
	Audio505264$16(Audio505264 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message; any other code is ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}

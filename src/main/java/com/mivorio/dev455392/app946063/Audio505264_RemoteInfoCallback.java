package com.mivorio.dev455392.app946063;

final class Audio505264_RemoteInfoCallback implements RemoteInfoTask.LoadCallback {

	final Audio505264 activity;
	final AudioItem val$item;
	
	Audio505264_RemoteInfoCallback(Audio505264 activity, AudioItem item) {
		this.activity = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo metadata) {
		activity.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only a bad status page or an I/O error records the URL; any other code is ignored.
		if (i == RemoteInfoTask.ERROR_BAD_HTML || i == RemoteInfoTask.ERROR_IO) {
			activity.lastBadHtml = s;
		}
	}
}

package com.mivorio.dev455392.app946063;

final class TrackInfoListener implements RemoteInfoTask.LoadCallback {
	final Audio505270 activity;
	final AudioItem item;

	TrackInfoListener(Audio505270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only ERROR_BAD_HTML and ERROR_IO keep the stream URL in lastBadStreamUrl. Other errors are dropped.
		if (errorCode == RemoteInfoTask.ERROR_BAD_HTML || errorCode == RemoteInfoTask.ERROR_IO) {
			activity.lastBadStreamUrl = streamUrl;
		}
	}
}

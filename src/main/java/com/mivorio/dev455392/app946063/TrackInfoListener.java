package com.mivorio.dev455392.app946063;

final class TrackInfoListener implements RemoteInfoTask.LoadCallback {
	final Audio505270 outer;
	final AudioItem item;

	TrackInfoListener(Audio505270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String errorText, int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml. Other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = errorText;
		}
	}
}

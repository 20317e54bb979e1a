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
		// Only ERROR_BAD_HTML and ERROR_IO keep the error text in lastBadHtml. Other errors are dropped.
		if (errorCode == RemoteInfoTask.ERROR_BAD_HTML || errorCode == RemoteInfoTask.ERROR_IO) {
			outer.lastBadHtml = errorText;
		}
	}
}

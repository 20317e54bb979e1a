/*
 * Passes RemoteInfoTask results for one AudioItem to the activity: a loaded TrackInfo goes with
 * the item to showTrackInfo, while a failure can only record the stream URL.
 */
package com.mivorio.dev455392.app946063;

final class Audio505264_RemoteInfoCallback implements RemoteInfoTask.LoadCallback {

	final Audio505264 activity;
	final AudioItem item;
	
	Audio505264_RemoteInfoCallback(Audio505264 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only a bad status page or an I/O error records the URL; any other code is ignored.
		if (errorCode == RemoteInfoTask.ERROR_BAD_HTML || errorCode == RemoteInfoTask.ERROR_IO) {
			// Each qualifying error overwrites the stored URL, so it holds only the latest failing
			// stream.
			activity.lastBadStreamUrl = streamUrl;
		}
	}
}

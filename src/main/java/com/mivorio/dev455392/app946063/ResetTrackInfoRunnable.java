package com.mivorio.dev455392.app946063;

final class ResetTrackInfoRunnable implements Runnable {
	final Audio505270 outer;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio505270 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.populateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

package com.mivorio.dev455392.app946063;

final class Audio505253$18
  implements Runnable
{
  final Audio505253 this$0;
  final AudioItem item;

  Audio505253$18(Audio505253 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Used when there is no metadata: only the title and description are shown, and the other fields are
    // blanked so nothing from the previous track stays.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.populateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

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
    // Used when there is no metadata: only the title and URL are shown, and the other fields are
    // blanked so nothing from the previous track stays.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoUrl = item.url;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

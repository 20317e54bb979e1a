package com.mivorio.dev455392.app946063;

final class Audio505255$18 implements Runnable {
  final Audio505255 this$0;
  final AudioItem val$theItem;
  
  Audio505255$18(Audio505255 audio, AudioItem item)
  {
    this$0 = audio;
    val$theItem = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are set, whereas the metadata listener calls it
    // after populateTrackInfoViews.
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$theItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$theItem.description;
    this$0.populateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

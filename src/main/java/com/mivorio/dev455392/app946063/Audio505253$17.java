package com.mivorio.dev455392.app946063;

final class Audio505253$17
  implements MetadataListener
{
  final Audio505253 this$0;
  final AudioItem item;

  Audio505253$17(Audio505253 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackDetails details)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = item.title;
    // Null details blank out artist, album and year, so values from the previous track never
    // carry over.
    if (details != null)
    {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    // The fields are filled before the views are updated and the dialog is shown, so the dialog
    // shows this item.
    this$0.populateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}

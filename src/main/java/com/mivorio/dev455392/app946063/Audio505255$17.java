package com.mivorio.dev455392.app946063;

final class Audio505255$17 implements MetadataListener {
  final Audio505255 this$0;
  final AudioItem val$theItem;
  
  Audio505255$17(Audio505255 audio, AudioItem item)
  {
    this$0 = audio;
    val$theItem = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackDetails trackDetails)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$theItem.title;
    // Null details leave artist, album and year as empty strings. All fields are filled before
    // showDialog so the dialog opens with this item's values.
    if (trackDetails != null)
    {
      this$0.trackInfoArtist = trackDetails.artist;
      this$0.trackInfoAlbum = trackDetails.album;
      this$0.trackInfoYear = trackDetails.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$theItem.description;
    this$0.populateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}

/*
 * Listener for Audio505255 that receives the tags read from a local file or asset and shows them
 * in the track info dialog. It removes the progress dialog, clears the activity's fields, sets
 * title and description from the item and the other tags from the result, then opens the info
 * dialog.
 */
package com.mivorio.dev455392.app946063;

final class Audio505255_LocalLoadCallback implements MetadataListener {
  final Audio505255 activity;
  final AudioItem item;
  
  Audio505255_LocalLoadCallback(Audio505255 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackDetails trackDetails)
  {
    // removeDialog discards the progress dialog, so it is created anew on its next use.
    activity.removeDialog(Audio505255.DIALOG_GETTING_TRACK_INFO);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // Null details leave artist, album and year as empty strings. All fields are filled before
    // showDialog so the dialog opens with this item's values.
    if (trackDetails != null)
    {
      activity.trackInfoArtist = trackDetails.artist;
      activity.trackInfoAlbum = trackDetails.album;
      activity.trackInfoYear = trackDetails.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(Audio505255.DIALOG_TRACK_INFO);
  }
}

/*
 * Listener that turns the tags read from a local file or asset into the track info dialog of
 * Audio505253. It closes the progress dialog, clears the activity's fields, sets them from the
 * item and the tags, then refreshes the views and opens the info dialog.
 */
package com.mivorio.dev455392.app946063;

final class Audio505253_LocalLoadCallback
  implements MetadataListener
{
  final Audio505253 activity;
  final AudioItem item;

  Audio505253_LocalLoadCallback(Audio505253 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackDetails details)
  {
    // removeDialog discards the managed progress dialog, so it is created anew the next time it is
    // requested.
    activity.removeDialog(Audio505253.DIALOG_GET_TRACK_INFO);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // Null details blank out artist, album and year, so values from the previous track never
    // carry over.
    if (details != null)
    {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are filled before the views are updated and the dialog is shown, so the dialog
    // shows this item.
    activity.populateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(Audio505253.DIALOG_TRACK_INFO);
  }
}

/*
 * Runnable that shows the track info dialog of Audio505255 with the item's title and description
 * only, the tag and stream fields blank, for when nothing else could be read.
 */
package com.mivorio.dev455392.app946063;

final class Audio505255_ShowTrackInfoRunnable implements Runnable {
  final Audio505255 activity;
  final AudioItem item;
  
  Audio505255_ShowTrackInfoRunnable(Audio505255 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio505255.DIALOG_GETTING_TRACK_INFO);
    activity.resetTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are set, whereas the metadata listener calls it
    // after populateTrackInfoViews.
    activity.prepareTrackInfoDialog();
    // Both values come from the item, so they appear even when no lookup succeeded.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio505255.DIALOG_TRACK_INFO);
  }
}

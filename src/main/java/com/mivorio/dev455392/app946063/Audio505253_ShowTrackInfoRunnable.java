/*
 * Runnable that opens the track info dialog of Audio505253 with only the item's own title and
 * description, for when no tags or stream figures could be read.
 */
package com.mivorio.dev455392.app946063;

final class Audio505253_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio505253 activity;
  final AudioItem item;

  Audio505253_ShowTrackInfoRunnable(Audio505253 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Used when there is no metadata: only the title and description are shown, and the other fields are
    // blanked so nothing from the previous track stays.
    activity.removeDialog(Audio505253.DIALOG_GET_TRACK_INFO);
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    // Title and description come from the playlist item itself, so they appear even when no lookup
    // succeeded.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio505253.DIALOG_TRACK_INFO);
  }
}

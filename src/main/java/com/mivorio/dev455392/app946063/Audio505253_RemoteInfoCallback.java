package com.mivorio.dev455392.app946063;

final class Audio505253_RemoteInfoCallback
  implements RemoteInfoTask.LoadCallback
{
  final Audio505253 activity;
  final AudioItem item;

  Audio505253_RemoteInfoCallback(Audio505253 activity, AudioItem audioItem)
  {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only these two codes store the HTML on the activity. Other errors leave lastBadHtml
    // unchanged.
    if ((code == RemoteInfoTask.ERROR_BAD_HTML) || (code == RemoteInfoTask.ERROR_IO))
      activity.lastBadHtml = html;
  }
}

package com.mivorio.dev455392.app946063;

final class Audio505253$16
  implements RemoteInfoTask.LoadCallback
{
  final Audio505253 this$0;
  final AudioItem item;

  Audio505253$16(Audio505253 activity, AudioItem audioItem)
  {
    this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this$0.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only these two codes store the HTML on the activity. Other errors leave lastBadHtml
    // unchanged.
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = html;
  }
}

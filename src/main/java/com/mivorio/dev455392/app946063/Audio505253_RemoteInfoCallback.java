/*
 * Receives the result of a stream status lookup for one item of Audio505253. A result goes to
 * showTrackInfo together with that item; failures are filtered by their code before the stream URL
 * is recorded on the activity.
 */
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
  public final void onError(String streamUrl, int errorCode)
  {
    // Only these two codes store the stream URL on the activity. Other errors leave
    // lastBadStreamUrl unchanged.
    if ((errorCode == RemoteInfoTask.ERROR_BAD_HTML) || (errorCode == RemoteInfoTask.ERROR_IO))
      activity.lastBadStreamUrl = streamUrl;
  }
}

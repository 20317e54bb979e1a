/*
 * Callback for a stream status lookup started by Audio505255 for one item. Results go to the
 * activity's showTrackInfo together with that item; failures are filtered by their code before the
 * stream URL is recorded.
 */
package com.mivorio.dev455392.app946063;

final class Audio505255_RemoteInfoCallback implements RemoteInfoTask.LoadCallback {
  final Audio505255 activity;
  final AudioItem item;
  
  Audio505255_RemoteInfoCallback(Audio505255 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String streamUrl, int errorCode)
  {
    // Only ERROR_BAD_HTML and ERROR_IO store the stream URL in lastBadStreamUrl. Other error codes are ignored.
    if ((errorCode == RemoteInfoTask.ERROR_BAD_HTML) || (errorCode == RemoteInfoTask.ERROR_IO)) {
      activity.lastBadStreamUrl = streamUrl;
    }
  }
}

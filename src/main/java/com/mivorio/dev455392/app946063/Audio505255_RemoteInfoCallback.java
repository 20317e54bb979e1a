package com.mivorio.dev455392.app946063;

final class Audio505255_RemoteInfoCallback implements RemoteInfoTask.LoadCallback {
  final Audio505255 activity;
  final AudioItem val$theItem;
  
  Audio505255_RemoteInfoCallback(Audio505255 activity, AudioItem item)
  {
    this.activity = activity;
    val$theItem = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.showTrackInfo(val$theItem, trackInfo);
  }
  
  @Override
  public final void onError(String s, int n)
  {
    // Only ERROR_BAD_HTML and ERROR_IO store the text in lastBadHtml. Other error codes are ignored.
    if ((n == RemoteInfoTask.ERROR_BAD_HTML) || (n == RemoteInfoTask.ERROR_IO)) {
      activity.lastBadHtml = s;
    }
  }
}

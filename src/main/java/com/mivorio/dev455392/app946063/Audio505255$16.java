package com.mivorio.dev455392.app946063;

final class Audio505255$16 implements RemoteInfoTask.LoadCallback {
  final Audio505255 this$0;
  final AudioItem val$theItem;
  
  Audio505255$16(Audio505255 audio, AudioItem item)
  {
    this$0 = audio;
    val$theItem = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this$0.showTrackInfo(val$theItem, trackInfo);
  }
  
  @Override
  public final void onError(String s, int n)
  {
    // Only codes -3 and -1 store the text in lastBadHtml. Other error codes are ignored.
    if ((n == -3) || (n == -1)) {
      this$0.lastBadHtml = s;
    }
  }
}

package com.renvovik.jassbajwa;

/**
 * This callback shows track info once the playlist data has loaded.
 */
final class Audio308089$16 implements PlaylistDataLoader.PlaylistCallback {
  final Audio308089 this$0;
  
  final AudioItem val$item;
  
  Audio308089$16(Audio308089 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(IcyMetadata playlistData) {
    this.this$0.showTrackInfo(this.val$item, playlistData);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // only error codes -1 and -3 keep the returned text
    switch (errorCode) {
      default:
        return;
      case -1:
      case -3:
        break;
    } 
    this.this$0.lastBadHtml = html;
  }
}

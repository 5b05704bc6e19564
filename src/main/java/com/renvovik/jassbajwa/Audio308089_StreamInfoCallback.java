/*
 * Binds one AudioItem to its Audio308089 owner, so loaded metadata is shown for that item and an
 * error can leave its HTML on the owner.
 */
package com.renvovik.jassbajwa;

final class Audio308089_StreamInfoCallback implements PlaylistDataLoader.PlaylistCallback {
  final Audio308089 outer;
  
  final AudioItem item;
  
  Audio308089_StreamInfoCallback(Audio308089 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(IcyMetadata playlistData) {
    this.outer.showTrackInfo(this.item, playlistData);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // only error codes -1 and -3 keep the returned text
    switch (errorCode) {
      // Other codes return without touching lastBadHtml.
      default:
        return;
      case -1:
      case -3:
        break;
    } 
    this.outer.lastBadHtml = html;
  }
}

package com.renvovik.jassbajwa;

/**
 * This listener fills the track info fields from the loaded info or with blanks, then shows dialog
 * 2.
 */
final class Audio308089$17 implements TrackInfoListener {
  final Audio308089 this$0;
  
  final AudioItem val$item;
  
  Audio308089$17(Audio308089 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    // The request has ended, so a configuration change does not start it again.
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackInfoItem = null;
    // The progress dialog and any old track info dialog are removed before the new view is built.
    this.this$0.removeDialog(3);
    this.this$0.removeTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.buildTrackInfoView();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}

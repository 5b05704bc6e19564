package com.renvovik.jassbajwa;

/**
 * This listener fills the track info fields from the loaded info or with blanks, then shows dialog
 * 2.
 */
final class Audio308089_TrackInfoListener implements TrackInfoListener {
  final Audio308089 outer;
  
  final AudioItem item;
  
  Audio308089_TrackInfoListener(Audio308089 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    // The request has ended, so a configuration change does not start it again.
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    // The progress dialog and any old track info dialog are removed before the new view is built.
    this.outer.removeDialog(3);
    this.outer.removeTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.buildTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}

package com.renvovik.jassbajwa;

/**
 * This is the fallback path that shows the item title and description with empty artist, album and
 * year fields.
 */
final class Audio308089_TrackInfoFallback implements Runnable {
  final Audio308089 outer;
  
  final AudioItem item;
  
  Audio308089_TrackInfoFallback(Audio308089 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.removeTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.buildTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}

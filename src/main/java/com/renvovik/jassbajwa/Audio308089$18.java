package com.renvovik.jassbajwa;

/**
 * This is the fallback path that shows the item title and description with empty artist, album and
 * year fields.
 */
final class Audio308089$18 implements Runnable {
  final Audio308089 this$0;
  
  final AudioItem val$item;
  
  Audio308089$18(Audio308089 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.removeTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.buildTrackInfoView();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}

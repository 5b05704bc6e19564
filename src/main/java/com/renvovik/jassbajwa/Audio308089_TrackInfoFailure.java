package com.renvovik.jassbajwa;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a long toast when track info cannot be loaded.
 */
final class Audio308089_TrackInfoFailure implements Runnable {
  final Audio308089 outer;
  
  Audio308089_TrackInfoFailure(Audio308089 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

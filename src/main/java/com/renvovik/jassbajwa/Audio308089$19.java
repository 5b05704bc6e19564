package com.renvovik.jassbajwa;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a long toast when track info cannot be loaded.
 */
final class Audio308089$19 implements Runnable {
  final Audio308089 this$0;
  
  Audio308089$19(Audio308089 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

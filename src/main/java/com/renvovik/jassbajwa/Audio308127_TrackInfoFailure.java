/*
 * Runs on failure of a track info request: it removes the activity's progress dialog and shows a
 * long toast saying the track info could not be got.
 */
package com.renvovik.jassbajwa;

import android.widget.Toast;

final class Audio308127_TrackInfoFailure implements Runnable 
{
	final Audio308127 outer;
	
	Audio308127_TrackInfoFailure(final Audio308127 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() 
	{
		outer.removeDialog(Audio308127.PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.renvovik.jassbajwa;

import android.widget.Toast;

final class Audio308120$19 implements Runnable 
{
	final Audio308120 outer;
	
	Audio308120$19(final Audio308120 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() 
	{
		// Closes dialog 3 first so the failure toast does not appear behind it.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

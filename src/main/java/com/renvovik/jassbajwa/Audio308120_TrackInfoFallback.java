/*
 * Shows the track info dialog using only the item's own title and description, blanking artist,
 * album, year and shoutcast. It removes the progress dialog and any old info dialog first.
 */
package com.renvovik.jassbajwa;

final class Audio308120_TrackInfoFallback implements Runnable 
{
	final Audio308120 outer;
	final AudioItem item;
	
	Audio308120_TrackInfoFallback(final Audio308120 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		outer.removeDialog(Audio308120.PROGRESS_DIALOG);
		outer.removeTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description;
		// Called after every field is set, so the view is built from these values.
		outer.buildTrackInfoView();
        outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio308120.TRACK_INFO_DIALOG);
	}
}

package com.renvovik.jassbajwa;

/**
 * Listener for one item's request; title and description always come from that item, and only
 * artist, album and year come from the reply.
 */
final class Audio308127_TrackInfoListener implements TrackInfoListener 
{
	final Audio308127 outer;
	final AudioItem item;
	
	Audio308127_TrackInfoListener(final Audio308127 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo)
	{
		// The request has ended, so a configuration change does not start it again.
		outer.infoTask = null;
		outer.pendingItem = null;
		// Dialog 3 is closed before dialog 2 opens, so the two dialogs never show together.
		outer.removeDialog(Audio308127.PROGRESS_DIALOG);
		outer.removeTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else 
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// Blanked on every call, so a shoutcast value left from an earlier dialog never shows
		// beside this item.
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description;
    	
		// Runs after every field is set, so the dialog is built and filled from the new values.
		outer.buildTrackInfoView();
        outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio308127.TRACK_INFO_DIALOG);
	}
}

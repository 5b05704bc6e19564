/*
 * Bridges a stream metadata request to one activity and item: loaded metadata goes to
 * showTrackInfo, and an error with result -3 or -1 stores its html in lastBadHtml, while any other
 * result code is ignored.
 */
package com.renvovik.jassbajwa;

final class Audio308120_StreamInfoCallback implements PlaylistDataLoader.PlaylistCallback 
{
	final Audio308120 outer;
	final AudioItem item;
	
	Audio308120_StreamInfoCallback(final Audio308120 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final IcyMetadata playlistData)
	{
		outer.showTrackInfo(item, playlistData);
	}

	@Override
	public final void onError(final String html, final int result)
	{
		switch (result)
		{
			case -3:
			case -1:
				outer.lastBadHtml = html;
		}
	}
}

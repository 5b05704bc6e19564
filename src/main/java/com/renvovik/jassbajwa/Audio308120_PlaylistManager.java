/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. The current playlist lives in a static field: a load
 * stores what it read, an expand reads it and replaces it with the expanded copy, and a save
 * writes it out, so expand and save need a playlist already stored there. Every status change is
 * also written to SharedPreferences, so other components can poll it through getStatus and the
 * is... helpers. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service.
 */
package com.renvovik.jassbajwa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308120_PlaylistManager
						extends IntentService 
{
	/**
	 * Null, so each comparison against it is a null check.
	 */
	private static final Playlist NO_PLAYLIST = null;

	/**
	 * Static, so it outlives a single service instance and is what callers read through
	 * getCurrentPlaylist. It holds the last playlist loaded or expanded.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request and never cleared in this instance, so later load or expand
	 * requests handled by the same instance also report as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; broadcastError sends this value, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio308120_PlaylistManager()
	{
		super("Audio308120_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns the playlist only when it is fresh, otherwise null with the reason left in status. A
	 * cancelled loader that has not failed changes nothing and leaves status at LOADING, and the
	 * caller reports the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist fileData = null;
		fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader != null)
    	{
        	try
        	{
        		final long now = System.currentTimeMillis();
        		fileLoader.open(this, filename);
        		if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) 
        		{
        			final long lastModified = fileLoader.timestamp;
        			final long age = now - lastModified;
        			// A maxAgeMillis of zero or less turns the age check off. With the default of
        			// 86,400,000 ms and a file written two days ago, age is 172,800,000, which is
        			// too old, so the result is STALE and nothing is read. A timestamp in the
        			// future gives a negative age and is also STALE.
        			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
        			{
        				setStatus(PlaylistStatus.STALE);
        			}
        			else 
        			{
        				fileData = fileLoader.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        		}
        		else if (fileLoader.hasFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	catch (final FileNotFoundException e) 
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
    		}
        	catch (final IOException e) 
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
		return fileData;
	}

	/**
	 * Reads the value setStatus persists under the same preferences name and key, and returns
	 * UNKNOWN when nothing is stored yet. Any ContextWrapper, such as an activity, can poll it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences = context.getSharedPreferences("com.renvovik.jassbajwa.Audio308120.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(final Playlist fileData)
	{
		loadedPlaylist = fileData;
	}

	/**
	 * On success, status goes SAVING then SAVED, and PLAYLIST_SAVED is broadcast with the
	 * filename. A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
    	if ((playlist == null) || (filename == null) || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else 
    	{
    		// Set before the write starts, so onDestroy sees SAVING and leaves this loader
    		// running.
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any loader kept from an earlier load in this instance.
    		fileLoader = new Playlist.PlaylistLoader(playlist);
    		if (fileLoader != null)
    		{
    			try
    			{
    				fileLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				final Intent response = new Intent();
    				response.setAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				response.addCategory(Intent.CATEGORY_DEFAULT);
    				response.putExtra(Audio308120_PlaylistManager.EXTRA_FILENAME, filename);
    				sendBroadcast(response);
    			}
    			catch (final IOException e)
    			{
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
    	}
	}
	
	/**
	 * The commit is synchronous, so getStatus in another component sees the new status as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// Updated before persisting, so a broadcast sent right after carries the same status.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.renvovik.jassbajwa.Audio308120.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) 
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR action with the current status. The filename and playlist id extras are
	 * added only when non-null, so receivers must handle them being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent response = new Intent();
		response.setAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(Audio308120_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			response.putExtra(Audio308120_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			response.putExtra(Audio308120_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(response);
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A write in progress is left to finish; a load or an expansion in progress is cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isRunning() || fileLoader.isStarted()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Cancelled whatever the status, but only when it is running or started.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isStarted())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so these
	 * requests never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is checked, so pollers see LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the request carries no max age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) 
				{
					// This local shadows the static field; the shared playlist changes only
					// through setCurrentPlaylist below, after the cancel check.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel request or a cancelled loader or expander is reported as a cancelled
					// load, even when a playlist was read.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (loadedPlaylist != NO_PLAYLIST)
						{
							if (loadedPlaylist != NO_PLAYLIST)
							{
								final Intent response = new Intent();
								response.setAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_LOADED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist.
								Audio308120_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								response.putExtra(Audio308120_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(response);
							}
						}
						else
						{
							// A null result is reported with the status loadPlaylist left, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
							final Intent response = new Intent();
							response.setAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(Audio308120_PlaylistManager.EXTRA_STATUS,  status.name());
							response.putExtra(Audio308120_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(response);
						}
					}	
				}
				else 
				{
					// Reached when the filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is currently shared; with none, the request ends in
				// ERROR_EXPANDING with no playlist id.
				final Playlist loadedPlaylist = Audio308120_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = NO_PLAYLIST;
				String playlistId = null;
				if (loadedPlaylist != NO_PLAYLIST)
				{
					playlistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled)
					{
						if (loadedPlaylist != NO_PLAYLIST)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander gets the id and creator, and the header fields are
								// copied from the loaded playlist so the expanded one keeps them.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.creator);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.lastModified = loadedPlaylist.lastModified;
									expander.author = loadedPlaylist.author;
									expander.title = loadedPlaylist.title;
									expander.description = loadedPlaylist.description;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else 
					{
						// A cancel that arrived before expansion started ends the request here,
						// without building.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					// An expander cancelled while it expanded is reported as a cancelled expansion,
					// whatever it built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Stays null when getResources returned null, which reports
						// ERROR_EXPANDING.
						if (expandedPlaylist != NO_PLAYLIST)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != NO_PLAYLIST)
							{
								final Intent response = new Intent();
								response.setAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, as with a load, so receivers can
								// fetch the expanded playlist.
								Audio308120_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								response.putExtra(Audio308120_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(response);
							}
							// Runs after the EXPANDED broadcast on the same worker thread, so
							// status moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if none is stored, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio308120_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Service calls this on the main thread as each intent arrives, before IntentService queues
	 * it, so a cancel takes effect while the worker is still busy. The cancel intent is still
	 * passed on and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
	    	if (fileLoader != null)
	    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (expander != null)
	    	{
	    		expander.cancel();
	    	}
			// Stopping the service runs onDestroy, which cancels any loader or expander still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static final String ACTION_LOAD = "com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.CANCEL";
	
	/**
	 * These extra keys are used both in request intents and in the broadcasts sent back.
	 */
	static final String EXTRA_FILENAME = "com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.renvovik.jassbajwa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renvovik.jassbajwa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvovik.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvovik.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.renvovik.jassbajwa.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renvovik.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.renvovik.jassbajwa.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renvovik.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS";
}

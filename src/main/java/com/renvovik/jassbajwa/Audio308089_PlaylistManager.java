/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. Each step records a status in a volatile field
 * and also in private shared preferences, so the static helpers can read it from any
 * ContextWrapper without a service instance. Loading fills the static current playlist from a file
 * if the file is not older than a maximum age. Expanding builds a fuller copy of that playlist
 * from four string-array resources and can then save it. A cancel intent is seen in onStartCommand
 * on the main thread, while queued work may still be running, and marks the active loader or
 * expander cancelled.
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

public class Audio308089_PlaylistManager extends IntentService {
  /**
   * This static field is shared with callers and is replaced by setCurrentPlaylist and on a
   * successful load or expand.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Latest status of this instance; broadcasts read its name from here, so setStatus must run
   * before each broadcast that reports it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, so it is volatile;
   * once set it stays true for this service instance.
   */
  private volatile boolean cancelled;
  
  /**
   * Loader of the latest load or save, kept in a field so onStartCommand and onDestroy can cancel
   * it from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  /**
   * Expander of the latest expand, kept for cancellation in the same way as the loader.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Audio308089_PlaylistManager() {
    super("Audio308089_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status, so the answer reflects the last status written by any instance,
   * even one that has stopped; EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      boolean saveAfterExpanding = false;
      String action = intent.getAction();
      if ("com.renvovik.jassbajwa.Audio308089.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME");
        // A missing max-age extra falls back to one day.
        long maxAge = intent.getLongExtra("com.renvovik.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (fileName != null && !"".equals(fileName)) {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation is only checked once the load returns, through the service flag or either
          // worker's own state, and any of them turns the result into CANCELLED_LOADING even if a
          // playlist was read.
          if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          } 
          // On success the status stays FRESH, as set by loadPlaylist.
          if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.renvovik.jassbajwa.Audio308089.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = loadedPlaylist;
              broadcast.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(broadcast);
            } 
          } else {
            // The status extra holds what loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell why nothing loaded.
            Intent broadcast = new Intent();
            broadcast.setAction("com.renvovik.jassbajwa.Audio308089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(broadcast);
          } 
        } else {
          // A null or empty file name is reported as ERROR_LOADING without opening anything.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } 
      } else if ("com.renvovik.jassbajwa.Audio308089.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a local snapshot, so a setCurrentPlaylist call during expansion does not change
        // the playlist being expanded.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          Playlist expandedPlaylist;
          String playlistId = playlist.id;
          // Four parallel string-array resources, read together below; each id defaults to 0 when
          // its extra is absent.
          int filesResId = intent.getIntExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.renvovik.jassbajwa.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.renvovik.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.renvovik.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME");
          // Saving needs the flag; a null file name passes this test, and savePlaylist then
          // reports ERROR_SAVING.
          if (!"".equals(fileName) && intent.getBooleanExtra("com.renvovik.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            saveAfterExpanding = true; 
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            expandedPlaylist = null;
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The new expander copies the id, name, description, category, author and artwork
                // of the current playlist, and expand fills in the tracks from the arrays. It is
                // stored in the field before the work starts so a cancel can reach it.
                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (this.playlistExpander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander expander = this.playlistExpander;
                  expander.description = playlist.description;
                  expander.category = playlist.category;
                  expander.author = playlist.author;
                  expander.artwork = playlist.artwork;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                } 
              } 
            } 
          } 
          // A cancel during expansion is found through the expander's own flag, since the service
          // flag was only checked before the work began.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          // The EXPANDED broadcast goes out before any save, so receivers get the new playlist
          // even if the save then fails; the save moves the status on to SAVING and then SAVED or
          // ERROR_SAVING.
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.renvovik.jassbajwa.Audio308089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcast);
            } 
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName); 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } 
      } else if ("com.renvovik.jassbajwa.Audio308089.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Always writes the static current playlist; a null playlist or missing name ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME"));
      } else {
        "com.renvovik.jassbajwa.Audio308089.PlaylistManager.action.CANCEL".equals(action);
      } 
    } 
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * commit writes synchronously, so the stored status is in place before the broadcast that
   * usually follows.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.renvovik.jassbajwa.Audio308089.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, which lets a cancel reach work
    // already running on the worker thread. The loader is stopped by setting its state directly,
    // the expander through cancel().
    if (intent != null && "com.renvovik.jassbajwa.Audio308089.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.playlistExpander != null)
        this.playlistExpander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // Null playlist, null name and empty name all end here with ERROR_SAVING and an error
    // broadcast.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null)
      return; 
    try {
      // Success returns early with SAVED; an IOException prints its trace and falls through to the
      // error steps below.
      this.playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.renvovik.jassbajwa.Audio308089.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", fileName);
      sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
      try {
        // The time is taken before opening, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING); 
        // A cancelled loader returns null without a new status, leaving LOADING in place for the
        // cancel check in the caller.
        if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
          return null; 
        long age = now - this.playlistLoader.timestamp;
        // Age outside 0 to maxAge counts as stale, and a maxAge of zero or less turns the check
        // off. For example, with one day (86,400,000 ms), a timestamp 90,000,000 ms old gives
        // STALE, and a timestamp in the future gives a negative age, also STALE.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } 
      } catch (FileNotFoundException e) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        playlist = null;
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  /**
   * The status name is always included; the file name and playlist id are added only when they are
   * non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.renvovik.jassbajwa.Audio308089.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    sendBroadcast(intent);
  }
  
  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING; otherwise a loader that is started or
    // running is marked cancelled.
    if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isStarted() || this.playlistLoader.isRunning()))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()))
      this.playlistExpander.cancel(); 
    super.onDestroy();
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renvovik.jassbajwa.Audio308089.PlaylistManager", Context.MODE_PRIVATE);
    return (sharedPreferences != null && sharedPreferences.contains("STATUS")) ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }
}

package com.renvovik.jassbajwa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Act as collaborator for Playlist-related operations.
 */
public class Audio308127_PlaylistManager extends IntentService {

    /** The current Playlist; may be <code>null</code>. */
    private static Playlist currentPlaylist = null;

    //
    // Instance variables.
    //

    /** Loads and saves Playlist files. */
    private volatile Playlist.PlaylistLoader loader = null;

    /** Expands a compressed Playlist. */
    private volatile Playlist.PlaylistExpander expander = null;

    /** The latest PlaylistStatus. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether the CANCEL action was received. */
    private volatile boolean cancelled = false;

    //
    // Constructor.
    //

    /** Default constructor. */
    public Audio308127_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio308127_PlaylistManager");
    }

    //
    // *Package-private* Class Methods.
    //

    /** Returns the current Playlist.  May be <code>null</code>.
     * @return the current Playlist; may be <code>null</code>
     */
    static Playlist getCurrentPlaylist() {
        return (Audio308127_PlaylistManager.currentPlaylist);
    }

    /** Sets the current Playlist.
     * @param playlist the Playlist to set; may be <code>null</code>
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio308127_PlaylistManager.currentPlaylist = playlist;
    }

    /** Determines whether a Playlist is expanding, as stored in the PlaylistManager's preferences.
     * @param context the current Context; cannot be <code>null</code>
     * @return the boolean status
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Returns what {@link PlaylistStatus} is stored in the PlaylistManager's preferences.
     * @param context the current Context; cannot be <code>null</code>
     * @return the current PlaylistStatus as stored.  <code>null</code> is never returned;
     * {@link PlaylistStatus#UNKNOWN} will be used in its place.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.renvovik.jassbajwa.Audio308127.PlaylistManager", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant. A missing key yields UNKNOWN.
        return ((prefs != null) && prefs.contains("STATUS")
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN);
    }

    /** Determines whether a Playlist is loading or expanding, as stored in the
     * PlaylistManager's preferences.
     * @param context the current Context; cannot be <code>null</code>
     * @return the boolean status
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Determines whether a Playlist is saving or expanding, as stored in the PlaylistManager's
     * preferences.
     * @param context the current Context; cannot be <code>null</code>
     * @return the boolean status
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //
    // Overridden lifecycle methods.
    //

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // While saving, the loader is left uncancelled so a write in progress is not cut short.
        // The expander below is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                    && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Performs the correct Playlist-related operation based on the Intent input.
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renvovik.jassbajwa.Audio308127.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.renvovik.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals overrides the loaded result, even when a
                    // Playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means STALE, NOT_FOUND or ERROR_LOADING. That status is sent
                        // in the NOT_LOADED broadcast so receivers can tell these cases apart.
                        if (loadedPlaylist != null) {
                            final Intent response = new Intent();
                            response.setAction(
                                "com.renvovik.jassbajwa.Audio308127.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current Playlist is replaced only after a successful,
                            // uncancelled load.
                            Audio308127_PlaylistManager.currentPlaylist = loadedPlaylist;
                            response.putExtra(
                                "com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(response);
                        } else {
                            final Intent response = new Intent();
                            response.setAction(
                                "com.renvovik.jassbajwa.Audio308127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.STATUS",
                                    status.name());
                            response.putExtra(
                                "com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(response);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renvovik.jassbajwa.Audio308127.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist toExpand = Audio308127_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (toExpand != null) {
                    // The id is captured before expanding, so the cancel and error broadcasts
                    // below name the Playlist that was requested.
                    playlistId = toExpand.id;
                    // The resource ids default to 0 when absent. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResID = intent.getIntExtra(
                            "com.renvovik.jassbajwa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra(
                            "com.renvovik.jassbajwa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra(
                            "com.renvovik.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.renvovik.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save after expanding. A null filename does
                    // not; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename) ? false
                            : intent.getBooleanExtra(
                            "com.renvovik.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                final String[] filenamesArray =
                                        res.getStringArray(filesResID);
                                final String[] titlesArray =
                                        res.getStringArray(titlesResID);
                                final String[] descriptionsArray =
                                        res.getStringArray(descriptionsResID);
                                final String[] trackTypesArray =
                                        res.getStringArray(trackTypesResID);
                                // Reads the volatile field once, so every call below goes to the
                                // same expander.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // These metadata fields are copied from the compressed Playlist so
                                // the expanded one keeps them.
                                currentExpander.lastModified = toExpand.lastModified;
                                currentExpander.version = toExpand.version;
                                currentExpander.author = toExpand.author;
                                currentExpander.source = toExpand.source;
                                expandedPlaylist = currentExpander.expand(filenamesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // This is checked after expand() returns, so a cancel that arrives
                    // mid-expansion wins over a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent response = new Intent();
                            response.setAction(
                                "com.renvovik.jassbajwa.Audio308127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded Playlist replaces the compressed one as the shared
                            // current Playlist before the broadcast goes out.
                            Audio308127_PlaylistManager.currentPlaylist = expandedPlaylist;
                            response.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(response);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers may see
                        // EXPANDED before SAVING is stored.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current Playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renvovik.jassbajwa.Audio308127.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist toSave = Audio308127_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        "com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME");
                // This uses whatever Playlist is current at the time the intent is handled. A null
                // Playlist or filename ends in ERROR_SAVING.
                savePlaylist(toSave, filename);
            } else if ("com.renvovik.jassbajwa.Audio308127.PlaylistManager.action.CANCEL".equals(action)) {
                ; // Do nothing. onStartCommand() will handle it.
            }
        }
    }

    /** Cancels load if PlaylistManager was started with the CANCEL action.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches an
        // onHandleIntent call already running on the worker thread. The fields it touches are
        // volatile so that thread sees the change. The CANCEL intent is still passed to super and
        // queued; onHandleIntent then ignores it.
        if ((intent != null)
                && "com.renvovik.jassbajwa.Audio308127.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service is stopped right away, so onDestroy also runs its cancellation checks.
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    //
    // *Private* Instance Methods.
    //

  /** Loads the Playlist from the given file and records the resulting status.
   * @param filename the string filename from which to load the Playlist; cannot be
   * <code>null</code>
   * @param maxAgeMillis the maximum age of the Playlist file in milliseconds; not checked
   * when not positive
   * @return the resulting Playlist
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
      Playlist result = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
          try {
              // The time is taken before loading, so time spent reading the file does not count
              // toward its age.
              final long nowMillis = System.currentTimeMillis();
              loader.open(this, filename);
              // If the load was cancelled, no status is set here and null is returned;
              // onHandleIntent then reports CANCELLED_LOADING.
              if (!loader.isCancelled() && !loader.hasFailed()) {
                  final long fileAgeMillis = (nowMillis - loader.timestamp);
                  // Age check. With the default maxAgeMillis of 86400000 (24 hours), a file
                  // modified 25 hours ago has an age of 90000000, which is too old: the status
                  // becomes STALE and null is returned. A negative age, meaning a modification
                  // time in the future, is also treated as stale. A maxAgeMillis of zero or less
                  // turns the check off.
                  if ((maxAgeMillis > 0L) && ((fileAgeMillis < 0L)
                          || (fileAgeMillis > maxAgeMillis))) {
                      setStatus(PlaylistStatus.STALE);
                  } else {
                      result = loader.readPlaylist(this);
                      setStatus(PlaylistStatus.FRESH);
                  }
              } else if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
              }
          } catch (FileNotFoundException fnfe) {
              setStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException ioe) {
              ioe.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }
      return (result);
   }

    /** Saves the Playlist to the given file and broadcasts the result.
     * @param playlist the Playlist to save
     * @param filename the String filename to which to save the Playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null Playlist, or a null or empty filename, falls through to the ERROR_SAVING
        // broadcast; the filename, possibly null, is passed along.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.renvovik.jassbajwa.Audio308127.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // The early return on success keeps the code from falling through to the error
                    // broadcast. An IOException does fall through to it.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Stores the latest PlaylistStatus in the PlaylistManager's preferences.
     * @param newStatus the new PlaylistStatus to store; cannot be <code>null</code>
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                "com.renvovik.jassbajwa.Audio308127.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a later getStatus call from another
                // component sees this status at once.
                editor.commit();
            }
        }
    }

    /** Prepares an error-reporting broadcast given the three inputs.
     * @param filename the String filename that was primarily responsible for the error; may be
     * <code>null</code>
     * @param playlistId the String playlist ID that was primarily responsible for the error; may
     * be <code>null</code>
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.renvovik.jassbajwa.Audio308127.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The stored status carries the reason for the error; the filename and id extras are left
        // out when null.
        intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

}

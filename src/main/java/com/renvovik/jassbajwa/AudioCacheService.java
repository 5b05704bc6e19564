/*
 * Runs as an Android service that holds an in-memory audio cache map and serves the AudioCache
 * interface by forwarding each call to that map. Downloads, saves and loads are handed to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services by start intents. Three receivers
 * registered in onCreate take their result broadcasts, update the map and send this service's own
 * AudioCache broadcasts. The savingFileName and loadingFileName fields let the service ignore
 * repeat requests and results for other files, and pendingLoadFileName lets requestCacheFile save
 * the current file before loading another. Every status change in the map is broadcast and then
 * passed to an optional listener, and onDestroy unregisters the receivers before saving the
 * current file.
 */
package com.renvovik.jassbajwa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Backing store for every AudioCache call. A finished load replaces it with the map from the
     * loader, and onDestroy sets it to null, which is why each forwarding method checks it first.
     */
    private AudioCache cache;
    /**
     * Name of the file being saved, or "" when no save is running. A save request with the same
     * name is skipped, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    private boolean saving;
    private boolean loading;
    private String loadingFileName;
    /**
     * File whose contents the map currently holds. It is set only when a load finishes, and ""
     * means nothing has been loaded yet, so requestCacheFile loads straight away.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends. It is cleared when that load starts or when the
     * requested file is already the current one.
     */
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();

    /**
     * Optional outside listener. It gets each status change after the change has been broadcast.
     */
    private StatusListener listener;

    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing map or the shared EMPTY map is swapped for a fresh one, so later setters write
        // into a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Forwards every status change, first as a STATUS_CHANGE broadcast and then to the
        // listener. The same forwarder is installed again after a load, because a load replaces
        // the map object.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.Status status) {
                broadcastStatus(filename, status);
                if (listener != null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        });

        // The null check registers each receiver only while none is registered. onDestroy
        // unregisters them and sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.renvovik.jassbajwa.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.renvovik.jassbajwa.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.renvovik.jassbajwa.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.renvovik.jassbajwa.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.renvovik.jassbajwa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renvovik.jassbajwa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renvovik.jassbajwa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save tracking starts empty, so the first save request is not mistaken for a
                // repeat.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) on, RECEIVER_NOT_EXPORTED limits the receivers to broadcasts
        // from this app. Older versions have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry an action, because equals is called on it with no null
        // check.
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.renvovik.jassbajwa.AudioCache.action.START")) {

        } else if (action.equals("com.renvovik.jassbajwa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
            // A missing or empty filename falls back to the default cache file name. Save and load
            // share this fallback.
            if (filename == null || filename.length() == 0) {
                filename = "com.renvovik.jassbajwa_cache.dat";
            }
            startSave(filename);

        } else if (action.equals("com.renvovik.jassbajwa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.renvovik.jassbajwa_cache.dat";
            }
            startLoad(filename);

        } else if (action.equals("com.renvovik.jassbajwa.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.renvovik.jassbajwa.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI");
            // Both flags default to false when the sender leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.renvovik.jassbajwa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", false);

            download(from_uri, overwrite, autoplay);

        } else if (action.equals("com.renvovik.jassbajwa.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI");
            deleteCached(from_uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Sends the map itself as a parcelable extra, so the map must be an AudioCacheMap or the cast
     * throws. Calling startSave("a.dat") twice before SAVED arrives starts the saver only once.
     * Before onCreate, savingFileName is null, and equals against null lets the save through.
     */
    private void startSave(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            serviceIntent.putExtra("com.renvovik.jassbajwa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            serviceIntent.putExtra("com.renvovik.jassbajwa.extra.FILENAME", filename);

            saving = true;
            savingFileName = filename;
            startService(serviceIntent);
        }
    }

    /**
     * Only the filename goes to the loader. The loaded map comes back later in the LOADED
     * broadcast. A second request for the file already loading is skipped.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.renvovik.jassbajwa.extra.FILENAME", filename);

            loading = true;
            loadingFileName = filename;
            startService(serviceIntent);
            // Starting the load meets the pending request for this file, so the pending entry is
            // cleared.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * fileName must not be null, because its length is read at once. For example, with "a.dat"
     * loaded, requestCacheFile("b.dat") stores "b.dat" as pending and saves "a.dat". When the
     * saver reports SAVED, CANCELLED or ERROR for "a.dat", the saver receiver loads "b.dat".
     */
    public final void requestCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentFileName == null || currentFileName.length() == 0) {
                startLoad(fileName);
            } else if (!fileName.equals(currentFileName)) {
                // the current cache is saved first; the requested file is loaded once saving ends
                pendingLoadFileName = fileName;
                startSave(currentFileName);
            } else {
                // Asking for the file that is already loaded drops any earlier pending switch.
                pendingLoadFileName = "";
            }
        }
    }

    public final void cancelDownload(String from_uri) {
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(from_uri);
            // A cancel request goes out only for an item whose status is DOWNLOADING. Items in any
            // other status are left alone.
            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                // Explicit intent carrying the CANCEL action for FileDownloader, built on the
                // application context.
                Intent serviceIntent = new Intent("com.renvovik.jassbajwa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", from_uri);

                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true if the file is already on disk, after marking it READY and sending
     * ALREADY_IN_CACHE, or if a download was queued. Returns false when the map is null, the URI
     * is empty, or there is no connection.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoPlay) {
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            // The shortcut needs overwrite to be false, the map to mark the URI as cached and the
            // file to exist on disk. A cached entry whose file is missing falls through to a new
            // download.
            if (!overwrite && cache.isCached(from_uri)) {

                String to_path = cache.getPath(from_uri);
                File f = new File(to_path);
                if (f.exists()) {
                    cache.setStatus(from_uri, CacheItem.Status.READY);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", from_uri);
                    localIntent.putExtra("com.renvovik.jassbajwa.extra.TO_PATH", to_path);
                    localIntent.putExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", autoPlay);

                    this.sendBroadcast(localIntent);

                    return true;
                }
            }

            if (NetworkState.isConnected()) {
                // The status is set to QUEUED before the downloader starts. The downloader's
                // DOWNLOADING broadcast later moves it to DOWNLOADING through the downloader
                // receiver.
                cache.setStatus(from_uri, CacheItem.Status.QUEUED);

                // Creates the cache directory and any missing parent directories so the downloader
                // has somewhere to write. mkdirs simply returns false if they already exist.
                File cacheDir = new File(cache.getCacheDirectory());
                cacheDir.mkdirs();

                // Each download generates a new path and stores it on the entry before the intent
                // is built, so the intent reads the path back from the map.
                String to_path = cache.generatePath(from_uri);
                cache.setPath(from_uri, to_path);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", from_uri);
                serviceIntent.putExtra("com.renvovik.jassbajwa.extra.TO_PATH", cache.getPath(from_uri));
                serviceIntent.putExtra("com.renvovik.jassbajwa.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", autoPlay);
                // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                // decides whether the cache shortcut above is tried.
                serviceIntent.putExtra("com.renvovik.jassbajwa.extra.OVERWRITE", false);

                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");

                serviceIntent.putStringArrayListExtra("com.renvovik.jassbajwa.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                this.startService(serviceIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there is nothing to delete. Otherwise it returns true at once, even
     * though the deletion finishes later and may fail. A failure is reported through an ERROR
     * broadcast carrying a message.
     */
    public final boolean deleteCached(final String from_uri) {
        if (cache == null || from_uri == null || from_uri.length() <= 0) {
            return false;
        }

        if (!cache.isCached(from_uri)) {
            return false;
        }

        String path = cache.getPath(from_uri);
        // A cached entry with no path is left as it is and still counts as handled.
        if(path == null || path.length() <= 0) {
            return true;
        }

        final String file_path = path;

        File f = new File(file_path);
        // If the file is already gone, the entry is marked not downloaded and READY, and no
        // DELETED broadcast is sent.
        if (!f.exists()) {
            cache.setDownloaded(from_uri, false);
            cache.setStatus(from_uri, CacheItem.Status.READY);
        } else {
            // The callback runs when FileDeleteTask finishes. It goes through this service's
            // null-checked setters, so it still works if the map was cleared in the meantime.
            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult (boolean result) {
                    if (result) {
                        setDownloaded(from_uri, false);
                        setStatus(from_uri, CacheItem.Status.READY);

                        broadcastDeleted(from_uri, file_path);
                    } else {
                        // Builds the error text from a string resource that takes the file path as
                        // its argument.
                        String message = getString(R.string.unable_to_delete_file, file_path);
                        broadcastErrorMessage(from_uri, message);
                    }
                }
            });
            deleter.execute(file_path);
        }
        return true;
    }

    /**
     * Generic error for failures that have no message. It carries an empty FILE extra and no
     * ERROR_MESSAGE extra, which is how it differs from broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.FILE", "");
        this.sendBroadcast(localIntent);
    }

    final void broadcastStatus(String filename, CacheItem.Status status) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can turn it back with
        // CacheItem.Status.valueOf.
        localIntent.putExtra("com.renvovik.jassbajwa.extra.STATUS", status.name());
        localIntent.putExtra("com.renvovik.jassbajwa.extra.FILE", filename);
        this.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();

        // Used for both save and load cancellations, which are told apart only by the file name.
        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.FILENAME", fileName);
        this.sendBroadcast(localIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.FILENAME", fileName);
        this.sendBroadcast(localIntent);
    }

    void broadcastErrorMessage(String fileName, String message) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.FILE", fileName);
        this.sendBroadcast(localIntent);
    }

    void broadcastDeleted(String fromUri, String filePath) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.renvovik.jassbajwa.extra.TO_PATH", filePath);

        this.sendBroadcast(localIntent);
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean contains(String filename) {
        // Like the other forwarding methods, this returns a neutral value (false, NONE, "", or an
        // empty item) or does nothing while the map is null, as it is after onDestroy.
        return cache != null && cache.contains(filename);
    }

    @Override
    public final boolean isCached(String filename) {
        return cache != null && cache.isCached(filename);
    }

    @Override
    public final CacheItem.Status getStatus(String filename) {
        return cache != null ? cache.getStatus(filename) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String filename) {
        return cache != null ? cache.getPath(filename) : "";
    }

    @Override
    public final String getTempPath(String filename) {
        return cache != null ? cache.getTempPath(filename) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory(): "";
    }

    @Override
    public final String generatePath(String filename) {
        return cache != null ? cache.generatePath(filename): "";
    }

    @Override
    public final CacheItem getItem(String filename) {
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final void setProgress(String filename, int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public final void setItemProgress(String filename, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemProgress(filename, progress, status);
        }
    }

    @Override
    public final void setStatus(String filename, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    @Override
    public final void setPath(String filename, String path) {
        if (cache != null)
            cache.setPath(filename, path);
    }

    @Override
    public final void setDownloaded(String filename, boolean state) {
        if (cache != null)
            cache.setDownloaded(filename, state);
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. URIs the current
     * map does not contain are ignored, for example a download still running when a load replaced
     * the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String from_uri;
            String to_path;
            String message;

            // This branch is a separate if, apart from the chain below. That works because an
            // action equals at most one of the strings.
            if ("com.renvovik.jassbajwa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        to_path = intent.getStringExtra("com.renvovik.jassbajwa.extra.TO_PATH");
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", from_uri);
                        localIntent.putExtra("com.renvovik.jassbajwa.extra.TO_PATH", to_path);

                        sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.renvovik.jassbajwa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                from_uri = intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {

                        to_path = intent.getStringExtra("com.renvovik.jassbajwa.extra.TO_PATH");

                        // The downloaded flag and the DOWNLOADED status are both set before the
                        // broadcast, and the downloader's autoplay flag is passed on unchanged.
                        cache.setDownloaded(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", false);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.DOWNLOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", from_uri);
                        localIntent.putExtra("com.renvovik.jassbajwa.extra.TO_PATH", to_path);
                        localIntent.putExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", autoPlay);

                        sendBroadcast(localIntent);
                    }
                }
            } else if ("com.renvovik.jassbajwa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from_uri = intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        // A cancelled download only gets the CANCELLED status. The one broadcast
                        // is the STATUS_CHANGE sent through the map's listener.
                        cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    }
                }

            } else if ("com.renvovik.jassbajwa.FileDownloader.broadcast.ERROR".equals(action)) {
                from_uri = intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.Status.ERROR);

                        message = intent.getStringExtra("com.renvovik.jassbajwa.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when it is not empty. Otherwise
                        // the generic error is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(from_uri, message);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each save outcome for the file being saved (SAVED, CANCELLED or ERROR) ends save tracking
     * and then starts any pending load. A file switch from requestCacheFile therefore goes ahead
     * even when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.renvovik.jassbajwa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.renvovik.jassbajwa.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.renvovik.jassbajwa.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(localIntent);

                    // Tracking is cleared before the pending load starts, so a later save of the
                    // same name is not blocked.
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.renvovik.jassbajwa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.renvovik.jassbajwa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Broadcasts for any file other than loadingFileName are
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if ("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    // A finished load makes this file current and replaces the whole map with the
                    // one in the broadcast. The old map, and any state held only in it, is
                    // dropped.
                    currentFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.jassbajwa.extra.AUDIO_CACHE");

                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // The new map needs the same forwarding listener as the one installed in
                    // onCreate, or its status changes would no longer be broadcast.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String filename, CacheItem.Status status) {
                            broadcastStatus(filename, status);
                            if (listener != null) {
                                listener.onStatusChanged(filename, status);
                            }
                        }
                    });

                    // LOADED is sent only after the new map and its listener are in place, so
                    // receivers that query the service see the loaded data.
                    broadcastLoaded(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");

                // A cancelled or failed load leaves the map and currentFileName unchanged, and
                // clears only the load tracking.
                if (filename != null && filename.equals(loadingFileName)) {

                    broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.renvovik.jassbajwa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renvovik.jassbajwa.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcasts reach the service after this
     * point. This includes the result of the save started below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Save tracking is reset here, so the final save below is not skipped as a repeat of a
            // save already running.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Runs while the map is still set, because startSave does nothing once the map is null.
        // Nothing is saved when no file has been loaded.
        startSave(currentFileName);

        if (cache != null) {
            // Detaches the forwarding listener from the map before the service drops its reference
            // to it.
            cache.setListener(null);
        }

        cache = null;
    }
}

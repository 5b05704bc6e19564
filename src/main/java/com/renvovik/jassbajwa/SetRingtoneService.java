/*
 * Each request runs on the IntentService worker thread. The type picks the public folder and the
 * MediaStore flags, open supplies the bytes, and the bytes are copied into a new MediaStore audio
 * entry, which is then made the default for that type. A binding to AudioCacheService is made in
 * onCreate and released in onDestroy; the connection publishes the service through a volatile
 * field and a latch that open waits on.
 */
package com.renvovik.jassbajwa;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: copies the asset,
 * the file AudioCacheService downloaded, or the remote file into the matching public folder through
 * MediaStore and sets it, then broadcasts {@code RINGTONE_SET} or {@code ERROR}.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions are this prefix plus a suffix, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.renvovik.jassbajwa.SetRingtoneService.";

    /**
     * Released by the first onServiceConnected and never reset, so later requests do not wait
     * again.
     */
    private final CountDownLatch bound = new CountDownLatch(1);
    /**
     * Written on the main thread by the connection callbacks and read on the worker thread, hence
     * volatile.
     */
    private volatile AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder<?>)binder).serviceRef.get();
            bound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type means ringtone, and any type other than notification or alarm goes to the
        // ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Stays "ERROR" unless every step below completes; it becomes the suffix of the broadcast
        // action.
        String result = "ERROR";
        // Null until the insert succeeds, so the catch deletes only an entry that exists.
        Uri uri = null;
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension after the last dot, lower-cased: "Track.MP3" gives "mp3"; with no dot,
            // lastIndexOf is -1, so the whole name is looked up.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            // From Android 10 MediaStore places the file itself; before, the file is written at a path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The entry exists before any bytes are written, so a failed copy leaves something for
            // the catch to delete.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // Called only after the copy finishes, so the default is not set to a partly written
            // entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (Exception e) {
            // I/O, a refused permission or a URL without a file name; a half-written entry is removed.
            e.printStackTrace();
            if (uri != null)
                getContentResolver().delete(uri, null, null);
        }
        // Delivered only within this app's package.
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    /** Opens the track: an asset under the playlist folder, its cached file, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException, InterruptedException {
        // For example, folder "jazz" and url "a.mp3" give the asset "jazz/a.mp3"; a null or empty
        // folder leaves the url alone.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        // The binding made in onCreate is delivered on the main thread; this worker waits for it.
        bound.await(5, TimeUnit.SECONDS);
        // Read once, so a disconnect between the checks below cannot swap in null; if the wait
        // timed out it is still null and the remote file is used.
        AudioCacheService cache = cacheService;
        // The cached copy is used only when the cache lists the url and the file still exists on
        // disk.
        if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists())
            return new FileInputStream(cache.getPath(item.url));
        // Connecting and each read give up after 15 seconds without progress.
        URLConnection connection = new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }
}

/*
 * Opens screens through an AppHost, long-presses a row by filling a ContextMenuBuilder from the
 * row view, and picks an entry by group and item id. Each test then drives the screen's permission
 * dialogs and waits for SetRingtoneService's broadcast. Before each test, a FakeMediaStore
 * registered under the "media" authority records the rows the service inserts and keeps their
 * bytes in cache files. This lets tests compare copied bytes and folders and read the chosen
 * default through RingtoneManager. Share tests read the ACTION_SEND intent the activity started.
 */
package com.renvovik.jassbajwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A row's context menu sets its track as ringtone, notification or alarm sound (through the screen's
 * permission flow and SetRingtoneService) and shares it; the toolbar's share item shares what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix of the service's broadcast actions, e.g. SET + "RINGTONE_SET" or SET + "ERROR".
     */
    private static final String SET = "com.renvovik.jassbajwa.SetRingtoneService.";
    /**
     * These are the group ids of the row menu's entries. The tests also expect them as the request
     * code of the storage permission request, e.g. NOTIFICATION.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    private final AppHost host = new AppHost().withServices();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore, as far as the service and RingtoneManager use it: rows, MIME types, files. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static and cleared before each test. Insert returns id = list size after the add, so the
         * first row gets id 1 and `row()` reads index id - 1.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        static File file(Uri uri) {
            // The row with id n keeps its bytes in cacheDir/media<n>, which `openFile` opens in
            // the mode the caller asks for.
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        static ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Queries get no cursor, and updates and deletes change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void device() {
        FakeMediaStore.rows.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Storage is mounted unless a test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static AudioItem track(Activity activity, int row) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row: the context menu the screen builds for it. */
    private static ContextMenu menu(Activity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Picks the menu entry of this group; false when the menu does not offer it. */
    private static boolean pick(Activity activity, int row, int group) {
        ContextMenu menu = menu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The screen's entries are matched by group and by an item id equal to the row index.
            if (item.getGroupId() == group && item.getItemId() == row)
                return activity.onContextItemSelected(item);
        }
        return false;
    }

    /** Answers the dialog showing this message with the given button. */
    private static void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is checked before the button is clicked. Idling the main looper
        // then runs the work the click posted.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail; MODE_ALLOWED passes it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Waits for the service's broadcast and returns the default of that type (null when none was set). */
    private Uri result(final String action, int type) throws Exception {
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The log is never cleared here, so any earlier broadcast with this action also
                // ends the wait.
                for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                    if (action.equals(sent.getAction()))
                        return true;
                return false;
            }
        });
        // Reads whatever default the service stored for that type. It stays null if nothing was
        // set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private static void assertCopied(Uri uri, byte[] track, String folder) throws IOException {
        // The provider file must hold exactly the source bytes, and the inserted row must name the
        // target folder.
        assertArrayEquals(track, Files.readAllBytes(FakeMediaStore.file(uri).toPath()));
        assertEquals(folder, FakeMediaStore.row(uri).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    private static String shared(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void notificationSoundFromAssetAfterBothPermissions() throws Exception {
        allowWriteSettings(false);
        // With the rationale flag set, the screen explains the storage permission in a dialog
        // before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity activity = host.open("Audio308089");
        assertTrue(pick(activity, 0, NOTIFICATION));

        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // A positive answer opens the system's write-settings screen for this package with request
        // code 50.
        assertEquals(50, settings.requestCode);
        // The op is allowed before the result arrives, so the screen sees the grant when it checks
        // again.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        assertEquals(NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with the same request code the screen used, NOTIFICATION.
        activity.onRequestPermissionsResult(NOTIFICATION, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });

        Uri uri = result(SET + "RINGTONE_SET", RingtoneManager.TYPE_NOTIFICATION);
        // Row 0 of Audio308089 plays this asset, and a notification sound lands in
        // "Notifications".
        assertCopied(uri, app.getAssets().open("Audio308089/playlist_791287_679314_308089/intro_308089.wav").readAllBytes(), "Notifications");
    }

    @Test
    public void ringtoneFromRemoteFileOrError() throws Exception {
        final byte[] tone = "ID3 a short tone".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
                // A 404 is sent with length -1, meaning no body; a 200 carries exactly the tone's
                // bytes.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
                if (found)
                    exchange.getResponseBody().write(tone);
                exchange.close();
            }
        });
        server.start();
        try {
            // With storage already granted, no permission dialog appears.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = host.open("Audio308127");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            track(activity, 1).url = base + "/gone.mp3";
            assertTrue(pick(activity, 1, RINGTONE));
            // The 404 ends the job with an ERROR broadcast and no default ringtone is set.
            assertNull(result(SET + "ERROR", RingtoneManager.TYPE_RINGTONE));

            track(activity, 1).url = base + "/tone.mp3";
            assertTrue(pick(activity, 1, RINGTONE));
            assertCopied(result(SET + "RINGTONE_SET", RingtoneManager.TYPE_RINGTONE), tone, "Ringtones");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void alarmSoundFromCachedFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = host.open("Audio308120");
        // Settling lets the screen finish before the row's URL is read.
        host.settle();
        // The remote track's host is not reachable here: only its cached copy can be used.
        String url = track(activity, 1).url;
        File cached = new File(app.getCacheDir(), "golden.mp3");
        Files.write(cached.toPath(), "cached melody".getBytes("UTF-8"));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache now reports this URL as downloaded at the written file, so the service copies
        // from that file.
        cache.setPath(url, cached.getPath());
        cache.setDownloaded(url, true);

        assertTrue(pick(activity, 1, ALARM));
        assertCopied(result(SET + "RINGTONE_SET", RingtoneManager.TYPE_ALARM), "cached melody".getBytes("UTF-8"), "Alarms");
    }

    @Test
    public void refusedWithToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = host.open("Audio308127");
        assertTrue(pick(activity, 2, ALARM));
        // Row 2 of Audio308127 is a live stream, which is refused with a toast.
        assertEquals("A live stream cannot be set as your alarm sound.", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without phone calls the menu offers no ringtone entry. An entry added by hand with the
        // same group and id still reaches the handler, which answers with a toast.
        assertFalse(pick(activity, 0, RINGTONE));
        activity.onContextItemSelected(menu(activity, 0).add(RINGTONE, 0, 0, "ringtone"));
        assertEquals("A ringtone can only be set on a device that makes phone calls.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(pick(activity, 0, NOTIFICATION));
        assertEquals("Unable to set your notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        // Settling lets any started job run, showing that none inserted a row.
        host.settle();
        assertTrue(FakeMediaStore.rows.isEmpty());
    }

    @Test
    public void permissionsDenied() throws Exception {
        allowWriteSettings(false);
        Activity activity = host.open("Audio308120");
        assertTrue(pick(activity, 0, NOTIFICATION));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // A negative answer starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Back from the settings screen without the grant: the storage step is not reached.
        assertTrue(pick(activity, 0, NOTIFICATION));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Returning cancelled while the op is still denied never reaches the storage request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(true);
        // With the op allowed and no rationale flag set, the screen goes straight to the storage
        // request.
        assertTrue(pick(activity, 0, NOTIFICATION));
        assertEquals(NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(NOTIFICATION, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_DENIED });
        // A denied storage permission leaves no inserted row and no default notification sound.
        host.settle();
        assertTrue(FakeMediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareFromToolbar() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports a 5000 ms duration, so the tapped track can play.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        Activity activity = host.open("Audio308089");
        // Nothing plays and nothing is selected: the theme's text colour is named instead.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to " + ThemeColors.getColorName(activity, ThemeColors.getDefaultTextColor(activity)), shared(activity));

        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(1).performClick();
        host.settle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // While a track plays, the shared text is its title followed by its URL.
        assertEquals("Listening to Summer Nights https://media.example.com/audio/308089/summer_nights.mp3", shared(activity));
    }

    @Test
    public void shareFromRowMenu() throws Exception {
        Activity activity = host.open("Audio308127");
        AudioItem remote = track(activity, 1);
        remote.artist = "Ann";
        remote.album = "Dawn";
        remote.year = "1999";
        assertTrue(pick(activity, 1, SHARE));
        // Artist, album and year are joined by ", " in parentheses after the title, then the URL
        // follows. Row 0's text carries only its title.
        assertEquals("Listening to Morning Show Replay (Ann, Dawn, 1999) " + remote.url, shared(activity));
        assertTrue(pick(activity, 0, SHARE));
        assertEquals("Listening to Station Jingle", shared(activity));
    }
}

/*
 * Tests the dialog that a row's "Track info" menu entry opens, on each of the three screens,
 * against a local HttpServer that answers each path with the body stored for it in pages, or with
 * 404. Each test opens a screen through host, points a row's item at that server, picks the menu
 * entry and waits for the progress dialog to give way before checking the dialog's text rows. The
 * server counts requests on arrival and answers after sending, and the hold latch can keep an
 * answer back so a test can act while a fetch is still open. FrameworkDialogs makes showDialog,
 * dismissDialog and removeDialog run the real Activity code, which the restore after recreate()
 * relies on. startServer must run before any url() call, and stopServer releases the latch before
 * stopping.
 */
package com.renvovik.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info dialog that a row's context menu opens ("Track info", group 6), on each screen, for
 * each kind of track. A network track is pointed at a server on the loopback address by setting the
 * url of the row's item, which the list's adapter shares with the screen's playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class TrackInfoTest {
    /**
     * Runs a screen's managed dialogs as the framework does: Robolectric's own stand-in prepares a
     * dialog only when it creates it, does not close it on removeDialog and does not save it.
     */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Framework {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        /**
         * Each override hands the call to the real Activity method on realActivity, replacing
         * ShadowActivity's own handling of managed dialogs.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Every test repeats its checks on each of these screens.
     */
    private static final String[] SCREENS = { "Audio308089", "Audio308127", "Audio308120" };
    /**
     * Row positions in each screen's list; the tests expect all three screens to put an asset, a
     * remote file and a live stream in this order.
     */
    private static final int ASSET = 0, REMOTE_FILE = 1, LIVE_STREAM = 2;

    /**
     * JUnit makes a new instance for each test method, so these fields start fresh in every test.
     */
    private final AppHost host = new AppHost().withServices();
    /**
     * Path to page body; handler threads read it while the test thread writes, hence the
     * concurrent map.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger answered = new AtomicInteger();
    /**
     * Volatile so handler threads see the latch a test swaps in; a count of 0 lets requests
     * through at once.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<Activity> controller;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                try {
                    // The boolean result is ignored, so a held request is still answered once the
                    // 10 seconds run out.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                String page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = (page == null ? "" : page).getBytes("UTF-8");
                // A length of -1 sends no body, so writing the empty array on a 404 adds nothing.
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                // Counted only after close, so a test waiting on answered knows the response has
                // gone out.
                answered.incrementAndGet();
            }
        });
        // A cached pool gives each exchange its own thread, so one held request does not stall the
        // next.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Releases a handler still parked on the latch, so its thread does not wait out the full
        // timeout.
        hold.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** Starts the screen and waits until its list shows. */
    private Activity open(String screen) throws Exception {
        // Kept so that recreate() can rebuild the same screen.
        controller = host.launch(screen);
        return host.listed(controller.get());
    }

    /** Recreates the screen, as a configuration change does, and waits until its list shows. */
    private Activity recreate() throws Exception {
        // Recreation yields a new Activity with its own list, so callers must read items again and
        // set any url again.
        controller.recreate();
        host.settle();
        return host.listed(controller.get());
    }

    private static AudioItem item(Activity activity, int row) {
        // Returns the adapter's item itself; setting its url changes what the screen fetches for
        // that row.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Picks "Track info" in the row's context menu. */
    private static void select(Activity activity, int row) {
        // The menu item's id carries the row index and group 6 picks "Track info".
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Picks "Track info" and waits until the progress dialog has gone: returns the info dialog, or null. */
    private Dialog trackInfo(Activity activity, int row) throws Exception {
        select(activity, row);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // Done when the latest dialog has closed, as after a failed fetch, or when it
                // holds title_text, meaning the info dialog has replaced the progress dialog.
                return !latest.isShowing() || latest.findViewById(R.id.title_text) != null;
            }
        });
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() ? latest : null;
    }

    /** Waits until the counter has gone past the value. */
    private void await(final AtomicInteger counter, final int value) throws Exception {
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Strictly greater, so waiting with the count taken beforehand ends once at least
                // one more event happens.
                return counter.get() > value;
            }
        });
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A file's dialog shows its title, description and the artist, album and year tags it has; the
     * rows it has nothing for (null) are hidden.
     */
    private static void assertFileInfo(AudioItem item, Dialog dialog, String artist, String album, String year) {
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // The trailing null makes every file dialog hide the station statistics row; tags and rows
        // are read in pairs by index.
        String[] tags = { artist, album, year, null };
        int[] rows = { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text };
        for (int i = 0; i < rows.length; i++) {
            // Visibility must match presence: a null album means album_text is not VISIBLE.
            assertEquals(tags[i] != null, shown(dialog, rows[i]));
            if (tags[i] != null)
                assertEquals(tags[i], text(dialog, rows[i]));
        }
    }

    @Test
    public void liveStreamShowsStationStatistics() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            // Prefixing the screen name gives each screen its own page; the statistics are
            // expected at the url plus /7.html.
            item(activity, LIVE_STREAM).url = url("/" + screen);
            // As checked below: the first field (12) is current listeners, the fifth (9) the
            // second listener figure, the sixth (128) the bitrate, the second (1) online status,
            // and the rest, "Artist - Song, live", is the song with its own comma kept.
            pages.put("/" + screen + "/7.html", "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>");
            Dialog dialog = trackInfo(activity, LIVE_STREAM);
            String eol = System.lineSeparator();
            // Item title, two line separators, then the song from the page.
            assertEquals(item(activity, LIVE_STREAM).title + eol + eol + "Artist - Song, live", text(dialog, R.id.title_text));
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_online)));
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(stats, stats.endsWith(activity.getString(R.string.metadata_bitrate, 128)));

            // A station off the air says so.
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Status field 0 reads as off the air; the song after the last comma is empty.
            pages.put("/" + screen + "/7.html", "<html><body>0,0,30,100,9,0,</body></html>");
            stats = text(trackInfo(activity, LIVE_STREAM), R.id.shoutcast_text);
            assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_offline)));
        }
    }

    @Test
    public void failedStationFetchIsRememberedAndSkipped() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            // No page is stored for /none, so the fetch gets a 404.
            item(activity, LIVE_STREAM).url = url("/none");
            ShadowToast.reset();
            int before = requests.get();
            // A failed fetch shows a toast instead of a dialog, after exactly one request.
            assertNull(trackInfo(activity, LIVE_STREAM));
            assertEquals(activity.getString(R.string.if_this_is_a_radio_station), ShadowToast.getTextOfLatestToast());
            assertEquals(before + 1, requests.get());

            // Asked again, also after a configuration change, the screen shows what it has without fetching.
            activity = recreate();
            item(activity, LIVE_STREAM).url = url("/none");
            Dialog dialog = trackInfo(activity, LIVE_STREAM);
            // An unchanged count after recreate() shows the failure was kept through the saved
            // state and no second fetch was made.
            assertEquals(before + 1, requests.get());
            assertEquals(item(activity, LIVE_STREAM).title, text(dialog, R.id.title_text));
            assertFalse(shown(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Every asset descriptor reads as one file, tagged with an artist and a year but no album.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            assertFileInfo(item(activity, ASSET), trackInfo(activity, ASSET), "Asset Artist", null, "1999");

            // The dialog shows again after a configuration change, from the state the screen saved.
            activity = recreate();
            // No menu pick here: the dialog comes back only through the real managed-dialog save
            // and restore that FrameworkDialogs routes to.
            assertFileInfo(item(activity, ASSET), ShadowDialog.getLatestDialog(), "Asset Artist", null, "1999");
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // Metadata is keyed by the exact url string, so the item must be given this same string.
        String song = url("/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            item(activity, REMOTE_FILE).url = song;
            assertFileInfo(item(activity, REMOTE_FILE), trackInfo(activity, REMOTE_FILE), "Remote Artist", "Remote Album", "2024");
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheResult() throws Exception {
        pages.put("/slow/7.html", "<html><body>1,1,1,1,1,64,Song</body></html>");
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            item(activity, LIVE_STREAM).url = url("/slow");
            // Swapped in before the pick so the handler blocks after counting the request.
            hold = new CountDownLatch(1);
            final int before = requests.get();
            select(activity, LIVE_STREAM);
            // Once the request has arrived, the progress dialog is up and the fetch is still open.
            await(requests, before);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Releasing after the cancel makes the answer arrive only once the dialog is gone.
            hold.countDown();
            // Uses the request count as the answer baseline, which holds because each earlier
            // request has already been answered.
            await(answered, before);
            host.settle();
            // The latest dialog still being the cancelled one means no info dialog was shown for
            // the late result.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void statisticsParserRejectsLinesThatAreNotStatistics() {
        // Rejected in turn: text with no comma list, a list of four fields, and a status field
        // that is not a number ("on").
        assertNull(IcyMetadata.parse("<html><body>Server is down</body></html>"));
        assertNull(IcyMetadata.parse("<html><body>3,1,10,100</body></html>"));
        assertNull(IcyMetadata.parse("<html><body>3,on,10,100,2,128,Song</body></html>"));
    }
}

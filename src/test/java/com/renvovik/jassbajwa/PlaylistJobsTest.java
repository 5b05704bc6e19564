/*
 * Launches the three audio screens through an AppHost and waits until each shows five rows and its
 * manager has stored SAVED. It then starts each screen's PlaylistManager service directly with
 * action intents and reads back the broadcasts the shadow application recorded. Action, broadcast,
 * preference and file names are all built from the screen name. The broadcast log is cleared
 * before each run, so `get(0)` always means the first broadcast since that point. The last test
 * serves .m3u text from a local HttpServer to check that the expander fetches remote files and
 * that cancelling it stops the expansion.
 */
package com.renvovik.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The playlist jobs of the three audio screens, run as a user runs them (start: load, or expand and
 * save; next start: load; refresh; list position; the service's playlist kept in step), then the
 * managers' branches they rest on, driven by the screens' intents, and the expander's remote fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Index i of SCREENS pairs with index i of M3U_FIRST. `substring(5)` drops the "Audio" prefix,
     * so "Audio308089" gives "308089", which ends each playlist key.
     */
    private static final String[] SCREENS = {"Audio308089", "Audio308120", "Audio308127"};
    /** Title of the first track of each screen's .m3u file: the expanded entry's first row. */
    private static final String[] M3U_FIRST = {"Acoustic Session", "Interlude", "Weekend Jingle"};
    /**
     * Unlike actions and broadcasts, extra names carry no screen name, so all three managers share
     * this prefix.
     */
    private static final String EXTRA = "com.renvovik.jassbajwa.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * `start()` replaces this with a host that has services, while `startIn()` reuses whichever
     * host is current, so a later `startIn()` sees the services of the last `start()`.
     */
    private AppHost host = new AppHost();

    /** The broadcasts that this screen's manager sent under this name (PLAYLIST_LOADED, ERROR, ...). */
    private List<Intent> sent(String screen, String name) {
        // Broadcasts are kept in the order they were sent, so callers take `get(0)` as the first
        // one of this name.
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A match needs the full action, e.g.
            // "com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.ERROR" for screen
            // Audio308120 and name ERROR.
            if (intent.getAction().equals("com.renvovik.jassbajwa." + screen + ".PlaylistManager.broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The status that this screen's manager stored in its preferences. */
    private String status(String screen) {
        // Each screen's manager keeps its own preferences file. This returns null until that
        // manager has stored a STATUS.
        return app.getSharedPreferences("com.renvovik.jassbajwa." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Starts the screen in a fresh host; waits until it shows its 5 tracks and its manager saved them. */
    private ActivityController<Activity> start(final String screen) throws Exception {
        host = new AppHost().withServices();
        return startIn(screen);
    }

    private ActivityController<Activity> startIn(final String screen) throws Exception {
        ActivityController<Activity> controller = host.launch(screen);
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The wait needs both conditions: an adapter with 5 items and the stored status SAVED.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 5 && "SAVED".equals(status(screen));
            }
        });
        return controller;
    }

    private static View row(Activity activity, int position) {
        // The recycler's first child holds the laid-out rows, so `position` counts those children.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /** Taps the refresh item of the screen's options menu; returns the item. */
    private static MenuItem refresh(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // This runs the screen's handler for the refresh id as a tap would. The item is returned
        // so callers can watch its action view.
        menu.performIdentifierAction(R.id.refresh, 0);
        return menu.findItem(R.id.refresh);
    }

    /** Waits until the refresh item shows its icon again instead of the progress view. */
    private void awaitNoProgress(final MenuItem item) throws Exception {
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // While a refresh runs, the item carries a progress action view; null means the
                // screen has ended it.
                return item.getActionView() == null;
            }
        });
    }

    @Test
    public void nonExpandableListIsBuiltFromItsArrays() {
        // Every screen's arrays hold a PLAYLIST entry, so this makes the screens' builder calls itself.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The key is set by hand before `setResourceInfo`, in the form
        // "<screen>/playlist_791287_679314_<number>" that the manager's broadcasts also carry.
        builder.key = "Audio308089/playlist_791287_679314_308089";
        Playlist playlist = builder.setResourceInfo(app, R.array.Audio308089_track_files, R.array.Audio308089_track_titles,
            R.array.Audio308089_track_descriptions, R.array.Audio308089_track_types).build();
        RecyclerView list = new RecyclerView(app);
        list.setAdapter(new PlaylistAdapter(app, null, null, playlist, R.layout.audio_list_row_audio308089));
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        // There is one row per array entry. Row 3 is the PLAYLIST entry, titled from the arrays,
        // whereas a started screen shows its .m3u's first track in that row.
        assertEquals(4, rows.getChildCount());
        assertEquals("Studio Intro", title(rows.getChildAt(0)));
        assertEquals("More Top Tracks", title(rows.getChildAt(3)));
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoads() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String screen = SCREENS[i];
            // Clearing here makes `get(0)` below refer to this start's broadcasts only.
            shadowOf(app).clearBroadcastIntents();
            ActivityController<Activity> controller = start(screen);
            assertEquals(M3U_FIRST[i], title(row(controller.get(), 3)));
            // On first start no saved file exists, so the load reports NOT_FOUND and the screen
            // goes on to expand.
            assertEquals("NOT_FOUND", sent(screen, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));
            // For Audio308127 the expected id is "Audio308127/playlist_791287_679314_308127".
            assertEquals(screen + "/playlist_791287_679314_" + screen.substring(5),
                sent(screen, "PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            controller.pause().stop().destroy();

            shadowOf(app).clearBroadcastIntents();
            controller = start(screen);
            // The second start finds the file the first start saved, so it loads that file and
            // sends no PLAYLIST_EXPANDED.
            assertEquals(screen + "_playlist.json", sent(screen, "PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
            assertTrue(sent(screen, "PLAYLIST_EXPANDED").isEmpty());
            assertEquals(M3U_FIRST[i], title(row(controller.get(), 3)));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrError() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<Activity> controller = start(screen);
            // Clearing after the start means the count below sees only the refresh's broadcasts.
            shadowOf(app).clearBroadcastIntents();
            MenuItem item = refresh(controller.get());
            // The progress view is already set when the tap returns, before any job ends.
            assertNotNull(item.getActionView());
            awaitNoProgress(item);
            assertEquals(1, sent(screen, "PLAYLIST_EXPANDED").size());

            // The manager finds no playlist to expand: its ERROR (ERROR_EXPANDING) also ends the progress.
            refresh(controller.get());
            assertNotNull(item.getActionView());
            setCurrent(screen, null);
            awaitNoProgress(item);
            // `get(0)` is this refresh's ERROR, because the first refresh sent none after the
            // clear.
            assertEquals("ERROR_EXPANDING", sent(screen, "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listPositionIsSavedOnPauseAndRestored() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<Activity> controller = start(screen);
            Activity activity = controller.get();
            // Scrolling puts row 2 at the top. Pausing then stores index 2 in the activity's own
            // preferences under "listIndex"; the -1 default shows when nothing was stored.
            activity.findViewById(R.id.recycler).scrollTo(0, row(activity, 2).getTop());
            controller.pause();
            assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
            controller.stop().destroy();

            controller = start(screen);
            // This lets the restored position be applied before the layout manager is read.
            host.settle();
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
            assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void refreshKeepsServicePlaylistInStep() throws Exception {
        // Each data source reports a 60000 ms duration with 0 ms preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        for (String screen : SCREENS) {
            ActivityController<Activity> controller = start(screen);
            Activity activity = controller.get();
            final AudioService service = host.service(AudioService.class);
            // Row 3 is the expanded entry's first track; tapping it makes the service play it.
            row(activity, 3).performClick();
            host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return service.isPlaying();
                }
            });
            Playlist before = service.getPlaylist();
            AudioItem playing = service.getCurrentItem();
            awaitNoProgress(refresh(activity));
            // A refresh hands the service a new Playlist object, yet the index stays 3, the same
            // AudioItem stays current and row 3 stays the activated row.
            assertNotSame(before, service.getPlaylist());
            assertEquals(3, service.getPlaylist().getCurrentIndex());
            assertSame(playing, service.getCurrentItem());
            assertTrue(row(activity, 3).isActivated());
            assertFalse(row(activity, 0).isActivated());
            controller.pause().stop().destroy();
        }
        // The user leaves Audio308127 playing and opens another screen, whose playlist leaves the service alone.
        Playlist playing = host.service(AudioService.class).getPlaylist();
        startIn("Audio308089");
        assertSame(playing, host.service(AudioService.class).getPlaylist());
    }

    /**
     * Any name other than the first two selects Audio308127's manager.
     */
    private static void setCurrent(String screen, Playlist playlist) {
        if (screen.equals("Audio308089")) {
            Audio308089_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (screen.equals("Audio308120")) {
            Audio308120_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio308127_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /** An intent for this screen's manager, with the screen's file name unless none is wanted. */
    private Intent job(String screen, String action, boolean withFileName) throws Exception {
        // The target is an explicit component found by name, e.g. class
        // "com.renvovik.jassbajwa.Audio308089_PlaylistManager" for action
        // "...Audio308089.PlaylistManager.action.LOAD".
        Intent intent = new Intent("com.renvovik.jassbajwa." + screen + ".PlaylistManager.action." + action, null, app,
            Class.forName("com.renvovik.jassbajwa." + screen + "_PlaylistManager"));
        return withFileName ? intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json") : intent;
    }

    /** Starts the job and returns the first broadcast of this name that it sends. */
    private Intent run(final String screen, Intent job, final String broadcast) throws Exception {
        // Clearing first means the wait below ends only on a broadcast from this job.
        shadowOf(app).clearBroadcastIntents();
        app.startService(job);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !sent(screen, broadcast).isEmpty();
            }
        });
        return sent(screen, broadcast).get(0);
    }

    /** Runs the job; returns the status its broadcast carries, checked against the stored one. */
    private String statusOf(String screen, Intent job, String broadcast) throws Exception {
        String status = run(screen, job, broadcast).getStringExtra(EXTRA + "STATUS");
        // The status in the broadcast must match the one the manager stored.
        assertEquals(status, status(screen));
        return status;
    }

    private Playlist placeholder(String screen) {
        // A playlist built from a key alone gives SAVE something to write and EXPAND a current
        // playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = screen + "/playlist_791287_679314_" + screen.substring(5);
        return builder.build();
    }

    @Test
    public void managerLoadTellsNotFoundErrorStaleAndFresh() throws Exception {
        for (String screen : SCREENS) {
            assertEquals("NOT_FOUND", statusOf(screen, job(screen, "LOAD", true), "PLAYLIST_NOT_LOADED"));
            // A file that is not JSON turns the next load into ERROR_LOADING instead of NOT_FOUND.
            OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
            out.write("{ not json".getBytes("UTF-8"));
            out.close();
            assertEquals("ERROR_LOADING", statusOf(screen, job(screen, "LOAD", true), "PLAYLIST_NOT_LOADED"));

            setCurrent(screen, placeholder(screen));
            run(screen, job(screen, "SAVE", true), "PLAYLIST_SAVED");
            // After 5 ms the saved file is at least 5 ms old, so a 1 ms maximum age makes the load
            // STALE.
            Thread.sleep(5);
            Intent load = job(screen, "LOAD", true).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            assertEquals("STALE", statusOf(screen, load, "PLAYLIST_NOT_LOADED"));
            // A max age of 0 turns the age check off, as the screens ask while track info shows.
            run(screen, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED");
            assertEquals("FRESH", status(screen));
        }
        // A job without its file name extra is refused and reported without one.
        Intent error = run("Audio308089", job("Audio308089", "LOAD", false), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(error.hasExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void managerMissingPlaylistAndCancelEndJobsWithError() throws Exception {
        for (String screen : SCREENS) {
            setCurrent(screen, null);
            // With no current playlist, both EXPAND and SAVE end with an ERROR broadcast.
            assertEquals("ERROR_EXPANDING", statusOf(screen, job(screen, "EXPAND", true), "ERROR"));
            assertEquals("ERROR_SAVING", statusOf(screen, job(screen, "SAVE", true), "ERROR"));

            // CANCEL acts at once on the main thread; the job on the worker then ends cancelled.
            app.startService(job(screen, "CANCEL", false));
            setCurrent(screen, placeholder(screen));
            assertEquals("CANCELLED_LOADING", statusOf(screen, job(screen, "LOAD", true), "ERROR"));
            // The first ERROR tells the cancel; as nothing was expanded, an ERROR_EXPANDING follows.
            assertEquals("CANCELLED_EXPANDING", run(screen, job(screen, "EXPAND", true), "ERROR").getStringExtra(EXTRA + "STATUS"));
            // A cancelled expand sends no PLAYLIST_EXPANDED and writes no playlist file.
            assertTrue(sent(screen, "PLAYLIST_EXPANDED").isEmpty());
            assertFalse(app.getFileStreamPath(screen + "_playlist.json").exists());
        }
    }

    @Test
    public void expanderFetchesRemoteM3uAndStopsWhenCancelled() throws Exception {
        // `firstSent` tells the test that slow.m3u's first part is out; `cancelled` holds the
        // handler until the expander has been cancelled.
        final CountDownLatch firstSent = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back into `base`.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    // A length of 0 makes the response chunked, so the flushed first part reaches
                    // the client while the handler waits.
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    out.write("#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1/live\n".getBytes("UTF-8"));
                    out.flush();
                    if (exchange.getRequestURI().getPath().equals("/slow.m3u")) {
                        firstSent.countDown();
                        cancelled.await();
                    }
                    out.write("#EXTINF:90,Remote\nhttp://127.0.0.1/a.mp3\n#EXTINF:5,Local\nlocal.wav\n".getBytes("UTF-8"));
                    out.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"intro.wav", base + "all.m3u"},
                new String[] {"Intro", "All"}, new String[] {"", ""}, new String[] {"ASSET", "PLAYLIST"}).build();
            // all.m3u yields Live, Remote and Local after Intro, giving 4 items. The -1 duration
            // entry becomes LIVE_STREAM, the http .mp3 becomes REMOTE_FILE and the relative
            // "local.wav" becomes ASSET.
            assertEquals(4, playlist.size());
            assertEquals("Remote", playlist.getItem(2).title);
            assertEquals(AudioItem.Source.LIVE_STREAM, playlist.getItem(1).source);
            assertEquals(AudioItem.Source.REMOTE_FILE, playlist.getItem(2).source);
            assertEquals(AudioItem.Source.ASSET, playlist.getItem(3).source);

            // Cancelled while it waits for the rest of the file: it stops and adds nothing more.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // `expand` blocks while reading the held response, so it runs on its own
                    // thread.
                    expander.expand(new String[] {base + "slow.m3u"}, new String[] {""}, new String[] {""}, new String[] {"PLAYLIST"});
                }
            });
            worker.start();
            // The order matters: wait for the first part, cancel, then release the handler so the
            // read can return. The join gives up after 10 s.
            firstSent.await();
            expander.cancel();
            cancelled.countDown();
            worker.join(10000);
            assertFalse(expander.isStarted());
            Playlist partial = expander.build();
            // Only what was read before the cancel may remain: nothing, or the single Live entry.
            assertTrue(partial == null || partial.size() == 1);
        } finally {
            server.stop(0);
        }
    }
}

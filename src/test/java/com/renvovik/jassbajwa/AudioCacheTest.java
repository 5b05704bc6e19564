/*
 * Exercises the audio cache service end to end under Robolectric. Each screen test opens a screen
 * through AppHost, points a row's item at a path on the local HTTP server, and picks entries from
 * the row's long-press menu by group id. It then waits for the service's status, its files on disk
 * or its broadcasts. The server handler counts requests and records the Accept header, so tests
 * can check whether a track was fetched and how it was asked for. Every wait goes through
 * AppHost.await, which runs started services and the main looper between checks, so no assertion
 * runs before the work it depends on has had a chance to happen.
 */
package com.renvovik.jassbajwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache jobs: download (and play), cancel, restart and delete from each screen's row menu,
 * play from the cached file off Wi-Fi, the cache file across a restart and a switch, and the service's
 * branches (already in cache, offline, an HTML reply). Tracks come from an HTTP server on the loopback
 * address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix carried by the service's actions, extras and broadcast names; the helpers
     * below add it to short names such as "AudioCache.broadcast.LOADED".
     */
    private static final String PREFIX = "com.renvovik.jassbajwa.";
    /**
     * Body of every reply except the slow track's, 40000 bytes, so a downloaded file can be
     * compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Requests the server has answered, counted on the server's pool threads and read on the test
     * thread, hence the atomic counter.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Accept header of the latest request; volatile because the handler thread writes it and the
     * test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed refills the shared array with the same bytes before every test.
        new Random(7).nextBytes(BODY);
        NetworkState.init(app);
        // Every test starts on a connected Wi-Fi network; the offline and mobile cases switch it
        // themselves.
        online(true);
        // Port 0 lets the system pick a free port on the loopback address, which url() later reads
        // back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a trickling slow reply and other requests be served at the same time
        // instead of one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                String path = exchange.getRequestURI().getPath();
                // The path's ending chooses the reply: "slow.mp3" trickles, "page.mp3" is labelled
                // text/html, and anything else is a plain audio/mpeg body.
                boolean slow = path.endsWith("slow.mp3");
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 makes HttpServer use chunked encoding for the slow track, whose
                // size is not known in advance; every other reply declares exactly BODY.length
                // bytes.
                exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The slow track trickles until the client hangs up (10 s at most).
                    for (long end = System.currentTimeMillis() + 10000; slow && System.currentTimeMillis() < end; ) {
                        out.write(BODY, 0, 1024);
                        out.flush();
                        // 1 KB every 20 ms keeps the download in DOWNLOADING long enough for a
                        // test to observe that state and cancel it.
                        Thread.sleep(20);
                    }
                    // For a normal track this is the whole reply; the slow track reaches it only
                    // when the 10 s run out without the client hanging up.
                    out.write(BODY);
                } catch (IOException | InterruptedException hungUp) {
                    // the download was cancelled
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops with no delay, so the server does not wait for exchanges that are still open.
        server.stop(0);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        // open returns only after the screen has loaded its own cache file, so the menu groups
        // read below reflect that file.
        Activity screen = open("Audio308089").get();
        final AudioItem item = track(screen, 1);
        // The test relies on getItem returning the adapter's own item, so changing its url sends
        // this row's downloads to the local server.
        item.url = url("track.mp3");
        // A row that is not cached offers exactly groups 11 and 12.
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 1));

        // Group 11 downloads and then plays; the wait below proves that by requiring playback from
        // the cached file.
        choose(screen, 1, 11);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = awaitPlayingFromCache(cache, item);
        assertTrue(cache.isCached(item.url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getPath(item.url)).toPath()));
        assertEquals("audio/*", accept);
        // Once the track is cached and playing, the row's cache entries change to four other
        // groups.
        assertEquals(Arrays.asList(16, 17, 18, 19), cacheGroups(screen, 1));

        // Restart on another downloaded row resets only that row's stored position, not the playing track.
        AudioItem other = track(screen, 4);
        other.url = url("other.mp3");
        // Group 12 only downloads. The second row must reach DOWNLOADED before its stored position
        // can be set.
        choose(screen, 4, 12);
        awaitStatus(cache, other.url, CacheItem.Status.DOWNLOADED);
        cache.setProgress(other.url, 2000);
        player.seekTo(3000);
        choose(screen, 4, 18);
        host.settle();
        assertEquals(0, cache.getItem(other.url).progress);
        // Playback keeps running during settle, so the position can only be at 3000 ms or beyond
        // unless the playing track was rewound.
        assertTrue("playing track rewound", player.getPosition() >= 3000);
    }

    @Test
    public void downloadThenDeleteRemovesTheFile() throws Exception {
        Activity screen = open("Audio308127").get();
        final AudioItem item = track(screen, 1);
        item.url = url("show.mp3");
        // A plain download through group 12; unlike group 11, it starts no playback.
        choose(screen, 1, 12);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        awaitStatus(cache, item.url, CacheItem.Status.DOWNLOADED);
        final File file = new File(cache.getPath(item.url));
        assertTrue(file.exists());
        // A cached row that is not playing offers groups 14, 18 and 19.
        assertEquals(Arrays.asList(14, 18, 19), cacheGroups(screen, 1));

        // Deleting touches only local files, so it works offline.
        online(false);
        choose(screen, 1, 19);
        // Both conditions are needed: the file must be gone from disk and the service must no
        // longer list the URL as cached.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists() && !cache.isCached(item.url);
            }
        });
        // After the delete the row offers the uncached entries again.
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 1));
        // A plain download does not start playback.
        assertNull(host.service(AudioService.class).getCurrentItem());

        // A delete still running when the system stops the service ends as DELETED. The screen's
        // refresh after the first delete ends before the next download is asked for.
        online(true);
        // The screen's refresh after the delete must finish first, or it could run against the new
        // download below.
        host.settle();
        choose(screen, 1, 12);
        awaitStatus(cache, item.url, CacheItem.Status.DOWNLOADED);
        // Clearing earlier broadcasts means the DELETED found below can only come from the second
        // delete, not the first.
        shadowOf(app).clearBroadcastIntents();
        choose(screen, 1, 19);
        // Calling onDestroy directly stands for the system stopping the service while the delete
        // is still in progress.
        cache.onDestroy();
        Intent deleted = awaitSent("AudioCache.broadcast.DELETED", null);
        assertEquals(item.url, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        // The broadcast names the source URL and the target path, and that file must already be
        // gone.
        assertFalse(new File(deleted.getStringExtra(PREFIX + "extra.TO_PATH")).exists());
    }

    @Test
    public void flagFollowsTheFileWhenTheScreenComesBack() throws Exception {
        // The controller is kept so the screen can be stopped and restarted later in the test.
        ActivityController<Activity> controller = open("Audio308089");
        Activity screen = controller.get();
        final AudioItem kept = track(screen, 1), gone = track(screen, 4);
        kept.url = url("track.mp3");
        gone.url = url("gone.mp3");
        choose(screen, 1, 12);
        // Both downloads are requested before either finishes, so the service runs them side by
        // side.
        choose(screen, 4, 12);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        awaitStatus(cache, kept.url, CacheItem.Status.DOWNLOADED);
        awaitStatus(cache, gone.url, CacheItem.Status.DOWNLOADED);

        // While the screen is away, the device moves to mobile data and the system deletes one file.
        // The screen's pass over its rows forgets the later row's file, and keeps the other.
        controller.stop();
        // Mobile data instead of Wi-Fi, then a file removed behind the service's back, while the
        // screen is stopped.
        online(true, ConnectivityManager.TYPE_MOBILE);
        assertTrue(new File(cache.getPath(gone.url)).delete());
        controller.restart();
        // The restarted screen's pass over its rows is what makes the service forget the missing
        // file; this waits for that.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isCached(gone.url);
            }
        });
        assertTrue(cache.isCached(kept.url));
        // The row whose file vanished offers the uncached groups again, while the kept row still
        // offers the cached ones.
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 4));
        assertEquals(Arrays.asList(14, 18, 19), cacheGroups(screen, 1));

        // Offline, the kept track plays from its file.
        online(false);
        // With no network at all, group 14 must play the kept track from its file.
        choose(screen, 1, 14);
        awaitPlayingFromCache(cache, kept);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Activity screen = open("Audio308120").get();
        AudioItem item = track(screen, 1);
        // The slow track keeps the download running until it is cancelled.
        item.url = url("slow.mp3");
        choose(screen, 1, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        awaitStatus(cache, item.url, CacheItem.Status.DOWNLOADING);
        // While downloading, the row's menu offers group 13 alone.
        assertEquals(Arrays.asList(13), cacheGroups(screen, 1));

        // Group 13 cancels; the server's write then fails, and the handler swallows that failure.
        choose(screen, 1, 13);
        awaitStatus(cache, item.url, CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getPath(item.url)).exists());
        // Cancelling removes both the final file and the partial ".part" file.
        assertFalse(new File(cache.getPath(item.url) + ".part").exists());
        assertEquals(Arrays.asList(11, 12), cacheGroups(screen, 1));
    }

    @Test
    public void alreadyCachedTrackIsKeptAcrossARestart() throws Exception {
        // This test drives the service only through intents and direct calls, with no screen.
        AudioCacheService cache = host.service(AudioCacheService.class);
        final String url = url("track.mp3");
        // LOAD_CACHE with a FILENAME extra. Matching LOADED by that filename ignores broadcasts
        // for any other cache file.
        Intent load = action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        app.startService(load);
        awaitSent("AudioCache.broadcast.LOADED", "test_cache.dat");
        app.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        awaitStatus(cache, url, CacheItem.Status.DOWNLOADED);
        // The second request for the same URL carries AUTOPLAY. The service answers
        // ALREADY_IN_CACHE, echoing that flag.
        app.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.AUTOPLAY", true));
        Intent again = awaitSent("AudioCache.broadcast.ALREADY_IN_CACHE", null);
        assertTrue(again.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // One request in total: the second DOWNLOAD was answered from the cache without reaching
        // the server.
        assertEquals(1, hits.get());

        // The system stops the service, which saves its cache file; a new instance loads it.
        final String path = cache.getPath(url);
        cache.onDestroy();
        awaitSent("AudioCacheSaver.broadcast.SAVED", "test_cache.dat");
        // The new instance is built outside AppHost, so host.service still returns the old one. It
        // gets the same load intent through its own onStartCommand.
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(load, 0, 1);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reloaded entry must point at the same path the first instance saved, not
                // just claim the URL is cached.
                return restarted.isCached(url) && restarted.getPath(url).equals(path);
            }
        });
    }

    @Test
    public void offlineOrHtmlReplyDownloadsNothing() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = url("page.mp3");
        online(false);
        // Offline, download refuses at once: it returns false, leaves the status NONE, and sends
        // no request.
        assertFalse(cache.download(url, false, false));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(url));
        assertEquals(0, hits.get());

        online(true);
        // Back online, the download goes through a started intent, and AppHost delivers it to the
        // bound instance.
        app.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        awaitStatus(cache, url, CacheItem.Status.ERROR);
        Intent error = awaitSent("AudioCache.broadcast.ERROR", null);
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        // The error names the reply's text/html content type, and no file is kept for the URL.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void switchingCacheFilesSavesThenLoads() throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String url = url("track.mp3");
        // requestCacheFile loads the named file and broadcasts LOADED with it as FILENAME.
        cache.requestCacheFile("a.dat");
        awaitSent("AudioCache.broadcast.LOADED", "a.dat");
        cache.download(url, false, false);
        awaitStatus(cache, url, CacheItem.Status.DOWNLOADED);

        cache.requestCacheFile("b.dat");
        awaitSent("AudioCache.broadcast.LOADED", "b.dat");
        // The fresh file b.dat knows nothing of the URL downloaded under a.dat.
        assertFalse(cache.contains(url));
        // Switching back finds the URL cached again, which only holds if a.dat was saved before
        // b.dat was loaded.
        cache.requestCacheFile("a.dat");
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isCached(url);
            }
        });
    }

    private String url(String name) {
        // Uses the numeric loopback address and the port the server was given in setUp.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private void online(boolean connected) {
        online(connected, ConnectivityManager.TYPE_WIFI);
    }

    private void online(boolean connected, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected network of the given type,
        // for example TYPE_WIFI or TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Intent action(String name) {
        // An explicit intent naming the service class, which AppHost.runStartedServices uses to
        // find the instance to deliver it to.
        return new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /** Starts the screen; returns once it shows its rows and has loaded its own cache file. */
    private ActivityController<Activity> open(String screen) throws Exception {
        ActivityController<Activity> controller = host.withServices().launch(screen);
        final Activity activity = controller.get();
        // A screen's cache file is named after its launcher simple name plus "_cache.dat", for
        // example "Audio308089_cache.dat".
        awaitSent("AudioCache.broadcast.LOADED", screen + "_cache.dat");
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one row is required, because the tests use rows 1 and 4.
                return list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() > 1;
            }
        });
        return controller;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static AudioItem track(Activity activity, int row) {
        return ((PlaylistAdapter) list(activity).getAdapter()).getItem(row);
    }

    /** The row's long-press menu, as the screen fills it. */
    private static ContextMenuBuilder menu(Activity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) list(activity).getChildAt(0)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids of the row's menu entries numbered 11 or higher, in menu order, so other entries
     * are ignored; for an uncached row this gives [11, 12].
     */
    private static List<Integer> cacheGroups(Activity activity, int row) {
        List<Integer> groups = new ArrayList<Integer>();
        ContextMenuBuilder menu = menu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    /**
     * Hands the first entry of the group to the screen's onContextItemSelected, as a tap on it
     * would, and fails the test if the row has no such entry.
     */
    private static void choose(Activity activity, int row, int group) {
        ContextMenuBuilder menu = menu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("no menu entry of group " + group);
    }

    /** Waits until the player plays the track from its cached file (5 s long) and returns the player. */
    private AudioService awaitPlayingFromCache(AudioCacheService cache, final AudioItem item) throws Exception {
        // Only the cached file is known to the player, so streaming the URL would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(item.url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The player is AudioService's single AppHost instance, the same one the screens bind to.
        final AudioService player = host.service(AudioService.class);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires both playing and the same track as the row's item, since the player
                // could still be on another track.
                return player.isPlaying() && item.isSameTrack(player.getCurrentItem());
            }
        });
        // Not streaming confirms the source was the cached file rather than the URL.
        assertFalse(player.isStreaming());
        return player;
    }

    private void awaitStatus(final AudioCacheService cache, final String url, final CacheItem.Status status) throws Exception {
        // Polls the service's status for the URL until it equals the wanted one, failing after
        // AppHost's 10 s limit.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getStatus(url) == status;
            }
        });
    }

    /** Waits for the newest broadcast of this action (with this FILENAME, when given) and returns it. */
    private Intent awaitSent(final String action, final String filename) throws Exception {
        // A one-element array lets the anonymous Callable hand the match back to this method.
        final Intent[] found = new Intent[1];
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Intent> sent = shadowOf(app).getBroadcastIntents();
                // Scans from the newest broadcast back and stops at the first match, so the latest
                // matching broadcast is the one returned.
                for (int i = sent.size() - 1; i >= 0 && found[0] == null; i--) {
                    Intent intent = sent.get(i);
                    if ((PREFIX + action).equals(intent.getAction())
                            && (filename == null || filename.equals(intent.getStringExtra(PREFIX + "extra.FILENAME")))) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}

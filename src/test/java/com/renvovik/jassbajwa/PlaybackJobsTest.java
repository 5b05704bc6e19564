/*
 * Drives AudioService from each screen in SCREENS, with a MediaPlayer shadow whose provider
 * records every data source the player opens. That record lets tests tell a fresh load from a
 * resume, and a stream from a cached file. Screens are launched through one AppHost whose
 * AudioService instance is held in service, so button clicks and assertions reach the same player.
 * Timed behaviour such as track ends, polling and blinking is driven by advancing the main
 * looper's clock with idle rather than by real waiting. Sources put in refused cannot be opened,
 * and those in failing raise an error one second into playback.
 */
package com.renvovik.jassbajwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Playback through AudioService as each screen drives it: tapping rows, the control buttons and
 * menus, the controls following the service's broadcasts, seeking, shuffle and repeat; then the
 * service's rules at a track's end and for an unplayable track. Every track lasts 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Launcher simple names of the three screens; most tests repeat their steps on every one, in
     * this order.
     */
    static final String[] SCREENS = {"Audio308089", "Audio308127", "Audio308120"};
    /**
     * Shared preferences the screens store the shuffle and repeat modes in, under the keys
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    static final String PREFS = "com.renvovik.jassbajwa.AudioActivity";

    /**
     * Every source the provider was asked for, in order, so the last entry is the newest load.
     */
    private final List<DataSource> sources = new ArrayList<DataSource>();
    /**
     * The provider returns null for these, so the player cannot prepare them.
     */
    private final Set<DataSource> refused = new HashSet<DataSource>();
    /**
     * These are given an error scheduled at 1000 ms of playback.
     */
    private final Set<DataSource> failing = new HashSet<DataSource>();
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Consulted whenever a player gets a data source. Every track reports 5000 ms, so "0:05"
        // and the 5100 ms waits below follow from it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
                if (failing.contains(source))
                    info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return refused.contains(source) ? null : info;
            }
        });
        // withServices binds both services, so every screen reaches the AudioService instance
        // stored in service.
        host = new AppHost().withServices();
        service = host.service(AudioService.class);
    }

    private Activity start(String screen) throws Exception {
        Activity activity = host.launch(screen).get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly five rows; the tests use indices 0 to 4, and the shuffle test counts on
                // five distinct tracks.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 5;
            }
        });
        return activity;
    }

    private static View row(Activity activity, int index) {
        // Rows are the children of the list's first child, indexed by position.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private static AudioItem item(Activity activity, int index) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a view (or, for a row index below 10, taps that row) and waits until the service is in state. */
    private void click(Activity activity, int id, final AudioService.PlaybackState state) throws Exception {
        (id < 10 ? row(activity, id) : activity.findViewById(id)).performClick();
        // Waits for the service's playback state, failing after AppHost's 10 s limit.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getPlaybackState() == state;
            }
        });
    }

    private void menu(Activity activity, int id) throws Exception {
        // Clicks an options-menu item by id, then lets services and broadcasts catch up for 300
        // ms.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void play(Activity activity, int row, int expectedIndex) throws Exception {
        click(activity, row, AudioService.PlaybackState.Playing);
        // expectedIndex can differ from the clicked row because row may also be a button id; for
        // example, next from row 3 expects row 4.
        assertTrue(AudioItem.areSameTrack(item(activity, expectedIndex), service.getCurrentItem()));
    }

    private static void idle(long ms) {
        // Moves the looper's clock forward and runs the tasks that fall due, without real
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int currentIndex() {
        // Position of the current track in the service's own playlist, found by its URL.
        return service.getPlaylist().indexOfUrl(service.getCurrentItem().url);
    }

    @Test
    public void tappingRowPlaysItFromAssetsUrlOrCache() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = start(screen);
            assertEquals("volume keys", AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
            // Row 0 plays without streaming, and its length comes from the provider.
            play(activity, 0, 0);
            assertFalse(service.isStreaming());
            assertEquals(5000, service.getDuration());
            // Rows 1 and 2 stream, and each was opened from its URL, the newest recorded source.
            for (int i = 1; i <= 2; i++) {
                play(activity, i, i);
                assertTrue(service.isStreaming());
                assertEquals(DataSource.toDataSource(item(activity, i).url), sources.get(sources.size() - 1));
            }
            String url = item(activity, 1).url;
            AudioCacheService cache = host.service(AudioCacheService.class);
            // generatePath gives the cache location without downloading. An empty file there,
            // marked downloaded, makes the next tap on row 1 open that file instead of the URL.
            File file = new File(cache.generatePath(url));
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            cache.setDownloaded(url, true);
            play(activity, 1, 1);
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        }
    }

    @Test
    public void buttonsAndStopDriveTheService() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = start(screen);
            // Play with nothing loaded starts row 0.
            play(activity, R.id.play, 0);
            play(activity, 3, 3);
            click(activity, R.id.pause, AudioService.PlaybackState.Paused);
            int loads = sources.size();
            play(activity, R.id.play, 3);
            // Resuming after pause must not open a new source, so the load count stays the same.
            assertEquals("resumed, not reloaded", loads, sources.size());
            play(activity, R.id.next, 4);
            play(activity, R.id.prev, 3);
            // Stop leaves the service stopped with no media loaded, ready for the next screen's
            // run.
            menu(activity, R.id.stop);
            assertTrue(service.isStopped());
            assertFalse(service.hasMedia());
        }
        // While another screen's playlist plays, previous and next only move this screen's selection.
        Activity first = start(SCREENS[0]);
        play(first, 1, 1);
        Activity other = start(SCREENS[1]);
        // One next selects row 0. Two prevs then wrap to row 4 and then row 3, so the selection
        // wraps around the five rows.
        other.findViewById(R.id.next).performClick();
        host.settle();
        assertTrue(row(other, 0).isActivated());
        other.findViewById(R.id.prev).performClick();
        other.findViewById(R.id.prev).performClick();
        host.settle();
        assertTrue(row(other, 3).isActivated());
        // The first screen's track is untouched and still playing.
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.areSameTrack(item(first, 1), service.getCurrentItem()));
    }

    @Test
    public void controlsFollowTheBroadcasts() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = start(screen);
            play(activity, 0, 0);
            assertEquals(item(activity, 0).title, text(activity, R.id.track_title));
            // TimeFormatter turns the 5000 ms length into "0:05".
            assertEquals("0:05", text(activity, R.id.time_total));
            assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
            // Two simulated seconds let the screen's polling move the bar past 1000.
            idle(2000);
            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            assertEquals(5000, bar.getMax());
            assertTrue(bar.getProgress() > 1000);
            assertEquals(TimeFormatter.format(bar.getProgress()), text(activity, R.id.time_current));

            click(activity, R.id.pause, AudioService.PlaybackState.Paused);
            assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
            // While paused the current time blinks: it is hidden after 500 ms and shown again
            // after 1000 ms.
            idle(500);
            assertFalse("blinks while paused", shown(activity, R.id.time_current));
            idle(500);
            assertTrue(shown(activity, R.id.time_current));
            idle(500);
            // Play resumes the paused row 0, and after a further second the label is still shown.
            play(activity, R.id.play, 0);
            idle(1000);
            assertTrue("steady while playing", shown(activity, R.id.time_current));

            menu(activity, R.id.stop);
            // After stop, the title is cleared and the time reads "0:00".
            assertEquals("", text(activity, R.id.track_title));
            assertEquals("0:00", text(activity, R.id.time_current));
            assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        }
    }

    @Test
    public void draggingSeekBarSeeksAndPositionIsPolled() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = start(screen);
            play(activity, 0, 0);
            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Calls the listener as a drag made by the user (fromUser true), which makes the
            // screen seek the service.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
            // Runs the posted work so the seek reaches the service before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3000, service.getPosition());
            assertEquals(3000, bar.getProgress());
            assertEquals("0:03", text(activity, R.id.time_current));
            idle(1000);
            // One simulated second of playback and polling carries the bar past the seek point.
            assertTrue("polled", bar.getProgress() > 3000);
            assertEquals(TimeFormatter.format(bar.getProgress()), text(activity, R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatAreSharedByEveryScreen() throws Exception {
        // The first screen has no earlier screen's settings to check, so it skips the check.
        boolean first = true;
        for (String screen : SCREENS) {
            Activity activity = start(screen);
            ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
            // Read before playing, from the icon the screen chose when it started.
            boolean repeatOne = shadowOf(repeat.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp;
            play(activity, 0, 0);
            if (!first) {
                // Started with the modes that the previous screen left in the shared preferences.
                assertTrue(repeatOne);
                assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
                assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            }
            first = false;
            // Both modes are turned off first, so the toggles below start from a known state.
            menu(activity, R.id.shuffle_mode_off);
            menu(activity, R.id.repeat_mode_off);
            ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
            // The shuffle icon's filter with shuffle off, compared below to show that the icon
            // changed.
            Object off = shuffle.getColorFilter();
            shuffle.performClick();
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
            assertNotEquals(off, shuffle.getColorFilter());
            assertEquals("SHUFFLE", activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

            int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
            // Starting from off, tap i gives RepeatMode.values()[(i + 1) % 3], that is indices 1,
            // 2 and then 0, and only the first tap shows the repeat-one icon.
            for (int i = 0; i < 3; i++) {
                repeat.performClick();
                assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
                assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
                assertEquals(i == 0, shadowOf(repeat.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp);
            }
            // Leaves ONE_TRACK and SHUFFLE in the preferences for the next screen's check.
            menu(activity, R.id.repeat_mode_single);
            assertEquals("ONE_TRACK", activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        }
    }

    @Test
    public void trackEndAdvancesByRepeatMode() throws Exception {
        Activity activity = start(SCREENS[0]);
        play(activity, 3, 3);
        // 5100 ms passes the end of one 5 s track, so playback moves from row 3 to row 4.
        idle(5100);
        assertEquals("OFF: next track", 4, currentIndex());
        idle(5100);
        assertTrue("OFF: stops after the last", service.isStopped());

        menu(activity, R.id.repeat_mode_single);
        play(activity, 4, 4);
        int loads = sources.size();
        idle(5100);
        assertTrue(service.isPlaying());
        assertEquals("ONE_TRACK: same track again", 4, currentIndex());
        // Repeating one track opens its source again, so exactly one more load is recorded.
        assertEquals(loads + 1, sources.size());

        menu(activity, R.id.repeat_mode_all);
        // With repeat all, the end of the last row wraps to row 0 and keeps playing.
        idle(5100);
        assertEquals("ALL_TRACKS: wraps to the first", 0, currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleOrderPlaysEachTrackOnceStartingWithCurrent() throws Exception {
        Activity activity = start(SCREENS[0]);
        menu(activity, R.id.shuffle_mode_on);
        play(activity, 2, 2);
        Set<Integer> played = new HashSet<Integer>();
        played.add(currentIndex());
        // The first track plus four nexts give five tracks; a set of size 5 means none was
        // repeated.
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.next, AudioService.PlaybackState.Playing);
            played.add(currentIndex());
        }
        assertEquals(5, played.size());
        // The last track in the shuffled order ends, and with repeat off playback stops.
        idle(5100);
        assertTrue("the end of the shuffled order stops with repeat off", service.isStopped());
    }

    @Test
    public void unplayableTrackGivesError() throws Exception {
        Activity activity = start(SCREENS[0]);
        refused.add(DataSource.toDataSource(item(activity, 1).url));
        failing.add(DataSource.toDataSource(item(activity, 2).url));
        // The refused row never plays: the service ends up stopped and the title shows the
        // unable-to-play text.
        click(activity, 1, AudioService.PlaybackState.Stopped);
        assertEquals(activity.getString(R.string.unable_to_play_track, item(activity, 1).title), text(activity, R.id.track_title));
        play(activity, 2, 2);
        // 1100 ms passes the error scheduled at 1000 ms, which stops playback and shows the same
        // message for row 2.
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.unable_to_play_track, item(activity, 2).title), text(activity, R.id.track_title));
    }
}

package com.renvovik.jassbajwa;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one Playlist with a MediaPlayer. The audio
 * screens hand it their playlist, send it PLAY/PAUSE/STOP/PREVIOUS/NEXT intents, poll it for
 * position and state, and follow its broadcasts. Tracks that AudioCacheService has downloaded
 * are played from their cached file instead of the network.
 */
public class AudioService extends Service {

    /** Player state; the names travel as text in the STATE_CHANGED broadcast. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.renvovik.jassbajwa.audio.action.";
    private static final String BROADCAST = "com.renvovik.jassbajwa.broadcast.";
    private static final String EXTRA = "com.renvovik.jassbajwa.extra.";

    /** The player type the screens ask for (PlayerType ordinal, 0 = STREAM); sent back with each state. */
    public int playIndex;

    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private AudioItem currentItem;
    // Asset path or URL of the loaded track, to tell whether a PLAY request is for it.
    private String trackPath;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private final PlayerListener playerListener = new PlayerListener();

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // Until this connects, cacheService is null and every non-asset track is played
                // from its URL.
                cacheService = (AudioCacheService)((ServiceBinder<?>)binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache service is bound for the whole life of this service and unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra the previous player type is kept.
        playIndex = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playIndex);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playIndex = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playIndex);
        if (getPlayAction().equals(action)) {
            if (playlist != null) {
                // Without TRACK_INDEX the playlist's current index is used, which is -1 when no
                // track has been chosen yet.
                playOrResume(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored while preparing, paused or stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT changes nothing when the playlist does not advance.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                skipped();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                skipped();
            }
        }
        // The system does not restart this service after killing it; a new start needs a new
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, while cacheService may still be set.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over the playlist (null clears it). The loaded track keeps playing; with auto-play on,
     * an idle service starts the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null player means idle; a loaded track is never replaced by a new playlist.
        if (playlist != null && autoPlay && player == null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track comes from the network rather than an asset or a cached file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean hasMedia() {
        return currentItem != null;
    }

    /** The loaded track, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Now-playing text: "artist - title" of the loaded track, or the "no track" text. */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An untitled track shows its URL, e.g. "Artist - track.mp3" or just "Title" without an
        // artist.
        String title = TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
        return TextUtils.isEmpty(currentItem.artist) ? title : currentItem.artist + " - " + title;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // Zero and negative durations, as MediaPlayer reports for streams, become -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            // The broadcast carries the requested position, since the player's own position
            // follows only once seekTo has completed.
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * MediaPlayer positions and durations are valid only after preparation, which these two states
     * imply.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Resumes the track at index when it is the paused one, keeps it when it is already on, else
     * plays it. Index -1 (no track chosen yet) starts the first track in play order.
     */
    private void playOrResume(int index) {
        if (index == -1 && playlist.advance(Playlist.AdvanceType.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Tracks are compared by path, not item: a different path or no player means a fresh load,
        // the same path is resumed or left playing.
        if (player == null || !pathOf(item).equals(trackPath)) {
            if (playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // A track the user picks starts a new shuffled order, so all the others follow it.
                playlist.setCurrentIndex(index);
                playlist.shuffle();
            }
            play(index);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** After PREVIOUS or NEXT: a loaded player moves on to the new track, an idle one only reports. */
    private void skipped() {
        if (player != null) {
            play(playlist.getCurrentIndex());
        } else {
            // The unchanged state is broadcast again so listeners see the playlist's new current
            // item.
            setState(state);
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Releasing first stops the old player from calling the shared listener once the fields
        // below describe the new track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        trackPath = pathOf(item);
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        // TRACK_CHANGED goes out before the Preparing state and the new title.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle());
        send(text);
        try {
            if (item.isAsset()) {
                streaming = false;
                AssetFileDescriptor fd = getAssets().openFd(trackPath);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player takes its own hold on the descriptor in setDataSource, so it can
                    // be closed here.
                    fd.close();
                }
            } else {
                File cached = cachedFile(item.url);
                // Only a track without an existing cached file counts as streaming.
                streaming = cached == null;
                player.setDataSource(streaming ? item.url : cached.getPath());
            }
            // Preparation runs in the background; onPrepared starts playback, onError ends in
            // fail().
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private String pathOf(AudioItem item) {
        // For example folder "jazz" and url "a.mp3" give "jazz/a.mp3"; remote URLs are used as
        // they are.
        return item.isAsset() && !TextUtils.isEmpty(playlist.folder) ? playlist.folder + "/" + item.url : item.url;
    }

    /** The file AudioCacheService downloaded for url, or null when there is none. */
    private File cachedFile(String url) {
        if (cacheService != null && cacheService.isCached(url)) {
            File file = new File(cacheService.getPath(url));
            // A cache entry alone is not enough, so the file must also still exist on disk.
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stop() {
        release();
        currentItem = null;
        trackPath = null;
        setState(PlaybackState.Stopped);
        // Bound clients keep the service alive after stopSelf.
        stopSelf();
    }

    /** Stops, then reports the track as unplayable (after the state, so the message stays shown). */
    private void fail() {
        // The title is taken before stop() clears currentItem, or the message would name the "no
        // track" text.
        String title = getTitle();
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        send(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playIndex);
        // currentItem is null once stopped.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            setState(PlaybackState.Playing);
        }

        /** At a track's end the playlist picks the next one from its repeat and shuffle modes. */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
                play(playlist.getCurrentIndex());
            } else {
                // When the playlist does not advance, playback ends and the service stops itself.
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
            // as well.
            return true;
        }
    }
}

package com.renvovik.jassbajwa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a repeat mode and a play order (sequential or
 * shuffled). Built by PlaylistExpander from the screen's resource arrays, saved and read back as
 * JSON by PlaylistLoader.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the expandable entries of a playlist are expanded. */
    public enum ExpansionType { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Connect timeout and read timeout for remote .m3u files, 15 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Application context for reading asset playlists on the manager's worker thread. */
    private static Context appContext;

    String id;
    String name;
    /** Asset folder of the tracks: the playlist id. */
    String folder;
    /** Class name of the screen that owns the playlist. */
    String className;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    String description;
    String category;
    String author;
    String artwork;
    String version;
    String source;
    String title;
    String creator;
    long lastModified;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex() does not check the range, so readers go through hasIndex(); -1 means no
     * current track.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; used in SHUFFLE mode. */
    private int[] order;

    private Playlist() {
    }

    /**
     * Called before the service's playlist is compared with a new one. Playlists are compared
     * on their own fields, so nothing has to be prepared.
     */
    static void prepareSync() {
    }

    /** True when one of the track types is PLAYLIST, i.e. the tracks need the EXPAND step. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Kept so that openM3u() can later open assets on the worker thread without a Context.
        appContext = context.getApplicationContext();
        for (String type : context.getResources().getStringArray(typesResId)) {
            // Surrounding spaces are trimmed. A name that is not a Source throws
            // IllegalArgumentException.
            if (AudioItem.Source.valueOf(type.trim()) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when no track is current. */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return hasIndex(index) && index == currentIndex;
    }

    AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    /** The index of this very item object, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist identity (id); false for null. */
    boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other is this very playlist object. */
    boolean isEqualTo(Playlist other) {
        return other == this;
    }

    /** Same tracks in the same play order, so the other list needs no shuffle of its own. */
    boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // Two null orders count as equal, so two sequential lists with the same tracks match.
        return Arrays.equals(order, other.order);
    }

    /**
     * Draws a new shuffled play order. The current track stays current and comes first, so the
     * other tracks all play after it. The list itself keeps its order.
     */
    void shuffle() {
        // Example with 4 items and current 2: the others (0, 1, 3) are shuffled, say to 3, 0, 1,
        // and order becomes 2, 3, 0, 1.
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        // With no current track (-1), every index is shuffled and none is moved to the front.
        if (hasIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on and wraps at the end.
     * AUTOMATIC (end of track) obeys the repeat mode: ONE_TRACK keeps the track, ALL_TRACKS wraps,
     * OFF stops at the end.
     * @return whether there is a track to play next
     */
    boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track is current. Otherwise it moves on as OFF does.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf() gives -1, so play starts at position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example with 3 tracks at position 2: the next position is 3. AUTOMATIC stops here
            // unless the mode is ALL_TRACKS, and MANUAL wraps to 0.
            if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last one. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track this is -2, which also wraps to the last track.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    private boolean shuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        // The order is redrawn whenever the item count changes, so it always covers every index
        // once.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Position of an item index in play order; -1 when it is not in the list. */
    private int positionOf(int index) {
        if (!shuffled()) {
            // In sequential order, position and index are the same.
            return hasIndex(index) ? index : -1;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; callers wrap it before the call.
        return shuffled() ? order[position] : position;
    }

    private static boolean isHttp(String file) {
        return file.startsWith("http://") || file.startsWith("https://");
    }

    /**
     * Builds a Playlist. The screens use it as a builder (Context constructor); the playlist
     * managers use it to expand the PLAYLIST entries (.m3u files in the assets folder or at an
     * http(s) URL) into tracks on their worker thread, where cancel() may be called from the main
     * thread.
     */
    public static class PlaylistExpander {
        /** Playlist id, also its asset folder. */
        String key;
        ExpansionType type = ExpansionType.AUTOMATIC;
        PlaylistMode playlistMode;
        RepeatMode repeatMode;
        String className;
        String description;
        String category;
        String author;
        String artwork;
        String version;
        String source;
        String title;
        long lastModified;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private boolean expanded;
        /**
         * These flags are written on the worker thread and read or set from the main thread, hence
         * volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        PlaylistExpander(Context context) {
            // Sets the shared static context that openM3u() uses to open assets.
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Adds the four parallel resource arrays as tracks, without expanding anything. */
        PlaylistExpander setResourceInfo(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // titles, descriptions and types must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Source.valueOf(types[i].trim()), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the entries as tracks, replacing each PLAYLIST entry by the tracks of its .m3u
         * file. An entry that cannot be read is left out. Stops early when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            expanded = true;
            // Cancellation is checked between entries, and entries added so far are kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.valueOf(types[i].trim());
                if (source != AudioItem.Source.PLAYLIST) {
                    items.add(new AudioItem(source, files[i], titles[i], descriptions[i]));
                    continue;
                }
                // running is true only while a single .m3u file is being read.
                running = true;
                try {
                    readM3u(files[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    running = false;
                }
            }
            started = false;
            return this;
        }

        /**
         * The built Playlist; without tracks it is the unexpanded placeholder carrying id and
         * modes. Null when expand() produced no track.
         */
        Playlist build() {
            // Only an expanded builder with no items gives null. A builder filled by
            // setResourceInfo() alone may build an empty placeholder.
            if (expanded && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            playlist.name = name;
            playlist.className = className;
            // Unset modes keep Playlist's defaults, SEQUENTIAL and OFF.
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.source = source;
            playlist.title = title;
            playlist.lastModified = lastModified;
            // The AudioItem objects are shared with the builder. currentIndex starts at -1.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** expand() has begun and not yet returned. */
        boolean isStarted() {
            return started;
        }

        /** expand() is reading a playlist file. */
        boolean isRunning() {
            return running;
        }

        /**
         * Parses an M3U file: "#EXTINF:secs,title" names the next entry; -1 seconds marks a live
         * stream, other http(s) entries are remote files, relative entries are assets.
         */
        private void readM3u(String file, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openM3u(file), "UTF-8"));
            try {
                String title = null;
                String seconds = "";
                String line;
                // Cancellation is checked before each line, and tracks read so far are kept.
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Drops a byte order mark, which would otherwise hide a leading #EXTINF.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters. Example: "#EXTINF:-1,Radio One" gives
                        // seconds "-1" and title "Radio One". Without a comma the title is null.
                        seconds = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Only the first word of seconds counts, so "-1 tvg-id=x" still marks a
                        // live stream.
                        AudioItem.Source source = seconds.split("\\s")[0].equals("-1") ? AudioItem.Source.LIVE_STREAM
                            : isHttp(line) ? AudioItem.Source.REMOTE_FILE : AudioItem.Source.ASSET;
                        items.add(new AudioItem(source, line, title != null ? title : line, description));
                        // Title and duration apply to the one entry that follows them only.
                        title = null;
                        seconds = "";
                    }
                }
            } finally {
                reader.close();
            }
        }

        private InputStream openM3u(String file) throws IOException {
            if (isHttp(file)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 fails this entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                return connection.getInputStream();
            }
            // Assets need the static context set by isExpandable() or by the Context constructor.
            if (appContext == null) {
                throw new FileNotFoundException(file);
            }
            // Relative entries sit under the playlist's own asset folder. Example: key "jazz" and
            // file "a.m3u" open "jazz/a.m3u".
            return appContext.getAssets().open(key + "/" + file);
        }
    }

    /**
     * Saves a Playlist as JSON in app-private storage and reads it back. open() reads the file
     * and its save time; readPlaylist() then builds the Playlist. state may be set to CANCELLED
     * from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED state set by another thread is seen by the read loops.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /** Save time of the file, epoch milliseconds. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp. FileNotFoundException when there is no such file. */
        void open(Context context, String fileName) throws IOException {
            // The state moves to STARTED only on success. A cancel returns early, leaves json
            // unset and keeps CANCELLED.
            moveTo(LoaderState.RUNNING);
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp fails as a JSONException, rethrown as
                // IOException.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.STARTED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Builds the Playlist from the file read by open(). */
        Playlist readPlaylist(Context context) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                // open() must have succeeded first, because json is only set there.
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // Keys that save() left out because their value was null come back as null here.
                result.id = p.optString("id", null);
                result.name = p.optString("name", null);
                result.folder = p.optString("folder", null);
                result.className = p.optString("className", null);
                // A missing or unknown enum name fails the whole read.
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                result.playlistMode = PlaylistMode.valueOf(p.getString("playlistMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(p.getString("playbackState"));
                result.currentIndex = p.getInt("currentIndex");
                result.description = p.optString("description", null);
                result.category = p.optString("category", null);
                result.author = p.optString("author", null);
                result.artwork = p.optString("artwork", null);
                result.version = p.optString("version", null);
                result.source = p.optString("source", null);
                result.title = p.optString("title", null);
                result.creator = p.optString("creator", null);
                result.lastModified = p.getLong("lastModified");
                JSONArray array = p.getJSONArray("items");
                // After a cancel, the partial list is still returned, and the state stays
                // CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")), o.optString("url", null),
                        o.optString("title", null), o.optString("description", null));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    result.items.add(item);
                }
                moveTo(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        void save(Context context, String fileName) throws IOException {
            // Needs the Playlist constructor, since the loader reads every field from that
            // playlist.
            moveTo(LoaderState.RUNNING);
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("folder", playlist.folder);
                p.put("className", playlist.className);
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("playlistMode", playlist.playlistMode.name());
                p.put("playbackState", playlist.playbackState.name());
                p.put("currentIndex", playlist.currentIndex);
                // put() with a null value leaves the key out of the file.
                p.put("description", playlist.description);
                p.put("category", playlist.category);
                p.put("author", playlist.author);
                p.put("artwork", playlist.artwork);
                p.put("version", playlist.version);
                p.put("source", playlist.source);
                p.put("title", playlist.title);
                p.put("creator", playlist.creator);
                p.put("lastModified", playlist.lastModified);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("source", item.source.name());
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    array.put(o);
                }
                p.put("items", array);
                // Stamped just before the write; open() reads it back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("timestamp", timestamp);
                root.put("playlist", p);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A read, parse or write error happened. */
        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The file is open and its playlist not yet read. */
        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        /** Reading or writing is under way. */
        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancellation from another thread is never overwritten. */
        private void moveTo(LoaderState next) {
            // Once CANCELLED, the state never changes again, so a cancelled loader stays
            // cancelled.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }
}

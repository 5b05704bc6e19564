/*
 * Each source URL maps to one CacheItem in a HashMap, and every access happens under the object's
 * monitor. setItemProgress, setStatus, setPath and generatePath create a missing entry.
 * setProgress and setDownloaded only change an entry that already exists. The two status setters
 * update the entry under the lock and then tell the listener after releasing it. The binary file
 * and the Parcel both write the same five fields per entry in the same order and read them back in
 * that order.
 */
package com.renvovik.jassbajwa;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe in-memory {@link AudioCache}. It travels in Intents as a Parcelable (without its
 * listener) and is stored by {@link AudioCacheSaver} / read by {@link AudioCacheLoader} in a small
 * binary format. Its directory is the "audio" folder of the app's cache directory (found through
 * the context NetworkState keeps); a parcelled map carries it along.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * read rejects a stream whose first int differs from this value with an IOException, which
     * AudioCacheLoader reports as ERROR.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Null until getCacheDirectory computes it or a parcel brings it along; the binary file never
     * carries it.
     */
    private String directory;
    /**
     * Volatile because notifyStatus reads it outside the lock, so a listener set on another thread
     * is seen.
     */
    private volatile StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean isCached(String filename) {
        CacheItem item = items.get(filename);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String filename) {
        CacheItem item = items.get(filename);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTempPath(String filename) {
        // getPath gives "" for an unknown entry, so no temp path is ever built from an empty path.
        String path = getPath(filename);
        return path.length() > 0 ? path + ".part" : "";
    }

    @Override
    public synchronized String getCacheDirectory() {
        if (directory == null) {
            // Needs NetworkState.appContext to be set by the first call; the result is kept, so
            // later calls skip the lookup.
            directory = new File(NetworkState.appContext.getCacheDir(), "audio").getPath();
        }
        return directory;
    }

    @Override
    public synchronized String generatePath(String filename) {
        String name = Uri.parse(filename).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".hidden" whole as the base; an extension counts at most 10
        // characters including the dot.
        String ext = dot > 0 && name.length() - dot <= 10 ? name.substring(dot) : "";
        String base = name.substring(0, name.length() - ext.length());
        if (base.length() > 64) {
            base = base.substring(0, 64);
        } else if (base.length() == 0) {
            base = "track";
        }
        File dir = new File(getCacheDirectory());
        File file = new File(dir, base + ext);
        // Tries base-1, base-2 and so on. If "a.mp3" exists on disk and another URL holds
        // "a-1.mp3", the result is "a-2.mp3". The entry's own current path never counts as taken.
        for (int i = 1; file.exists() || isTaken(file.getPath(), filename); i++) {
            file = new File(dir, base + "-" + i + ext);
        }
        // The path is stored inside the same synchronized call, so another thread's generatePath
        // already sees it as taken.
        entry(filename).path = file.getPath();
        return file.getPath();
    }

    /**
     * Callers hold the lock. This scans every entry, so its cost grows with the cache size.
     */
    private boolean isTaken(String path, String owner) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (path.equals(e.getValue().path) && !e.getKey().equals(owner)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // Returns a new object rather than the stored entry.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public synchronized void setProgress(String filename, int progress) {
        CacheItem item = items.get(filename);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setItemProgress(String filename, int progress, CacheItem.Status status) {
        // Both fields change under one lock, so a reader never sees the new progress paired with
        // the old status.
        synchronized (this) {
            CacheItem item = entry(filename);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(filename, status);
    }

    @Override
    public void setStatus(String filename, CacheItem.Status status) {
        synchronized (this) {
            entry(filename).status = status;
        }
        notifyStatus(filename, status);
    }

    @Override
    public synchronized void setPath(String filename, String path) {
        entry(filename).path = path;
    }

    @Override
    public synchronized void setDownloaded(String filename, boolean state) {
        CacheItem item = items.get(filename);
        if (item != null) {
            item.downloaded = state;
        }
    }

    /**
     * Callers must hold the lock, because the HashMap itself is not synchronized.
     */
    private CacheItem entry(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    /** Called outside the lock, so a listener may call back into the map from any thread. */
    private void notifyStatus(String filename, CacheItem.Status status) {
        StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(filename, status);
        }
    }

    /**
     * Writes all entries (AudioCacheSaver). The directory is not stored: a loaded map takes the
     * app's current cache directory.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The layout is version, entry count, and then for each entry its key, status name,
        // downloaded flag, path and progress; read expects exactly this order.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what {@link #write} wrote (AudioCacheLoader). A download cannot still be running after
     * the map was stored, so DOWNLOADING comes back as QUEUED, to be started again.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            // An unknown status name makes valueOf throw, and AudioCacheLoader's catch-all turns
            // that into an ERROR reply.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The directory may still be null here; the receiving map then computes it on first use.
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.directory = in.readString();
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readString();
                CacheItem item = new CacheItem();
                // Unlike read, the Parcel form keeps DOWNLOADING as it is.
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

package com.renvovik.jassbajwa;

/**
 * The audio cache: one {@link CacheItem} per track, keyed by the track's source URL (the
 * "filename" parameters), plus the directory the downloaded files go to.
 */
public interface AudioCache {
    /** Sets the one listener told by {@link #setStatus}/{@link #setItemProgress}; null clears it. */
    void setListener(StatusListener listener);

    /**
     * True when the URL has an entry of any status. Only generatePath, setPath, setStatus and
     * setItemProgress create entries. setProgress and setDownloaded do nothing for an unknown URL,
     * so one of the others must come first.
     */
    boolean contains(String filename);

    /** True when the entry is flagged downloaded. */
    boolean isCached(String filename);

    /** The entry's status, NONE when unknown. */
    CacheItem.Status getStatus(String filename);

    /** The entry's local file path, "" when there is none. */
    String getPath(String filename);

    /** Where the file is written while it downloads (the path plus ".part"), "" when there is no path. */
    String getTempPath(String filename);

    /** The directory the cached files live in. */
    String getCacheDirectory();

    /**
     * A new path in the cache directory, keeping the URL's extension, used by no file and no other
     * entry. It is stored as the entry's path at once, so two downloads never get the same path.
     */
    String generatePath(String filename);

    /** A copy of the entry, {@link CacheItem#empty()} when unknown. */
    CacheItem getItem(String filename);

    /** Stores the playback position of a known entry. */
    void setProgress(String filename, int progress);

    /** Stores position and status (creating the entry) and tells the listener. */
    void setItemProgress(String filename, int progress, CacheItem.Status status);

    /** Stores the status (creating the entry) and tells the listener. */
    void setStatus(String filename, CacheItem.Status status);

    /** Stores the path, creating the entry. */
    void setPath(String filename, String path);

    /** Sets the downloaded flag of a known entry. */
    void setDownloaded(String filename, boolean state);
}

package com.renvovik.jassbajwa;

/**
 * Told when a cache entry's status changes. The file name is the track's source URL.
 */
public interface StatusListener {
    /**
     * filename is the source URL, not a path on disk.
     */
    void onStatusChanged(String filename, CacheItem.Status status);
}

package com.renvovik.jassbajwa;

/**
 * One entry of the audio cache: the track's cache/player status, whether its file is downloaded,
 * the local file path and the stored playback position.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    CacheItem() {
    }

    /**
     * A field-by-field copy; all fields are primitives, an enum or a String, so the copy and the
     * original change independently.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        downloaded = other.downloaded;
        path = other.path;
        progress = other.progress;
    }

    /** A fresh "no entry" item. */
    public static CacheItem empty() {
        // A new instance on each call, so callers may change it freely.
        return new CacheItem();
    }
}

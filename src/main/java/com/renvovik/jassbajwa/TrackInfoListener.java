package com.renvovik.jassbajwa;

/** Receives the tags of a track, or null when they could not be read. */
interface TrackInfoListener {
    /**
     * Each field of a non-null info may itself be null.
     */
    void onInfoLoaded(TrackInfo info);
}

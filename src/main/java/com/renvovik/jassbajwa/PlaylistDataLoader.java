package com.renvovik.jassbajwa;

/** Holds the callback through which stream statistics for the track-info dialog arrive. */
final class PlaylistDataLoader {
    /** Gets the parsed statistics, or the fetched text and a negative code when they failed. */
    interface PlaylistCallback {
        void onLoaded(IcyMetadata data);

        /**
         * errorCode is negative, and html holds the text that failed to parse.
         */
        void onError(String html, int errorCode);
    }
}

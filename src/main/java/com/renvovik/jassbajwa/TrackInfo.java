package com.renvovik.jassbajwa;

import android.media.MediaMetadataRetriever;

/** Artist, album and year read from an audio file's own tags (each may be null). */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * The retriever must already have its data source set. Each key missing from the file gives
     * null.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

package com.renvovik.jassbajwa;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file over HTTP into a {@link TrackInfo}, or null when
 * they cannot be read, and hands it to the listener.
 */
final class RemoteMetadataTask extends BackgroundTask<String> {
    RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers overload takes an http(s) URL; an empty map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release() runs on every path, success or failure, so the retriever is always
                // freed.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
    }
}

package com.renvovik.jassbajwa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset file into a {@link TrackInfo} (null when unreadable), hands it to the
 * listener and closes the descriptor.
 */
final class AssetInfoTask extends BackgroundTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing is left to do with them.
            }
        }
    }
}

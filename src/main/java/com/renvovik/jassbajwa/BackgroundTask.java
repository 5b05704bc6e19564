package com.renvovik.jassbajwa;

import android.os.AsyncTask;

/**
 * A track-info task: runs in the background and hands its result, on the main thread, to the kind
 * of callback it was made with. None is called once the task has been cancelled.
 */
abstract class BackgroundTask<P> extends AsyncTask<P, Void, Object> {
    /** Called when the task has finished; the result is in {@link #getResult()}. */
    interface OnTaskFinishedListener {
        void onTaskFinished(BackgroundTask task);
    }

    private MetadataTaskHandler handler;
    private OnTaskFinishedListener listener;
    private TrackInfoListener infoListener;
    private Object result;

    BackgroundTask(MetadataTaskHandler handler) {
        this.handler = handler;
    }

    BackgroundTask(OnTaskFinishedListener listener) {
        this.listener = listener;
    }

    /** For a task whose result is a {@link TrackInfo} (or null). */
    BackgroundTask(TrackInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /** The result of doInBackground, or null before the task has finished. */
    Object getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is stored before the callback so an OnTaskFinishedListener can read it
        // through getResult().
        this.result = result;
        // Exactly one listener is set, by the constructor used. The handler gets null for any
        // result that is not IcyMetadata; the info listener needs a TrackInfo or null.
        if (handler != null)
            handler.onMetadataTaskResult(result instanceof IcyMetadata ? (IcyMetadata)result : null);
        else if (listener != null)
            listener.onTaskFinished(this);
        else
            infoListener.onInfoLoaded((TrackInfo)result);
    }
}

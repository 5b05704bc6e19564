package com.renvovik.jassbajwa;

import android.os.AsyncTask;

/**
 * A track-info task: runs in the background and hands its result, on the main thread, to either
 * kind of callback the screens use. Neither is called once the task has been cancelled.
 */
abstract class BackgroundTask<P> extends AsyncTask<P, Void, Object> {
    /** Called when the task has finished; the result is in {@link #getResult()}. */
    interface OnTaskFinishedListener {
        void onTaskFinished(BackgroundTask task);
    }

    private final MetadataTaskHandler handler;
    private final OnTaskFinishedListener listener;
    private Object result;

    BackgroundTask(MetadataTaskHandler handler) {
        this.handler = handler;
        this.listener = null;
    }

    BackgroundTask(OnTaskFinishedListener listener) {
        this.handler = null;
        this.listener = listener;
    }

    /** The result of doInBackground, or null before the task has finished. */
    Object getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        this.result = result;
        if (handler != null)
            handler.onMetadataTaskResult(result instanceof IcyMetadata ? (IcyMetadata)result : null);
        else
            listener.onTaskFinished(this);
    }
}

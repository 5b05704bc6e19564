package com.renvovik.jassbajwa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static view of the device's network state, read from the system ConnectivityManager. It keeps
 * the application context given to {@link #init(Context)}, which AndromoActivity calls in onCreate.
 */
public final class NetworkState {
    /** The application context; AudioCacheMap also takes its cache directory from it. */
    static volatile Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // init() must have run first, since appContext is used here without a null check.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // With no active network the call gives null, and that counts as disconnected.
        return info != null && info.isConnected();
    }

    /** Whether the audio cache can be used: its directory (AudioCacheMap's) exists or can be made. */
    public static boolean isCacheAvailable() {
        File dir = new File(new AudioCacheMap().getCacheDirectory());
        // mkdirs() runs only when the directory is missing, and gives false when it cannot be
        // created.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Whether downloads may start now. The app has no setting that restricts downloads to Wi-Fi,
     * so any connection (Wi-Fi or mobile) allows them.
     */
    public static boolean isMobileDownloadEnabled() {
        return isConnected();
    }
}

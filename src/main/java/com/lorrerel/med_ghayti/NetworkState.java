package com.lorrerel.med_ghayti;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * What the network and the cache's storage allow right now, read through the application context.
 */
public class NetworkState {

    /** True while any network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the folder where the cache service keeps its files is there, or can be made, and
     * can be written. The network plays no part.
     */
    public static boolean isStorageAvailable() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /** True while the connected network is Wi-Fi, the only one queued downloads start on. */
    public static boolean canDownload() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

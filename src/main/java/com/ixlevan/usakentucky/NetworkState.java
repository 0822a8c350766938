/*
 * Answers two static yes/no checks, network and storage, reading system state on every call with
 * nothing cached.
 */
package com.ixlevan.usakentucky;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** The two conditions the audio cache works under: a network to download over and storage to keep files on. */
public class NetworkState {

    /** Whether a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) RadioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no default network; a network still connecting counts
        // as absent.
        return network != null && network.isConnected();
    }

    /** Whether external storage, where the cached files are kept, is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        // A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

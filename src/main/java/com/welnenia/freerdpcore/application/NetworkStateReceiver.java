/*
 * Answers whether any network the connectivity service lists uses a given transport, Wi-Fi or
 * Ethernet, by checking each network's capabilities in turn.
 */
package com.welnenia.freerdpcore.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells whether a Wi-Fi or an Ethernet network is connected, from the platform's connectivity state.
 */
public class NetworkStateReceiver {

    public static boolean isWlanConnected(Context context) {
        return isConnected(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isEthernetConnected(Context context) {
        return isConnected(context, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    private static boolean isConnected(Context context, int transport) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // The capabilities can be null for a network the service no longer knows, so such
            // entries are skipped. The first network with the transport ends the scan.
            if (capabilities != null && capabilities.hasTransport(transport))
                return true;
        }
        return false;
    }
}

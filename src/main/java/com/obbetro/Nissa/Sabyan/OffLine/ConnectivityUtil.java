/*
 * Answers network questions from the active NetworkInfo of the system ConnectivityManager. Each
 * call looks the state up afresh and holds nothing. The Context is obtained by reflection instead
 * of from the caller.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the audio cache goes by. The callers pass no Context, so the application
 * context is taken from the running app.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True while the active network is Wi-Fi and connected.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A connected network of another type, such as mobile data, gives false.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True while the active network is connected, so data can be sent now.
     */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        // Unlike isConnected, a network that is still connecting gives false here.
        return info != null && info.isConnected();
    }

    /**
     * True while a network is connected or connecting.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager)
                appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network the result is null, and all three
        // checks then return false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * The application context: the Application that ActivityThread.currentApplication() gives.
     */
    static Context appContext() {
        try {
            // A reflective static call, invoked with a null receiver. Any exception from the
            // lookup or the call is wrapped in an IllegalStateException, so callers need not catch
            // reflection exceptions.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application context", e);
        }
    }
}

/*
 * Reports whether the device has an active, connected network, either for a given context or, when
 * none is given, for the process's application found by reflection. Any failure along the way
 * answers false.
 */
package com.almedor.be_npero;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * Checks the connection through the application of this process.
     */
    static boolean isConnected() {
        try {
            // currentApplication is static, hence the null receiver. It can return null before the
            // application exists, and that counts as offline.
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application != null && isConnected((Context) application);
        }
        catch (ReflectiveOperationException e) {
            return false;
        }
    }

    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

package com.lws.allenglish.util.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or "disconnect" when no network is
     * connected. Never null: callers compare it with "disconnect".
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "disconnect";
        }
        // A NetworkInfo made without a type name (as test hosts make them) is named by its type.
        return info.getTypeName() != null ? info.getTypeName() : String.valueOf(info.getType());
    }
}

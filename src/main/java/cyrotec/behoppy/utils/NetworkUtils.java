package cyrotec.behoppy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when the active network is connected. A null context (detached fragment) counts as
     * offline.
     */
    public static boolean isOnline(Context context) {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline. Connected means the link is up, not
        // that the server is reachable.
        return info != null && info.isConnected();
    }
}

/*
 * Holds the application context, set in onCreate, and a visible-activity flag that activityResumed
 * and activityPaused switch.
 */
package cyrotec.behoppy.utils;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static boolean activityVisible;
    /**
     * Null until onCreate has run.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Application context kept for the helpers that have no Context of their own (analytics).
     */
    public static Context getContext() {
        return context;
    }

    public static boolean isActivityVisible() {
        // Only as current as the last call to activityResumed or activityPaused.
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}

package cyrotec.behoppy;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cyrotec.behoppy.utils.MyApplication;

/**
 * Trackers do Google Analytics. O tracker é criado no primeiro uso com o contexto da aplicação.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    // Placeholder property id; replace with the app's own to send real data.
    private static final String TRACKING_ID = "UA-00000000-0";

    private static AnalyticsTrackers sInstance;

    private final Tracker appTracker;

    private AnalyticsTrackers() {
        appTracker = GoogleAnalytics.getInstance(MyApplication.getContext()).newTracker(TRACKING_ID);
    }

    /**
     * Synchronized so two first calls at once still build a single tracker; every later call
     * returns that same instance.
     */
    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null)
            sInstance = new AnalyticsTrackers();
        return sInstance;
    }

    /**
     * Every target gets the one app tracker, since APP is the only Target value.
     */
    public Tracker get(Target target) {
        return appTracker;
    }
}

package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Batch push SDK: the lifecycle calls do nothing, a push is an Intent carrying a
// "msg" or "title" extra, and the user data is kept in memory. Needs no start call.
public final class Batch {

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Push {

        public static boolean shouldDisplayPush(Context context, Intent intent) {
            return intent != null && (intent.hasExtra("msg") || intent.hasExtra("title"));
        }

        // Copies the push extras onto the Intent that opens the app.
        public static void appendBatchData(Intent from, Intent to) {
            to.putExtras(from);
        }

        public static void onNotificationDisplayed(Context context, Intent intent) {
        }
    }

    public static final class User {

        static String identifier;
        static final Map<String, Object> attributes = new HashMap<String, Object>();

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }
    }
}

package cyrotec.behoppy.utils;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoPost;

/**
 * Turns push data into a message of the queue. Push extras (all Strings):
 * title, msg, type (badge, success, coin, error; default success),
 * deep_link (e.g. behoppy://search/ipa, behoppy://beer, behoppy://profile, behoppy://scan_success),
 * beer (a Beer JSON object), post (a Post JSON object).
 */
public class DeepLink {

    /** A push received while the app is visible. */
    public static Intent processIntentFromBatch(Context context, Intent push, String action) {
        Intent messageIn = new Intent(action);
        String type = push.getStringExtra("type");
        // A missing or empty type defaults to "success".
        messageIn.putExtra("type", type == null || type.isEmpty() ? "success" : type);
        messageIn.putExtra("title", push.getStringExtra("title"));
        messageIn.putExtra("message", push.getStringExtra("msg"));
        messageIn.putExtra("deep_link", push.getStringExtra("deep_link"));
        // Malformed beer or post JSON is ignored and the text extras are still returned. A failure
        // in beer also skips post.
        try {
            if (push.hasExtra("beer"))
                messageIn.putExtra("beer", HoBeer.GetObjectJson(new JSONObject(push.getStringExtra("beer"))));
            if (push.hasExtra("post"))
                messageIn.putExtra("post", HoPost.GetObjectJson(new JSONObject(push.getStringExtra("post"))));
        } catch (Exception e) {
        }
        return messageIn;
    }

    /** The launch intent of a tapped notification; null when it carries no push data. */
    public static Intent processIntentFromClickNotification(Context context, Intent launch, String action) {
        // Only a launch carrying msg, title or deep_link is treated as a push. An ordinary launch
        // gives null.
        if (launch == null || !(launch.hasExtra("msg") || launch.hasExtra("title") || launch.hasExtra("deep_link")))
            return null;
        return processIntentFromBatch(context, launch, action);
    }
}

/*
 * Handles an incoming push intent on the IntentService worker thread. When Batch says the push
 * should be shown, the path depends on whether an activity is visible. If one is, a processed
 * intent is queued on the Api singleton and verifyMessages is called. If not, a system
 * notification is posted, and tapping it opens MainActivity or LoginActivity with the push's Batch
 * data. The finally block completes the wakeful intent on every path, including when the push is
 * not shown or a step throws.
 */
package cyrotec.behoppy.ui;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.batch.android.Batch;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.DeepLink;
import cyrotec.behoppy.utils.MyApplication;

public class PushService extends IntentService {

    public PushService() {
        // The name passed to IntentService names its worker thread.
        super("PushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (Batch.Push.shouldDisplayPush(this, intent)) {

                if (MyApplication.isActivityVisible()) {

                    Intent messageIn = DeepLink.processIntentFromBatch(this, intent, "message_receiver");

                    // The shared message list on the Api singleton is created on first use, then
                    // each visible-app push is appended to it.
                    if (Api.getInstance().messages == null) {
                        Api.getInstance().messages = new ArrayList<Intent>();
                    }
                    Api.getInstance().messages.add(messageIn);
                    Api.getInstance().verifyMessages(this);

                }else{
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                    mBuilder.setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(intent.getStringExtra("title"))
                            .setContentText(intent.getStringExtra("msg"));


                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.bigText(intent.getStringExtra("msg"));
                    mBuilder.setStyle(bigStyle);

                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

                    // The sound comes from a raw resource through an android.resource URI built
                    // from the package name and resource id.
                    Uri uri = Uri.parse("android.resource://"+getPackageName()+"/"+ R.raw.notification);
                    mBuilder.setSound(uri);

                    mBuilder.setAutoCancel(true);

                    // A stored user picks the target: a logged-in user goes to MainActivity,
                    // anyone else to LoginActivity.
                    HoUser user = HoUser.GetMyUser(this);

                    Intent resultIntent;
                    if(user != null){
                        resultIntent = new Intent(this, MainActivity.class);
                    }else{
                        resultIntent = new Intent(this, LoginActivity.class);
                    }
                    // Batch's push data is copied onto the tap intent so that the activity it
                    // opens receives it.
                    Batch.Push.appendBatchData(intent, resultIntent);

                    // A random id in [0, Integer.MAX_VALUE) keeps pushes from replacing each
                    // other; for example, Math.random() of 0.5 gives 1073741823.
                    int mNotificationId = (int) (Math.random() * Integer.MAX_VALUE);

                    // The notification's id is the request code, so each notification keeps its
                    // own PendingIntent and its own push's extras.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    this,
                                    mNotificationId,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    notificationManager.notify(mNotificationId, mBuilder.build());

                    // Batch is told about the shown notification with the same intent that carries
                    // its data.
                    Batch.Push.onNotificationDisplayed(this, resultIntent);
                }
            }
        } finally {
            PushReceiver.completeWakefulIntent(intent);
        }
    }
}

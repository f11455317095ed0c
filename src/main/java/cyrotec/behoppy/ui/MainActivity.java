/*
 * Hosts the CarouselFragment that holds the app's tabs. On a fresh start it passes the fragment
 * the tab from the "tab" extra; after recreation it takes back the fragment the system restored. A
 * local receiver, registered in onCreate and removed in onDestroy, handles "message_receiver"
 * broadcasts by showing the next message or running a deep link through the fragment.
 * verifyDeepLink writes into carouselFragment, so it must run after that field is set.
 */
package cyrotec.behoppy.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import cyrotec.behoppy.R;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.BaseActivity;
import cyrotec.behoppy.utils.CarouselFragment;
import cyrotec.behoppy.utils.DeepLink;

public class MainActivity extends BaseActivity {

    public CarouselFragment carouselFragment;
    private int tabToGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        tabToGo = intent.getIntExtra("tab", 0);

        setStatusBarColor(this, R.color.black);

        if (savedInstanceState == null) {
            initScreen();
        } else {
            List<Fragment> listFragment = getSupportFragmentManager().getFragments();
            // After recreation the fragment manager already holds the carousel, and the first
            // fragment in its list is taken as it.
            carouselFragment = (CarouselFragment) listFragment.get(0);
        }

        verifyDeepLink(getIntent());

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("message_receiver"));

        Intent i = getIntent();
        i.getAction();
        i.getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void initScreen() {
        carouselFragment = new CarouselFragment();
        carouselFragment.tabToGo = tabToGo;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, carouselFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The carousel handles back first; the activity's default back runs only when it returns
        // false.
        if (!carouselFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("type_broadcast")) {
                if (intent.getStringExtra("type_broadcast").equalsIgnoreCase("call_messages")) {
                    callNextMessage();
                } else if (intent.getStringExtra("type_broadcast").equalsIgnoreCase("process_deep_link")) {
                    if (carouselFragment != null) {
                        // A deep link runs only while the shared message list is non-empty, and
                        // the handled intent is then removed from that list.
                        if (Api.getInstance().messages.size() > 0) {
                            carouselFragment.intentToPerform = intent;
                            carouselFragment.performDeepLink();
                            Api.getInstance().messages.remove(intent);
                        }
                    }
                }
            }
        }
    };

    public void verifyDeepLink(Intent intent) {
        // Stores the deep link built from the launching intent for the carousel to perform later,
        // then cancels all notifications this app has posted.
        carouselFragment.intentToPerform = DeepLink.processIntentFromClickNotification(this, intent, "message_receiver");

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}

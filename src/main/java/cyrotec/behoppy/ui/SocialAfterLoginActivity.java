/*
 * Runs a step-by-step flow of fragments after a social login, starting with AskContactFragment in
 * the content area. pushFragment puts each later step on the back stack so that Back returns to
 * the previous one, and skip leaves for MainActivity. While started, the activity listens for
 * local broadcasts and calls callNextMessage when one carries the type call_messages.
 */
package cyrotec.behoppy.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import cyrotec.behoppy.R;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.BaseActivity;

public class SocialAfterLoginActivity extends BaseActivity {

    private LocalBroadcastManager lbm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setStatusBarColor(this, R.color.black);

        lbm = LocalBroadcastManager.getInstance(this);
        // After the activity is recreated, the fragment manager restores the fragment that was
        // shown, so adding AskContactFragment again would stack a second copy.
        if(savedInstanceState != null) return;

        AskContactFragment fragment = new AskContactFragment();
        AnalyticsUtil.trackScreen(fragment);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content,
                        fragment)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not handled.
        lbm.registerReceiver(broadcastReceiver,
                new IntentFilter("message_receiver"));
    }

    @Override
    protected void onStop() {
        lbm.unregisterReceiver(broadcastReceiver);
        super.onStop();
    }


    public void pushFragment(SocialAfterLoginFragment fragment) {
        AnalyticsUtil.trackScreen(fragment);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, fragment)
                .commit();
    }

    public void skip() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this flow off the task, so pressing Back in MainActivity does not return
        // here.
        finish();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type_broadcast");
            if(type != null) {
                if(type.equalsIgnoreCase("call_messages")) callNextMessage();
            }
        }
    };

    public static abstract class SocialAfterLoginFragment extends Fragment implements AnalyticsUtil.GaScreen {

        /**
         * The cast holds only while the fragment is attached to this activity.
         */
        protected SocialAfterLoginActivity getSocialAfterLoginActivity() {
            return (SocialAfterLoginActivity) getActivity();
        }
    }
}

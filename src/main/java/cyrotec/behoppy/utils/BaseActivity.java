/*
 * Base class for the app's activities. It sets the default font, keeps the shared Api user across
 * creation and state saving, forwards lifecycle events to the Batch SDK, and hides the keyboard
 * when non-input views are touched. It also drains the shared Api.getInstance().messages queue one
 * entry at a time. callNextMessage shows the head entry as a badge dialog or a top snackbar, and
 * closing either one calls removeLastAndCallNext, which drops the head and shows the next entry.
 * The head stays in the list while it is displayed, so the deep-link tap can still read it.
 */
package cyrotec.behoppy.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.batch.android.Batch;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.dialogs.BadgeDialog;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontsOverride.overrideDefaultFont(this);
        Api api = Api.getInstance();
        // An already loaded user is kept; the user is read through HoUser.GetMyUser only when the
        // shared field is null.
        api.user = api.user != null ? api.user : HoUser.GetMyUser(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the user that onSaveInstanceState stored under the same "user" key, replacing
        // whatever the shared field held.
        Api.getInstance().user = savedInstanceState.getParcelable("user");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("user", Api.getInstance().user);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // This runs on every resume, so views added since the last pass also get the
        // keyboard-hiding listener.
        setupUI(findViewById(android.R.id.content));

        // register activity
        if (this instanceof AnalyticsUtil.GaScreen) {
            // Only activities that implement GaScreen are reported as screen views.
            AnalyticsUtil.trackScreen((AnalyticsUtil.GaScreen) this);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    public void dismissKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * Hide keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        // Nothing happens when no view has focus, because there is then no window token to hide
        // the keyboard from.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Ajustando teclado
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)
                && !(view instanceof ListView)
                && !(view instanceof Spinner)) {

            // Containers get the listener too, since only EditText, ListView and Spinner are
            // skipped. Returning false leaves the touch to the view's own handling.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(BaseActivity.this);
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Batch start
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Batch.onStart is called after super here, while the stop, destroy and new-intent hooks
        // below call Batch before super.
        Batch.onStart(this);
    }

    /**
     * Batch Stop
     */
    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();


    }

    /**
     * Batch destroy
     */
    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
    }

    /**
     * Batch new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    public void callNextMessage(){
        // The queue must already exist, as verifyAddOnsService creates it. An empty queue does
        // nothing.
        if (Api.getInstance().messages.size() > 0) {
            Intent intent = Api.getInstance().messages.get(0);

            // The "show" extra marks the head as on screen, so repeated calls while it is
            // displayed do not show it twice.
            if(!intent.hasExtra("show")){
                // Only "badge" goes to a dialog. Every other type, including coin and success,
                // becomes a snackbar.
                if (intent.getStringExtra("type").equalsIgnoreCase("badge")) {
                    showBadge(intent);
                } else {
                    showMessage(intent);
                }
                intent.putExtra("show", true);
            }
        }
    }

    public void removeLastAndCallNext(){
        if (Api.getInstance().messages.size() > 0) {
            // Index 0 is the entry that callNextMessage displayed, so this removes the one just
            // closed before showing the next.
            Api.getInstance().messages.remove(0);

        }
        callNextMessage();
    }

    public void showBadge(Intent intent) {

        if (intent.hasExtra("badge")) {
            HoBadge badge = intent.getParcelableExtra("badge");
            final BadgeDialog dialog = new BadgeDialog(this);
            // Clicking the dialog advances the queue before dismissing it.
            dialog.carregarBadge(badge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeLastAndCallNext();
                    dialog.dismiss();
                }
            }).show();
        } else {
            // A badge entry without its parcel is dropped so the queue does not stall.
            removeLastAndCallNext();
        }
    }

    public void showMessage(Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String type = intent.getStringExtra("type");

        // Snack bar that carries the queued message
        final TSnackbar snackbar = TSnackbar.make(findViewById(android.R.id.content), "Had a snack at Snackbar", TSnackbar.LENGTH_LONG);

        TSnackbar.SnackbarLayout snackBarView = (TSnackbar.SnackbarLayout) snackbar.getView();

        snackBarView.setPadding(0, 0, 0, 0);

        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        // The snackbar's own text view is hidden so that only the inflated layout below shows
        // content.
        textView.setVisibility(View.INVISIBLE);

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup group = (ViewGroup) snackbar.getView();

        View snackView = null;

        // Success and any unknown type get a default title when none was given, while coin keeps a
        // null title. Each layout sits on a transparent snackbar background.
        if (type.equalsIgnoreCase("success")) {
            if (title == null)
                title = "Sucesso!";
            snackView = layoutInflater.inflate(R.layout.message_success, null);
            group.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        } else if (type.equalsIgnoreCase("coin")) {
            snackView = layoutInflater.inflate(R.layout.message_coin, null);
            group.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        } else {
            if (title == null)
                title = "Hm, alguma coisa deu errado...";
            snackView = layoutInflater.inflate(R.layout.message_error, null);
            group.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

        }

        // The inflated layouts must provide tvTitle, tvTitleTwo and btClose.
        TextView tvTitle = (TextView) snackView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvTitleTwo = (TextView) snackView.findViewById(R.id.tvTitleTwo);
        tvTitleTwo.setText(message);

        ImageButton btClose = (ImageButton) snackView.findViewById(R.id.btClose);

        final AnalyticsUtil.GaScreen gaSnackBar = new AnalyticsUtil.GaScreen() {
            @Override
            public String gaScreenName() {
                return "SnackBar";
            }
        };

        // The highlighter consumes the touch and calls performClick on a release inside the
        // button, which reaches this click listener.
        btClose.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClose));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(gaSnackBar, "Close");
                snackbar.dismiss();
            }
        });

        snackView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // On release, the head Intent, which is still the displayed message, is broadcast
                // locally with type_broadcast set to process_deep_link.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:

                        AnalyticsUtil.trackClick(gaSnackBar, "Open Deep Link");

                        Intent wakeUpIn = Api.getInstance().messages.get(0);

                        wakeUpIn.putExtra("type_broadcast", "process_deep_link");

                        LocalBroadcastManager.getInstance(BaseActivity.this.getApplicationContext()).sendBroadcast(wakeUpIn);

                        snackbar.dismiss();
                        break;
                }
                // Every touch event is consumed, so only the release triggers the deep link.
                return true;

            }
        });
        snackbar.setCallback(new TSnackbar.Callback() {

            @Override
            public void onDismissed(TSnackbar snackbar, int event) {
                super.onDismissed(snackbar, event);

                // The close button, the deep-link tap and the timeout all end here, so any way of
                // dismissing advances the queue.
                removeLastAndCallNext();
            }

            @Override
            public void onShown(TSnackbar snackbar) {
                super.onShown(snackbar);
            }
        });

        // add the new view to the layout
        snackBarView.addView(snackView, 0);

        // show the snackbar
        snackbar.show();
    }

    public static void setStatusBarColor(Activity activity,
                                         @ColorRes int colorResId) {
        // Below Lollipop the call does nothing, since Window.setStatusBarColor needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColorLollipop(activity, colorResId);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setStatusBarColorLollipop(Activity activity,
                                                  @ColorRes int colorResId) {
        // The resource id is resolved to a colour with no theme, then applied to the window.
        int color = ResourcesCompat.getColor(activity.getResources(),
                colorResId, null);
        activity.getWindow().setStatusBarColor(color);
    }


}

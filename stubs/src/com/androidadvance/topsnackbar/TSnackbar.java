package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Stand-in for the TSnackbar library: a bar shown at the top of a FrameLayout (the activity's
// content view) until it is dismissed or its duration runs out.
public class TSnackbar {

    // Durations are in milliseconds.
    public static final int LENGTH_LONG = 2750;

    private final FrameLayout parent;
    private final SnackbarLayout view;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss(Callback.DISMISS_EVENT_TIMEOUT);
        }
    };
    private Callback callback;
    private boolean dismissed;

    private TSnackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new SnackbarLayout(parent.getContext());
        ((TextView) view.findViewById(android.support.design.R.id.snackbar_text)).setText(text);
    }

    // The bar goes into the nearest FrameLayout from the given view up.
    public static TSnackbar make(View view, CharSequence text, int duration) {
        ViewParent p = view.getParent();
        // Any FrameLayout ends the walk here, unlike the library, which looks further up for a
        // CoordinatorLayout or the window's content frame.
        while (!(view instanceof FrameLayout) && p instanceof View) {
            view = (View) p;
            p = view.getParent();
        }
        return new TSnackbar((FrameLayout) view, text, duration);
    }

    public View getView() {
        return view;
    }

    public TSnackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (callback != null) {
            callback.onShown(this);
        }
        handler.postDelayed(timeout, duration);
    }

    public void dismiss() {
        dismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    // Only the first dismissal counts. As in the library, the bar is hidden and the callback told
    // from a message on the main looper, after what is already queued there.
    private void dismiss(final int event) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        handler.removeCallbacks(timeout);
        handler.post(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
                if (callback != null) {
                    callback.onDismissed(TSnackbar.this, event);
                }
            }
        });
    }

    public static class Callback {
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;

        public void onDismissed(TSnackbar snackbar, int event) {
        }

        public void onShown(TSnackbar snackbar) {
        }
    }

    // A column holding the message text; callers may add their own views to it.
    public static class SnackbarLayout extends LinearLayout {

        public SnackbarLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            TextView text = new TextView(context);
            text.setId(android.support.design.R.id.snackbar_text);
            text.setTextColor(Color.WHITE);
            addView(text);
        }
    }
}

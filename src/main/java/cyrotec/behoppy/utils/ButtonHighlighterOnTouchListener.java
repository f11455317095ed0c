/*
 * Gives touch feedback by tinting either an ImageView or a TextView's compound drawables grey
 * while pressed, and restoring them on release or cancel. Only one target is set, by whichever
 * constructor was used, and that choice decides whether events are consumed.
 */
package cyrotec.behoppy.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

    /**
     * Alpha 0 makes this filter invisible, so applying it is how the text view's drawables are
     * restored.
     */
    private static final int TRANSPARENT_GREY = Color.argb(0, 185, 185, 185);
    /**
     * Alpha 155 out of 255 gives a grey overlay of about 61 percent. SRC_ATOP applies it only over
     * pixels that are already drawn.
     */
    private static final int FILTERED_GREY = Color.argb(155, 185, 185, 185);

    ImageView imageView;
    TextView textView;

    public ButtonHighlighterOnTouchListener(ImageView imageView) {
        this.imageView = imageView;
    }

    public ButtonHighlighterOnTouchListener(TextView textView) {
        this.textView = textView;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // image buttons consume every event, text views never do
        boolean handled = imageView != null;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (imageView != null) {
                    imageView.setColorFilter(FILTERED_GREY, PorterDuff.Mode.SRC_ATOP);
                    handled = true;
                } else {
                    setDrawablesColorFilter(FILTERED_GREY);
                    // Returning false lets the text view still run its own press and click
                    // handling.
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (imageView != null) {
                    imageView.clearColorFilter();
                    // The event is consumed, so the click has to be fired here by hand, unless the
                    // finger was released outside the view.
                    if (motionEvent.getX() >= 0 && motionEvent.getX() < view.getWidth()
                            && motionEvent.getY() >= 0 && motionEvent.getY() < view.getHeight()) {
                        // For example, on a view 100 px wide, a release at x = 99.5 clicks while x
                        // = 100 does not, because the right edge is excluded.
                        imageView.performClick();
                    }
                    handled = true;
                } else {
                    setDrawablesColorFilter(TRANSPARENT_GREY);
                    handled = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (imageView != null) {
                    // A cancelled gesture only removes the tint and fires no click.
                    imageView.clearColorFilter();
                    handled = true;
                } else {
                    setDrawablesColorFilter(TRANSPARENT_GREY);
                    handled = false;
                }

            default:
                break;
        }
        return handled;
    }

    private void setDrawablesColorFilter(int color) {
        // Only the TextView constructor sets textView, and only that branch calls this method.
        // Empty drawable slots are skipped.
        for (Drawable d : textView.getCompoundDrawables()) {
            if (d != null) {
                d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}

/*
 * overScrollBy turns a downward pull past the top into extra layout height on the image and the
 * overlay. When the finger lifts, onTouchEvent animates that height back to the resting value.
 */
package cyrotec.behoppy.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView with a header image that stretches, up to zoomRatio times its height, when the list
 * is pulled down past the top, and springs back on release. The overlay follows the image.
 */
public class ParallaxScollListView extends ListView {

    /**
     * With the default of 1, the maximum equals the resting height, so the header does not
     * stretch.
     */
    private double zoomRatio = 1;
    private ImageView imageView;
    private FrameLayout overlay;
    /**
     * Resting height of the image, read on the first pull and reset to 0 whenever the image is
     * replaced.
     */
    private int imageHeight;

    public ParallaxScollListView(Context context) {
        super(context);
    }

    public ParallaxScollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setZoomRatio(double zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public void setParallaxImageView(ImageView imageView) {
        this.imageView = imageView;
        imageHeight = 0;
    }

    public void setParallaxContainerOverlay(FrameLayout overlay) {
        this.overlay = overlay;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A negative deltaY from a touch means the list is being pulled down past its top.
        if (imageView != null && isTouchEvent && deltaY < 0) {
            if (imageHeight <= 0) imageHeight = imageView.getHeight();
            int max = (int) (imageHeight * zoomRatio);
            if (imageHeight > 0 && currentHeight() < max) {
                // Grows by half the pull, capped at the maximum: with 300 px and zoomRatio 1.5 the
                // maximum is 450, and a pull of -40 adds 20. Returning without calling super keeps
                // the list from also over-scrolling by that pull.
                setHeaderHeight(Math.min(max, currentHeight() - deltaY / 2));
                return true;
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && imageView != null && imageHeight > 0 && currentHeight() > imageHeight) {
            // Springs back over 200 ms from the stretched height to the resting one; the event is
            // still passed on to the list afterwards.
            ValueAnimator animator = ValueAnimator.ofInt(currentHeight(), imageHeight);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setHeaderHeight((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
        return super.onTouchEvent(ev);
    }

    private int currentHeight() {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // A positive explicit layout height wins. match_parent and wrap_content are negative, so
        // in those cases the measured height is used.
        return lp != null && lp.height > 0 ? lp.height : imageView.getHeight();
    }

    private void setHeaderHeight(int height) {
        setHeight(imageView, height);
        setHeight(overlay, height);
    }

    private static void setHeight(View view, int height) {
        // A missing view or missing layout params is skipped, so the overlay is optional.
        if (view == null || view.getLayoutParams() == null) return;
        view.getLayoutParams().height = height;
        view.requestLayout();
    }
}

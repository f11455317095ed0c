/*
 * Keeps a detached copy of the section row that owns the first visible position and draws it over
 * the list's top edge, pushed upward as the next section row arrives. The scroll wrapper installed
 * in init forwards each callback to the client's listener and then runs updatePinned, which finds
 * the owning section, builds or reuses the copy and computes pinnedOffset. layoutChildren clears
 * pinnedPosition so the next scroll callback rebuilds the copy from fresh adapter data.
 * dispatchDraw paints the copy from pinnedView and pinnedOffset, and dispatchTouchEvent maps
 * touches into the same shifted space so a tap reaches the copy's children or becomes an item
 * click on its row.
 */
package cyrotec.behoppy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows of a pinned view type stick to the top while the rows under them scroll.
 * A tap on the pinned copy clicks the clickable view under the finger (or the row itself).
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by the adapter set on the list, either directly or wrapped in a
     * HeaderViewListAdapter; any other adapter yields no pinned rows.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The client's listener is held here because the list's own scroll listener slot is taken by
     * the wrapper from init.
     */
    private OnScrollListener scrollListener;
    private View pinnedView;
    /**
     * -1 means no copy is built, and it differs from every real position, so the next update
     * always rebuilds.
     */
    private int pinnedPosition = -1;
    private int pinnedType;
    /**
     * Zero or negative: how many pixels the copy is drawn above the top padding while the next
     * section pushes it.
     */
    private int pinnedOffset;
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, so later MOVE, UP and CANCEL events
     * of a press on the copy never reach the list.
     */
    private boolean touchingPinned;
    private boolean shadowVisible = true;
    private GradientDrawable shadow;

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x50000000, 0});
        // Goes through super because the overridden setOnScrollListener only stores the client's
        // listener; replacing this wrapper would stop the pinning.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                updatePinned(firstVisibleItem, visibleItemCount);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        // Data may have changed: the pinned copy is rebuilt by the scroll callback that follows.
        pinnedPosition = -1;
        super.layoutChildren();
    }

    private boolean isPinned(int position) {
        ListAdapter adapter = getAdapter();
        // Only the pinned-type question goes to the wrapped adapter; the count and the view type
        // are read from getAdapter(), so positions here include header rows.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return adapter instanceof PinnedSectionListAdapter && position < getAdapter().getCount()
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(getAdapter().getItemViewType(position));
    }

    private void updatePinned(int first, int visibleCount) {
        // Stays -1 when there is no adapter, nothing is visible, or no pinned row sits at or above
        // the first visible position.
        int section = -1;
        if (getAdapter() != null && visibleCount > 0) {
            // Walks back from the first visible position to the section that owns it; with
            // sections at 2 and 5 and first = 7, the loop stops at 5.
            for (int p = first; p >= 0; p--) {
                if (isPinned(p)) {
                    section = p;
                    break;
                }
            }
        }
        // A section row still fully in place needs no copy.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
            return;
        }
        if (section != pinnedPosition) {
            int type = getAdapter().getItemViewType(section);
            // The old copy is passed as convertView only when its view type matches, as adapters
            // expect for recycled views.
            View view = getAdapter().getView(section, pinnedView != null && pinnedType == type ? pinnedView : null, this);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // A positive layout height is used exactly; otherwise the copy is measured
            // unconstrained so it wraps its content.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
            pinnedType = type;
        }
        // The next section row pushes the pinned copy up.
        pinnedOffset = 0;
        for (int i = 1; i < visibleCount; i++) {
            if (isPinned(first + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                // With the next section's row 30 px below the top padding and a 50 px copy, the
                // offset is min(0, 30 - 50) = -20, so the copy slides 20 px up; rows 50 px or more
                // away leave it at 0.
                pinnedOffset = Math.min(0, top - pinnedView.getHeight());
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView == null) return;
        canvas.save();
        // Same translation that dispatchTouchEvent undoes, so drawn and touched positions agree.
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
        pinnedView.draw(canvas);
        // The shadow only shows while the copy is fully pinned; its height is 8 dp, 16 px at
        // density 2.0.
        if (shadowVisible && pinnedOffset == 0) {
            shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(),
                    pinnedView.getHeight() + (int) (8 * getResources().getDisplayMetrics().density));
            shadow.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Converts to the copy's coordinates by undoing the padding and offset applied in
        // dispatchDraw.
        float x = ev.getX() - getPaddingLeft();
        float y = ev.getY() - getPaddingTop() - pinnedOffset;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchingPinned = pinnedView != null && y >= 0 && y < pinnedView.getHeight();
        }
        if (!touchingPinned) return super.dispatchTouchEvent(ev);
        // On release, a clickable child under the finger takes the click; if none does, the row
        // gets the list's item click with its adapter id.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && pinnedView != null
                && !clickAt(pinnedView, x, y)) {
            performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchingPinned = false;
        }
        // Every event of a press on the copy is consumed, so the list beneath neither scrolls nor
        // selects.
        return true;
    }

    /**
     * Clicks the deepest clickable view at (x, y), relative to view.
     */
    private boolean clickAt(View view, float x, float y) {
        if (view.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, so the one drawn on top wins; each child gets
            // coordinates shifted by its layout position.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (clickAt(child, x - child.getLeft(), y - child.getTop())) return true;
            }
        }
        // Reached when no descendant took the click at this point.
        return view.isClickable() && view.performClick();
    }
}

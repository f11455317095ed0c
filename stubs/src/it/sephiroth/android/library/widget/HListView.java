package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

// Stand-in for the HListView library's HListView: a horizontally scrolling row with a cell for
// every item of its ListAdapter, rebuilt when the adapter's data changes.
public class HListView extends AdapterView<ListAdapter> {

    private final HorizontalScrollView scroll;
    private final LinearLayout row;
    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillRow();
    }

    // Old cells are handed back to the adapter as convert views.
    private void fillRow() {
        View[] old = new View[row.getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = row.getChildAt(i);
        }
        row.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // Unlike the library, which reuses only views of the same getItemViewType, this passes
            // the old cell at that index whatever its type.
            View cell = adapter.getView(i, i < old.length ? old[i] : null, row);
            // The library handles item taps itself; here each cell's own click listener is
            // replaced, so one the adapter set is lost.
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    performItemClick(view, position, adapter.getItemId(position));
                }
            });
            row.addView(cell);
        }
    }

    // Scrolls just enough to bring the cell fully into view, once the row has been laid out.
    public void smoothScrollToPosition(final int position) {
        scroll.post(new Runnable() {
            @Override
            public void run() {
                View cell = row.getChildAt(position);
                if (cell == null) {
                    return;
                }
                int x = scroll.getScrollX();
                if (cell.getLeft() < x) {
                    scroll.smoothScrollTo(cell.getLeft(), 0);
                } else if (cell.getRight() > x + scroll.getWidth()) {
                    scroll.smoothScrollTo(cell.getRight() - scroll.getWidth(), 0);
                }
            }
        });
    }
}

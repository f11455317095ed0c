/*
 * Loads a paged list one page at a time and keeps every item loaded so far. loadNextPage asks the
 * Paged callback to fetch the page at nextPageIndex with a fresh handler. On success the handler
 * appends that page's items, advances the index and reports through onPageLoaded, and a page with
 * no items ends loading. Only one request is in flight at a time: nextRh holds its handler, and
 * reset clears it so a response arriving afterwards is ignored. ProgressPagedWrapper wraps another
 * Paged to drive a footer view, a refresh spinner and an adapter, and its static helpers wire a
 * ListView and a SwipeRefreshLayout to loadNextPage.
 */
package cyrotec.behoppy.utils;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PaginationHelper<A> {
    /**
     * An adapter to pass the items in a {@link PaginationHelper}.
     *
     * @param <A> The type of item to load/adapt.
     */
    public interface PagedAdapter<A> {
        void setItems(List<A> items);
    }

    public interface Paged<A> {
        void onError(int errno, ArrayList<String> errs);
        /** @param pageIndex Zero-based page index. */
        void loadPage(int pageIndex, ApiResponseHandler rh);
        /**
         * The returned list is appended to the helper's items, and an empty list marks all pages
         * as loaded.
         */
        List<A> itemsForPage(JSONObject responseBody);
        /** @param pag This PaginationHelper. */
        void onPageLoaded(int pageIndex, JSONObject responseBody, PaginationHelper<A> pag);

        /**
         * A basic implementation for {@link Paged} to:
         *
         * - show and hide a footer progress view when endless scrolling;
         * - show and hide a pull-to-refresh widget when refreshing;
         * - pass the loaded items to an adapter.
         *
         * See {@link #setLoadOnScroll} and {@link #setLoadOnRefresh}.
         *
         * @param <A> The loaded item's type.
         */
        public static class ProgressPagedWrapper<A> implements Paged<A> {

            /**
             * Load the page at @{param pageIndex}, using @{param rh} as callback.
             */
            @Override final public void loadPage(int pageIndex, ApiResponseHandler rh) {
                // Page 0 is a first load or refresh and shows the refresh spinner, while later
                // pages show the footer; a null view is skipped.
                if (footerProgressView != null && pageIndex > 0)
                    footerProgressView.setVisibility(View.VISIBLE);
                if (refreshLayout != null && pageIndex < 1)
                    refreshLayout.setRefreshing(true);
                wrapped.loadPage(pageIndex, rh);
            }

            public List<A> itemsForPage(JSONObject responseBody) {
                return wrapped.itemsForPage(responseBody);
            }

            public void onPageLoaded(int pageIndex, JSONObject responseBody, PaginationHelper<A> pag) {
                if (footerProgressView != null)
                    footerProgressView.setVisibility(View.GONE);
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                // The adapter receives the whole accumulated list, not only this page, before the
                // wrapped callback runs.
                if (adapter != null)
                    adapter.setItems(pag.getItems());
                wrapped.onPageLoaded(pageIndex, responseBody, pag);
            }

            public void onError(int errno, ArrayList<String> errs) {
                if (footerProgressView != null)
                    footerProgressView.setVisibility(View.GONE);
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
               wrapped.onError(errno, errs);
            }

            /**
             * onScroll fires repeatedly while the last row is visible, and loadNextPage ignores
             * the extra calls while a request is pending. Example: first visible 10 with 5 visible
             * of 15 gives iLastVis 15, equal to totalCount, so the next page loads. totalCount > 0
             * keeps an empty list from loading by scrolling.
             */
            public static void setLoadOnScroll(ListView lv, final PaginationHelper<?> pag) {
                lv.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {}

                    @Override
                    public void onScroll(AbsListView view, int iFirstVis, int visCount, int totalCount) {
                        int iLastVis = iFirstVis + visCount;
                        if (totalCount > 0 && iLastVis == totalCount)
                            pag.loadNextPage();
                    }
                 });
            }

            /**
             * reset empties the items, rewinds to page 0 and drops any pending handler, so the
             * following loadNextPage starts afresh at page 0.
             */
            public static void setLoadOnRefresh(SwipeRefreshLayout refreshLayout, final PaginationHelper<?> pag) {
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        pag.reset();
                        pag.loadNextPage();
                    }
                });
            }

            private final SwipeRefreshLayout refreshLayout;
            private final View footerProgressView;
            private final PagedAdapter<A> adapter;
            private final Paged<A> wrapped;

            public ProgressPagedWrapper(
                    Paged<A> wrapped,
                    PagedAdapter<A> adapter,
                    View footerProgressView,
                    SwipeRefreshLayout pullToRefresh
            ) {
                this.wrapped = wrapped;
                this.adapter = adapter;
                this.footerProgressView = footerProgressView;
                this.refreshLayout = pullToRefresh;
            }
        }

    }

    private final Paged<A> paged;

    /** All items loaded so far. */
    private final List<A> items;
    /**
     * Returns a read-only view over items, so it reflects later pages and resets without copying,
     * and writes through it throw UnsupportedOperationException.
     */
    public List<A> getItems() { return immutableItems; }
    private final List<A> immutableItems;

    public boolean isAllPagesLoaded() {
        return isAllPagesLoaded;
    }

    private boolean isAllPagesLoaded = false;
    private int nextPageIndex = 0;
    private ApiResponseHandler nextRh = null;

    public PaginationHelper(Paged<A> paged) {
        this.paged = paged;
        items = new ArrayList<A>();
        immutableItems = Collections.unmodifiableList(items);
    }

    /** Load next page, unless all pages has been loaded. */
    public void loadNextPage() {
        if (nextRh != null || isAllPagesLoaded)
            return;
        nextRh = new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject resBody) {
                // A handler dropped by reset finds nextRh != this and discards its late response.
                if (nextRh != this)
                    return;
                nextRh = null;
                List<A> pageItems = paged.itemsForPage(resBody);
                items.addAll(pageItems);
                // The index is captured before the increment so onPageLoaded gets the page just
                // loaded: the first response reports 0 and leaves nextPageIndex at 1.
                int loadedPageIndex = nextPageIndex;
                nextPageIndex = nextPageIndex + 1;
                // An empty page means there is nothing more to load
                if (pageItems.size() < 1) {
                    isAllPagesLoaded = true;
                }
                paged.onPageLoaded(loadedPageIndex, resBody, PaginationHelper.this);
            }

            @Override
            public void onError(int errno, ArrayList<String> errs) {
                if (nextRh != this)
                    return;
                // The index is not advanced on error, so the next loadNextPage asks for the same
                // page again.
                nextRh = null;
                paged.onError(errno, errs);
            }

            @Override
            public void onSuccess(String token, JSONObject jres) {
                // The token is ignored; the body follows the one-argument path.
                onSuccess(jres);
            }

        };
        // nextRh is assigned before loadPage runs, so even a response delivered during loadPage
        // passes the identity check.
        paged.loadPage(nextPageIndex, nextRh);
    }

    public void reset() {
        items.clear();
        nextPageIndex = 0;
        nextRh = null;
        isAllPagesLoaded = false;
    }
}

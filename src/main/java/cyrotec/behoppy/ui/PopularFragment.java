/*
 * Shows popular beers in a paged list under a zooming header image and opens a beer's page when
 * its row is tapped. The first page is requested once the activity exists, and reaching the bottom
 * of the list asks for the next page. pageNumber, loadingMore and reachEnd are shared between the
 * scroll listener and the request callbacks. Only one request runs at a time, an empty page stops
 * further paging, and a failed page is rolled back so it is asked for again. Each request
 * remembers its own page, so a reload started mid-request can run after it.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.ui.adapters.BeerScoreAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ImageUtil;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.ParallaxScollListView;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class PopularFragment extends RootFragment {
    private Context context;
    Progress progress;

    private ParallaxScollListView listView;
    private View footerView;
    private FrameLayout containerOverlay;
    private ImageView mImageView;

    private ArrayList<HoBeer> beers;
    private BeerScoreAdapter beerAdapter;
    /**
     * True while a request is in flight; callMoments does nothing while it is set.
     */
    private boolean loadingMore;
    /**
     * Set when a page returns no beers; it stops scroll paging until a reload or onResume clears
     * it.
     */
    private boolean reachEnd;
    /**
     * Last page requested, starting at 1. The scroll listener raises it before each request, and
     * failures lower it again.
     */
    private int pageNumber;

    private boolean showConnect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_popular, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        progress = new Progress(context);

        // Paging state is set here, before the views exist, so the adapter built in loadComponents
        // wraps this same beers list.
        pageNumber = 1;
        loadingMore = false;
        reachEnd = false;

        beers = new ArrayList<HoBeer>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested here, once the list and footer built in onCreateView exist.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing reachEnd lets a scroll to the bottom look for new pages again after returning
        // to this screen.
        reachEnd = false;
        
        MainActivity mainActivity = (MainActivity)getActivity();
        // Gives the carousel a chance to run a pending deep link whenever this tab resumes.
        mainActivity.carouselFragment.performDeepLink();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the tab becomes visible, reports itself if no activity is attached yet, and
        // otherwise the last child of the carousel's visible fragment.
        if (isVisibleToUser) {
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity == null) {
                AnalyticsUtil.trackScreen(this);
            } else {
                AnalyticsUtil.trackScreen(mainActivity.carouselFragment.getVisibleFragment().getLastChild());
            }
        }
    }

    private void loadComponents(View convertView) {
        listView = (ParallaxScollListView) convertView.findViewById(R.id.listView);

        beerAdapter = new BeerScoreAdapter(context, beers);

        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.listview_header,null);

        mImageView= (ImageView) headerView
                .findViewById(R.id.layout_header_image);

        if(mImageView!=null){
            // The header bitmap is replaced by a copy with a gradient added, passing 128 to
            // addGradient.
            mImageView.setImageBitmap(ImageUtil.addGradient(
                    ((BitmapDrawable)mImageView.getDrawable()).getBitmap(), 128));
        }

        containerOverlay=(FrameLayout) headerView
                .findViewById(R.id.containerOverlay);

        listView.setZoomRatio(2);
        listView.setParallaxImageView(mImageView);
        listView.setParallaxContainerOverlay(containerOverlay);

        // Detach the adapter before adding the header view
        listView.setAdapter(null);
        listView.addHeaderView(headerView);

        // Inflated once, and added to the list only while a page after the first is loading.
        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_row_footer, null, false);

        ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progress_bar);
        // Tints the footer spinner shown while a later page loads.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gray3), PorterDuff.Mode.SRC_IN);


        listView.setAdapter(beerAdapter);
    }

    private void loadActions() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 10 rows scrolled past, 5 visible and 15 in total (header
                // included), 10 + 5 equals 15, so the bottom is reached. The next page is
                // requested if no request is running and the end has not been hit.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if ((lastInScreen == totalItemCount) && (totalItemCount != 0) && (loadingMore == false) && (reachEnd == false) && (pageNumber > 0)) {
                    pageNumber = pageNumber + 1;
                    callMoments();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a header is added, the list wraps the adapter, and header and footer rows
                // report a different view type through that wrapper. Only type 0 rows are read as
                // beers, and getItem on the wrapper already allows for the header offset.
                if (listView.getAdapter().getItemViewType(position) == 0) {
                    HoBeer beer = (HoBeer) listView.getAdapter().getItem(position);

                    AnalyticsUtil.trackBeerView(PopularFragment.this, beer.name);

                    goToBeer(beer);
                }
            }
        });
    }

    /**
     * Restarts from page 1. If a request is already running, callMoments returns at once, and the
     * success handler starts page 1 afterwards when it differs from the page that was loading.
     */
    public void callInitialBeers() {
        pageNumber = 1;
        reachEnd = false;

        callMoments();
    }

    public void callMoments() {
        if (!loadingMore) {
            if (NetworkUtils.isOnline(context)) {
                loadingMore = true;

                // Later pages show the footer spinner. The first page shows the blocking dialog
                // only when the list is empty, so a reload keeps the current rows in view.
                if (pageNumber > 1) {
                    listView.addFooterView(footerView);
                } else {
                    if (beers.size() == 0) {
                        progress.show();
                    }
                }

                // Captures the page this request is for, since a reload can change pageNumber
                // before the answer arrives.
                final int page = pageNumber;
                Api.getInstance().popular(context, page, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");

                            ArrayList<HoBeer> beersBusca = new ArrayList<HoBeer>();
                            beersBusca = HoBeer.GetListJson(jsonArray);

                            // Page 1 replaces the list; later pages append to it.
                            if (page == 1) {
                                beers.clear();
                            }
                            for (int i = 0; i < beersBusca.size(); i++) {
                                beers.add(beersBusca.get(i));
                            }

                            beerAdapter.beers = beers;
                            beerAdapter.notifyDataSetChanged();

                            // An empty page marks the end, and any non-empty page clears that
                            // mark.
                            if (beersBusca.size() == 0) {
                                reachEnd = true;
                            } else {
                                reachEnd = false;
                            }

                            // Cleared before the re-check below, because callMoments would
                            // otherwise return at once.
                            loadingMore = false;
                            // A reload asked while this page loaded runs now.
                            if (page != pageNumber) callMoments();
                            listView.removeFooterView(footerView);

                            if (progress.isShowing()) {
                                progress.dismiss();
                            }

                            Api.getInstance().verifyMessages(context);
                        } catch (Exception ex) {
                            // On a parse failure the dialog, busy flag and footer are reset as on an
                            // error.
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                            Log.e("Search", ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;

                        listView.removeFooterView(footerView);
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                loadingMore = false;
                // Offline, the page raised by the scroll is rolled back as on a server error. A
                // scroll that asked for page 3 leaves pageNumber at 2, so the next scroll to the
                // bottom asks for 3 again.
                if (pageNumber > 1) pageNumber--;

                listView.removeFooterView(footerView);
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    /**
     * Screen name reported to analytics.
     */
    @Override
    public String gaScreenName() {
        return "Popular";
    }
}

/*
 * Shows a paged, pull-to-refresh list of the beers one user has rated, taken from the arguments or
 * else from the logged-in Api user. callMoments fetches one page at a time. The scroll listener
 * asks for the next page once the last row is visible, while a swipe or onActivityCreated restarts
 * from page 1. Three fields coordinate this: pageNumber is the page to request, loadingMore blocks
 * overlapping requests, and reachEnd stops scroll loading after an empty page. Tapping a beer row
 * hands the beer to the parent RootFragment.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.BeerAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class RatedFragment extends RootFragment{

    private Context context;

    /**
     * Backing list shared with BeerAdapter. A page-1 response replaces its contents, and later
     * pages append to it.
     */
    private ArrayList<HoBeer> beers;
    private BeerAdapter beerAdapter;

    private ListView listView;
    /**
     * Loading row attached below the list only while a page after the first is loading. Every
     * completion path removes it.
     */
    private View footerView;
    private SwipeRefreshLayout swipeContainer;

    private int pageNumber;
    private boolean loadingMore, reachEnd;

    Progress progress;

    /**
     * Id sent to Api.rated. It stays 0 when there are no arguments and no logged-in user.
     */
    long idUser;
    private HoUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_rated, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        progress = new Progress(context);

        pageNumber = 1;
        loadingMore = false;
        reachEnd = false;
        beers = new ArrayList<HoBeer>();

        Bundle args = getArguments();
        // A user passed in the arguments takes priority over the logged-in one.
        if(args != null && args.getParcelable("user") != null) {
            user = args.getParcelable("user");
            idUser = user.objID;
        } else {

            if(Api.getInstance().user != null) {
                // On a new instance idUser is still 0, so this condition is false and the
                // logged-in user is used.
                if(idUser != Api.getInstance().user.objID && idUser != 0) {

                } else {
                    user = Api.getInstance().user;
                    idUser = user.objID;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first page is requested once the views exist.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scroll loading is allowed again after returning, even if the last page came back empty.
        reachEnd = false;
    }

    private void loadComponents(View convertView) {
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);


        listView = (ListView) convertView.findViewById(R.id.listView);
        beerAdapter = new BeerAdapter(context, beers);
        listView.setAdapter(beerAdapter);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. callMoments attaches it through addFooterView and detaches it
        // through removeFooterView.
        footerView = inflater.inflate(R.layout.list_row_footer, null, false);
        ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gray3), PorterDuff.Mode.SRC_IN);


    }

    private void loadActions() {
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callInitialBeers();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: with 15 rows and rows 10 to 14 visible, lastInScreen is 15, which
                // equals totalItemCount, so the next page is asked for. The nonzero check keeps an
                // empty list from triggering a load.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // is the bottom item visible & not loading more already ? Load more !
                if ((lastInScreen == totalItemCount) && (totalItemCount != 0) && !loadingMore && !reachEnd) {
                    // The page number is raised before the call. A failed request lowers it again,
                    // so the next scroll asks for the same page.
                    pageNumber++;
                    callMoments();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows of view type 0 are opened as beers. Rows of other types, such as the
                // loading footer added through addFooterView, are ignored.
                if(listView.getAdapter().getItemViewType(position) == 0) {
                    HoBeer beer = (HoBeer) listView.getAdapter().getItem(position);

                    AnalyticsUtil.trackBeerView(RatedFragment.this, beer.name);

                    ((RootFragment) getParentFragment()).goToBeer(beer);
                }
            }
        });
    }

    public void callInitialBeers() {
        // Restarts paging. If a page is already loading, callMoments returns without a request,
        // and that request's success handler then issues the page-1 request.
        pageNumber = 1;
        reachEnd = false;

        callMoments();
    }

    public void callMoments() {

        // A call made while a request is in flight does nothing.
        if(!loadingMore) {

            if(NetworkUtils.isOnline(context)) {

                loadingMore = true;

                // Only pages after the first get the footer row. Page 1 relies on the swipe
                // indicator or an empty list instead.
                if(pageNumber <= 1) {
                    if(beers.size() == 0) {
                    }
                } else {
                    listView.addFooterView(footerView);
                }

                // Captured so the handler knows which page it answered, even if pageNumber changes
                // while the request runs.
                final int page = pageNumber;
                Api.getInstance().rated(context, page, idUser, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        try {
                            JSONArray lista = j.getJSONArray("rated");

                            ArrayList<HoBeer> beersBusca = new ArrayList<HoBeer>();

                            beersBusca = HoBeer.GetListJson(lista);

                            if (page == 1) {
                                beers.clear();
                            }

                            for (int i = 0; i < beersBusca.size(); i++) {
                                beers.add(beersBusca.get(i));
                            }

                            // Reassigns the same list object to the adapter, then redraws the
                            // rows.
                            beerAdapter.beers = beers;
                            beerAdapter.notifyDataSetChanged();

                            // An empty page stops scroll loading until callInitialBeers or
                            // onResume clears reachEnd.
                            if (beersBusca.size() == 0) {
                                reachEnd = true;
                            } else {
                                reachEnd = false;
                            }

                            swipeContainer.setRefreshing(false);

                            loadingMore = false;
                            // A refresh asked while this page loaded runs now.
                            if (page != pageNumber) callMoments();
                            listView.removeFooterView(footerView);

                        } catch (Exception e) {
                            // A parse failure only ends the loading state. pageNumber and reachEnd
                            // are left as they were.
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                            Log.e("Profile", e.getMessage());
                        }

                        // Runs after both the parsed case and the failed case.
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {

                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;
                        listView.removeFooterView(footerView);

                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });


            } else {

                // The offline path mirrors onError: loading ends, a raised page number is lowered,
                // the footer is removed and a message is shown.
                if(progress.isShowing())
                    progress.dismiss();

                swipeContainer.setRefreshing(false);
                loadingMore = false;
                if (pageNumber > 1) pageNumber--;
                listView.removeFooterView(footerView);

                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    @Override
    public String gaScreenName() {
        return "Avaliadas";
    }

}

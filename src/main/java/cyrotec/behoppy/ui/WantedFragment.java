/*
 * Shows a paged list of the beers a user wants, fetched with the Api's beersWanted call into the
 * beers list that BeerAdapter draws. onCreate picks the user, either from the "user" argument or
 * from the Api's logged-in user. onActivityCreated loads page one, a pull-to-refresh reloads it,
 * and scrolling to the bottom asks for the next page. callMoments lets only one request run at a
 * time through loadingMore, and adds a footer spinner for pages after the first. A reply replaces
 * the list (page one) or appends to it; an empty page sets reachEnd, which stops paging until a
 * refresh or resume clears it.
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

public class WantedFragment extends RootFragment { 
    Progress progress;
    private Context context;
    private SwipeRefreshLayout swipeContainer;
    private View footerView;
    /**
     * True from the moment a request is sent until its reply or failure is handled. Both
     * callMoments and the scroll listener check it, so only one page request runs at a time.
     */
    private boolean loadingMore;
    /**
     * One-based page to ask for next. The scroll listener raises it before calling callMoments;
     * the offline and error paths lower it again so the same page is asked for later.
     */
    private int pageNumber;
    /**
     * Set when a page comes back with no beers, which stops the scroll listener from asking for
     * more. callInitialBeers, onResume and any non-empty page clear it.
     */
    private boolean reachEnd;
    private ListView listView;
    private BeerAdapter beerAdapter;
    private ArrayList<HoBeer> beers;
    /**
     * Id sent with every beersWanted request; it stays 0 if neither the arguments nor the Api
     * supply a user.
     */
    long idUser = 0;
    private HoUser user;

    public WantedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        convertView = inflater.inflate(R.layout.fragment_wanted, container, false);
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
        beers = new ArrayList<>();

        Bundle b = getArguments();
        // A user passed in the arguments wins over the logged-in user.
        if (b != null && b.getParcelable("user") != null) {
            this.user = b.getParcelable("user");
            this.idUser = user.objID;
        } else {
            // Falls back to the Api's current user; while idUser is still 0 the check passes
            // whenever a user is logged in.
            if (Api.getInstance().user != null && (this.idUser == Api.getInstance().user.objID || this.idUser == 0)) {
                this.user = Api.getInstance().user;
                this.idUser = user.objID;
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads page one once the activity exists, after onCreateView has built the list and the
        // swipe container that callMoments uses.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets paging resume after returning to the screen, even if an earlier empty page had
        // marked the end.
        reachEnd = false;
    }

    private void loadComponents(View convertView)  {
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);

        listView = (ListView) convertView.findViewById(R.id.listView);
        beerAdapter = new BeerAdapter(context, beers);
        listView.setAdapter(beerAdapter);

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused: callMoments adds it under the list while a later page loads
        // and removes it when the reply arrives.
        footerView  = inflater.inflate(R.layout.list_row_footer, null, false);

        ProgressBar progressBar = (ProgressBar)footerView.findViewById(R.id.progress_bar);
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last row is visible: with first visible 10, 5 visible and 15 in
                // total, 10 + 5 equals 15. The non-zero check keeps an empty list from triggering
                // a load.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (loadingMore == false && reachEnd == false) {
                        // callMoments reads pageNumber, so it must be raised before the call.
                        pageNumber++;
                        callMoments();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // BeerAdapter rows report type 0. The footer row added by ListView reports a
                // different type, so tapping the spinner is ignored instead of being cast to
                // HoBeer.
                int viewType = listView.getAdapter().getItemViewType(position);
                if (viewType == 0) {
                    HoBeer beer = (HoBeer) listView.getAdapter().getItem(position);
                    AnalyticsUtil.trackBeerView(WantedFragment.this, beer.name);
                    ((RootFragment) getParentFragment()).goToBeer(beer);
                }
            }
        });
    }

    public void callInitialBeers() {
        // Resets paging so the reply replaces the whole list instead of being appended.
        pageNumber = 1;
        reachEnd = false;
        callMoments();
    }

    public void callMoments() {
        // Drops the request while one is in flight; a refresh asked meanwhile runs when its reply
        // comes.
        if (loadingMore) {
            return;
        }

        // Offline: clears every loading indicator, undoes the page raise from the scroll listener
        // and shows a message, without sending a request.
        if (!NetworkUtils.isOnline(context)) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            swipeContainer.setRefreshing(false);
            loadingMore = false;
            if (pageNumber > 1) pageNumber--;
            listView.removeFooterView(footerView);
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            return;
        }

        loadingMore = true;
        // The footer spinner is shown only while pages after the first are loading.
        if (pageNumber > 1) {
            listView.addFooterView(footerView);
        } else if (beers.size() == 0) {
        }

        // Captured so the callback knows which page its reply belongs to, even if pageNumber
        // changes while the request is in flight.
        final int page = pageNumber;
        Api.getInstance().beersWanted(context ,page, idUser, new ApiResponseHandler() {

            @Override
            public void onSuccess(JSONObject j) {
                try {
                    JSONArray lista = j.getJSONArray("wanted");
                    ArrayList<HoBeer> beersBusca = new ArrayList<>();
                    beersBusca = HoBeer.GetListJson(lista);
                    // Page one replaces the list; later pages append to it.
                    if (page == 1) {
                        beers.clear();
                    }
                    for (int i=0; i<beersBusca.size(); i++) {
                        beers.add(beersBusca.get(i));
                    }

                    // The adapter is handed the same list the fragment fills, then told to redraw.
                    beerAdapter.beers = beers;
                    beerAdapter.notifyDataSetChanged();

                    // An empty page marks the end, so further scrolling stops asking.
                    if (beersBusca.size() == 0) {
                        reachEnd = true;
                    } else {
                        reachEnd = false;
                    }

                    swipeContainer.setRefreshing(false);
                    loadingMore = false;
                    // Example: page 3 is in flight when a pull-to-refresh sets pageNumber to 1,
                    // but that call returns early. When page 3 arrives, 3 differs from 1, so page
                    // one is loaded now. loadingMore was cleared just before, so this call is not
                    // dropped.
                    if (page != pageNumber) callMoments();
                    listView.removeFooterView(footerView);


                } catch (Exception e) {
                    // A malformed reply only resets the loading state; the list keeps what it
                    // already showed.
                    Log.e("Profile", "" + e.getMessage());
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    swipeContainer.setRefreshing(false);
                    loadingMore = false;
                    listView.removeFooterView(footerView);
                }
                // Runs after both a parsed reply and a parse failure.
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
    }
    
    @Override
    public String gaScreenName() {
        return "Wanted";
    }

}

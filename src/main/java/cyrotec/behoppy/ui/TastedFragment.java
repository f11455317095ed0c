/*
 * Shows the paged list of beers a user has tasted, for the user passed in the arguments or else
 * for the signed-in user held by Api. onCreate picks the user and resets paging, onCreateView
 * builds and wires the views, and onActivityCreated loads the first page. Pull-to-refresh and
 * reaching the bottom of the list both go through callMoments. It keeps one request running at a
 * time through loadingMore and records in reachEnd when a page comes back empty. Tapping a beer
 * opens it through the parent fragment.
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

public class TastedFragment extends RootFragment {
    private ListView listView;
    private BeerAdapter beerAdapter;
    private ArrayList<HoBeer> beers;
    private View footerView;
    /**
     * Page the next request asks for, starting at 1; the scroll listener raises it, and a failed
     * later page or an offline device lowers it again.
     */
    private int pageNumber;
    private Context context;
    Progress progress;
    private SwipeRefreshLayout swipeContainer;
    /**
     * loadingMore stays true from sending a request until its reply or failure is handled.
     * reachEnd stops scroll loading after an empty page until callInitialBeers or onResume clears
     * it.
     */
    private boolean loadingMore, reachEnd;

    private HoUser user;
    /**
     * Id sent with every request; it stays 0 if neither the arguments nor Api supply a user.
     */
    long idUser;

    public TastedFragment() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_tasted, container, false);
        loadComponents(convertView);
        loadActions();
        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getContext();
        progress = new Progress(context);
        pageNumber = 1;
        loadingMore = false;
        reachEnd = false;
        beers = new ArrayList<>();

         /* Getting object User */
        Bundle bundle = this.getArguments();
        // A user passed in the arguments comes first. Otherwise the Api user is used when idUser
        // already matches it or is still 0, which it is on a new instance.
        if (bundle != null && bundle.getParcelable("user") != null) {
            user = bundle.getParcelable(
                    "user");
            idUser = user.objID;
        }else if (Api.getInstance().user != null && (idUser == Api.getInstance().user.objID || idUser == 0)) {
            user = Api.getInstance().user;
            idUser = user.objID;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested once the host activity exists; later loads come from
        // refreshing and scrolling.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing reachEnd lets a scroll to the bottom ask for more pages after the fragment
        // comes back, even if the last reply was empty.
        reachEnd = false;
    }

    private void loadComponents(View convertView) {

        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);

        listView = (ListView) convertView.findViewById(R.id.listView);
        beerAdapter = new BeerAdapter(context, beers);
        listView.setAdapter(beerAdapter);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen when the first visible position plus the visible count
                // reaches the total. With rows 20 to 24 of 25 shown, 20 + 5 = 25, so the next page
                // is requested unless the list is empty, a request is running or the end was
                // reached.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && (totalItemCount != 0) && (!loadingMore) && (!reachEnd)) {
                    pageNumber++;
                    callMoments();
                }
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // view type 0 is a beer row
                if(listView.getAdapter().getItemViewType(position) == 0) {
                    HoBeer beer = (HoBeer) listView.getAdapter().getItem(position);
                    AnalyticsUtil.trackBeerView(TastedFragment.this, beer.name);
                    ((RootFragment)getParentFragment()).goToBeer(beer);
                }
            }
        });
    }

    public void callInitialBeers() {
        // Restarts paging at page 1. If a request is running, callMoments does nothing here, and
        // that request's reply requests the current page because pageNumber changed.
        pageNumber = 1;
        reachEnd = false;
        callMoments();
    }

    public void callMoments() {

        if (!loadingMore) {
            if (NetworkUtils.isOnline(context)) {

                loadingMore = true;
                // Only later pages show the footer spinner at the bottom of the list.
                if (pageNumber > 1) listView.addFooterView(footerView);
                else if (beers.size() == 0) {
                }

                // The page is captured so the reply can compare it with pageNumber, which may
                // change while the request runs.
                final int page = pageNumber;
                Api.getInstance().beersTasted(context, page, idUser, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray lista = response.getJSONArray("tasted");

                            ArrayList<HoBeer> beersBusca = new ArrayList<HoBeer>();
                            beersBusca = HoBeer.GetListJson(lista);

                            // A first-page reply replaces all rows; later pages are appended.
                            if (page == 1) {
                                beers.clear();
                            }

                            for(int i=0; i<beersBusca.size(); i++){
                                beers.add(beersBusca.get(i));
                            }

                            beerAdapter.beers = beers;
                            beerAdapter.notifyDataSetChanged();

                            if(beersBusca.size()==0) reachEnd = true;
                            else reachEnd = false;

                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            // If pageNumber changed while this request ran, for example when a
                            // refresh reset it to 1, the current page is requested now.
                            if (page != pageNumber) callMoments();
                            listView.removeFooterView(footerView);
                        } catch (Exception e) {
                            // A reply with no tasted array lands here; the flags and spinners are
                            // reset and the page number is kept.
                            Log.e("Profile", "" + e.getMessage());
                            if(progress.isShowing()) progress.dismiss();
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                        }
                        Api.getInstance().verifyMessages(context);

                    }

                    @Override
                    public void onError(int errorCode, ArrayList<String> errors) {
                        if(progress.isShowing()) progress.dismiss();
                        swipeContainer.setRefreshing(false);

                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;
                        listView.removeFooterView(footerView);
                        // Only the first error text is shown.
                        Api.getInstance().createSimpleErrorMessage(context, errors.get(0));
                    }
                });
            } else {
                // When offline, nothing is sent and the same rollback as a failed request runs.
                if(progress.isShowing()) progress.dismiss();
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
        return "Tasted";
    }
}

/*
 * Shows a paged list of the beers a given user has favorited, loaded through Api.beersFavorited
 * into a list with swipe-to-refresh. onCreate reads the user id and resets the paging state,
 * onCreateView builds the list, and onActivityCreated loads page 1 once those views exist. A swipe
 * reloads from page 1, and scrolling to the bottom advances pageNumber and appends the next page.
 * The flags loadingMore and reachEnd are shared by the scroll listener and the response handlers:
 * they allow one request at a time and stop bottom-scroll loading after a page comes back empty.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.ui.adapters.BeerAdapter;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class FavoritedFragment extends RootFragment {

    private ListView listView;
    /**
     * 1-based number of the page most recently requested or about to be requested.
     */
    private int pageNumber;
    /**
     * True while a request is in flight; callMoments does nothing while it is set.
     */
    private boolean loadingMore;
    private SwipeRefreshLayout swipeContainer;
    private ArrayList<HoBeer> beers;
    private BeerAdapter beerAdapter;
    /**
     * Set when a page returns no items, so bottom scrolling stops requesting more until a refresh
     * or resume clears it.
     */
    private boolean reachEnd;
    Progress progress;
    private Context context;
    long idUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in convertView, a field inherited from RootFragment.
        convertView = inflater.inflate(R.layout.fragment_favorited, container, false);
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
        if(b != null) {
            // A missing "idUser" key falls back to 0.
            idUser = b.getLong("idUser", 0);
        } else {
            Toast.makeText(context, "Passe um usuário!", Toast.LENGTH_SHORT).show();
            // Without arguments a toast is shown, but loading still goes ahead with user id 0.
            idUser = 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so swipeContainer and beerAdapter, which callMoments uses,
        // already exist.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets scrolling try further pages again after returning to the screen.
        reachEnd = false;
    }

    private void loadComponents(View convertView) {
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);

        listView = (ListView) convertView.findViewById(R.id.listView);
        // The adapter is given the same beers list that the response handler clears and appends
        // to.
        beerAdapter = new BeerAdapter(context, beers);
        listView.setAdapter(beerAdapter);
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
                // Example: first visible 10 plus 5 visible equals a total of 15, so the last row
                // is on screen; a total of 0 is excluded so an empty list never triggers paging.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if((lastInScreen == totalItemCount) && (totalItemCount != 0)) {
                    if(!loadingMore && !reachEnd) {
                        // The page number is advanced before the request; if the request fails or
                        // the device is offline, callMoments lowers it again.
                        pageNumber += 1;
                        callMoments();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // view type 0 is a beer row
                if(listView.getAdapter().getItemViewType(position) == 0) {
                    // The cast relies on the adapter returning a HoBeer for rows of view type 0.
                    HoBeer beer = (HoBeer) listView.getAdapter().getItem(position);
                    goToBeer(beer);
                }
            }
        });
    }

    public void callInitialBeers() {
        // If a request is already running, callMoments returns at once, and the running request's
        // handler notices that pageNumber differs from its page and reloads.
        pageNumber = 1;
        reachEnd = false;
        callMoments();
    }

    public void callMoments()  {
        // Repeated onScroll calls while a page loads are dropped here.
        if (!loadingMore) {
            if (!NetworkUtils.isOnline(context)) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                swipeContainer.setRefreshing(false);
                loadingMore = false;
                // Undoes the page increment made by the scroll listener; page 1 is never lowered.
                if (pageNumber > 1) pageNumber--;
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            } else {
                loadingMore = true;
                // The page is captured so the handler knows which page it received, even if
                // pageNumber changes before the reply.
                final int page = pageNumber;
                Api.getInstance().beersFavorited(context, page, idUser, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            JSONArray lista = json.getJSONArray("favorites");

                            ArrayList<HoBeer> beersBusca = new ArrayList<>();
                            beersBusca = HoBeer.GetListJson(lista);

                            // Page 1 replaces the whole list; later pages are appended.
                            if (page == 1) {
                                beers.clear();
                            }
                            for (int i = 0; i < beersBusca.size(); i++) {
                                beers.add(beersBusca.get(i));
                            }
                            beerAdapter.beers = beers;
                            beerAdapter.notifyDataSetChanged();

                            // Only an empty page marks the end; a short but non-empty page still
                            // lets the next scroll ask for one more.
                            if (beersBusca.size() == 0) {
                                reachEnd = true;
                            } else {
                                reachEnd = false;
                            }

                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            // A refresh asked while this page loaded runs now.
                            if (page != pageNumber) callMoments();
                        } catch (Exception e) {
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            Log.e("Profile", e.getMessage());
                        }

                        // Runs after both a parsed reply and a parsing failure.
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
                        // Shows the first message in the error list.
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            }
        }
    }

    @Override
    public String gaScreenName() {
        return "Favorited";
    }
}

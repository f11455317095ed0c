/*
 * Shows one user's badges for one category in a grid that pages from the server as the user
 * scrolls and reloads from page one on pull-to-refresh. callInitialBeers resets paging and calls
 * callMoments, which keeps at most one request in flight through loadingMore; each response fills
 * the shared badges list that the adapter displays. pageNumber, loadingMore and reachEnd form the
 * paging state: onScroll advances the page, an empty page sets reachEnd, and failures step the
 * page back. Tapping a badge opens the badges dialog over the whole loaded list at that position.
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
import android.widget.GridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.bean.HoBadgeCategory;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.BadgeAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class BadgeFragment extends RootFragment {
    Progress progress;

    private Context context;
    private SwipeRefreshLayout swipeContainer;
    private GridView listView;

    private BadgeAdapter badgeAdapter;
    /**
     * The single list the adapter shows; a page 1 response clears it and later pages append to it.
     */
    private ArrayList<HoBadge> badges;
    /**
     * 1-based number of the page being requested or to request next.
     */
    private int pageNumber;
    /**
     * True while a request is outstanding; callMoments does nothing while it is set.
     */
    private boolean loadingMore;
    /**
     * Set when a page comes back empty, which stops scroll loading until callInitialBeers or
     * onResume clears it.
     */
    private boolean reachEnd;

    private HoUser user;
    private HoBadgeCategory badgeCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_badge, container, false);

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

        badges = new ArrayList<>();

        // Both user and badgeCategory must be supplied, since callMoments reads objID from each.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getParcelable("user") != null)
            user = bundle.getParcelable("user");
        if (bundle != null && bundle.getParcelable("badgeCategory") != null)
            badgeCategory = bundle.getParcelable("badgeCategory");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads the first page once the hosting activity exists.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared so that reaching the bottom can request further pages again after the fragment
        // resumes.
        reachEnd = false;
    }

    private void loadComponents(final View convertView) {
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);

        listView = (GridView) convertView.findViewById(R.id.listView);

        badgeAdapter = new BadgeAdapter(context, badges);
        listView.setAdapter(badgeAdapter);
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
                // Fires when the last item is visible, e.g. first 10 plus 6 visible equals 16
                // total; the nonzero check keeps an empty grid from asking for page 2 before page
                // 1 arrives.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    if (!loadingMore && !reachEnd) {
                        pageNumber++;
                        callMoments();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only rows of view type 0 are badges; taps on other row types are ignored.
                if (listView.getAdapter().getItemViewType(position) == 0) {
                    HoBadge badge = badgeAdapter.getItem(position);

                    AnalyticsUtil.trackClick(BadgeFragment.this, "Badge", badge.title);
                    getVisibleFragment().goToBadgesDialog(badges, position);
                }
            }

        });
    }

    /**
     * Resets paging; if a request is in flight, callMoments returns at once and the refresh runs
     * when that response finds its page differs from pageNumber.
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

                // Captures the requested page so the response knows whether to clear the list and
                // whether pageNumber changed meanwhile.
                final int page = pageNumber;
                Api.getInstance().badges(context, page, badgeCategory.objID, user.objID, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        try {
                            JSONArray lista = j.getJSONArray("data");

                            ArrayList<HoBadge> badgesBusca = new ArrayList<>();
                            badgesBusca = HoBadge.GetListJson(lista);

                            if (page == 1) {
                                badges.clear();
                            }

                            for (int i=0; i<badgesBusca.size(); i++)
                                badges.add(badgesBusca.get(i));

                            badgeAdapter.badges = badges;
                            badgeAdapter.notifyDataSetChanged();

                            // A page with items keeps scrolling enabled; an empty one marks the
                            // end.
                            if (badgesBusca.size() == 0)
                                reachEnd = true;
                            else
                                reachEnd = false;

                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            // A refresh asked while this page loaded runs now.
                            if (page != pageNumber) callMoments();
                        } catch (Exception e) {
                            // Any failure while handling the body only releases the guard and
                            // stops the spinner; reachEnd and pageNumber keep their values.
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            Log.e("Profile", e.getMessage());
                        }

                        // Runs after both a handled body and a failed one.
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing())
                            progress.dismiss();

                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            }
            else {
                if (progress.isShowing())
                    progress.dismiss();

                swipeContainer.setRefreshing(false);
                loadingMore = false;
                // Offline takes the same recovery as a server error, so the same page is tried
                // again later.
                if (pageNumber > 1) pageNumber--;
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    @Override
    public String gaScreenName() { return "Badge"; }
}

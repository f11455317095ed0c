/*
 * Android fragment that shows one beer's detail screen, with its ratings and reviews in a
 * pinned-section list driven by BeerDetailAdapter. Each resume or pull-to-refresh resets paging
 * and reloads the beer, and the adapter calls back here for tab switches, "load more", expanding
 * text, voting and the tasted/wanted toggles. All these paths share the `beer` object, which is
 * rebuilt or mutated and then handed back to the adapter before `notifyDataSetChanged`. Network
 * actions update the screen first and roll the change back on failure. Paging state per tab (page
 * number, end flag, in-flight guard) decides whether another page request is sent.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoRating;
import cyrotec.behoppy.bean.HoReview;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.BeerDetailAdapter;
import cyrotec.behoppy.ui.adapters.BeerDetailAdapterCallback;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PinnedSectionListView;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

/**
 * Taps on the user's own rating or review rows open the editors, and actions that need an account
 * send the user to login when `Api.getInstance().user` is null.
 */
public class BeerFragment extends RootFragment implements BeerDetailAdapterCallback {

    // MARK: - Variables
    private PinnedSectionListView listView;
    /**
     * Holds its own copies of `beer` and of the flags, so every change made here is assigned back
     * to its fields before `notifyDataSetChanged`.
     */
    private BeerDetailAdapter beerDetailAdapter;

    /**
     * Replaced entirely by each successful detail load, so per-item UI state such as a review's
     * `isExpanded` does not survive a refresh.
     */
    private HoBeer beer;
    private Context context;
    /**
     * The Boolean flags are immutable boxes, so toggling them here creates new values that the
     * adapter only sees when its matching field is assigned.
     */
    private Boolean isExpanded;
    private Boolean isDescriptionExpanded;
    /**
     * True while the ratings tab is shown and false for reviews; it picks which list
     * `callWithPage` pages through.
     */
    private Boolean isRating;
    Progress progress;

    /**
     * Next page to request for ratings, starting at 1 after each reset; 0 means the first load
     * came back empty and paging is blocked.
     */
    private int pageNumberRating;
    private int pageNumberReview;
    /**
     * Cleared after every request outcome, but nothing shown in this fragment sets it to true.
     */
    private boolean loadingMore;
    /**
     * Set while a ratings or reviews page request is in flight, so repeated "load more" taps do
     * not start a second request.
     */
    private boolean isUsingService;
    private boolean isFirstTime;
    /**
     * Set when a page parses to zero items; only `callInitialBeers` clears it again.
     */
    private boolean reachEndRating;
    private boolean reachEndReview;
    private SwipeRefreshLayout swipeContainer;

    //MARK: - Main Methods
    public BeerFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigns the `convertView` field declared in RootFragment, since no local of that name
        // exists here.
        convertView = inflater.inflate(R.layout.fragment_beer, container, false);
        // Components must be created before actions because `loadActions` attaches listeners to
        // `swipeContainer` and `listView`.
        loadComponents(convertView);
        loadActions();
        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and Progress are created here, before `onCreateView`, because `loadComponents`
        // passes `context` to the adapter.
        context = getContext();
        progress = new Progress(context);

        pageNumberRating = 1;
        pageNumberReview = 1;
        loadingMore = false;
        reachEndRating = false;
        reachEndReview = false;
        isRating = true;
        isDescriptionExpanded = false;
        isExpanded = false;
        isFirstTime = true;
        beer = new HoBeer();

        // Arguments are required: a null Bundle throws here. A parceled "beer" is used as is;
        // otherwise only the id from "idBeer" is set, defaulting to 0.
        Bundle args = getArguments();
        if (args.getParcelable("beer") != null) {
            beer = args.getParcelable("beer");
        }
        else {
            beer.objID = args.getLong("idBeer",0);
        }

        // The lists are emptied and the user's own entries cleared, so the adapter never gets null
        // lists; all of them are filled only by the server load.
        beer.ratings = new ArrayList<HoRating>();
        beer.reviews = new ArrayList<HoReview>();
        beer.myRating = null;
        beer.myReview = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back from the rating or review
        // editor reloads the screen with fresh data.
        callInitialBeers();
    }

    //MARK: - Loading Functions
    private void loadComponents(View convertView) {
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.blue);

        listView = (PinnedSectionListView) convertView.findViewById(R.id.listView);
        // The adapter receives the initial flag values, and `this` as its callback target for all
        // the clicked* methods below.
        beerDetailAdapter = new BeerDetailAdapter(context, beer, isRating, isExpanded, isDescriptionExpanded, this);
        listView.setAdapter(beerDetailAdapter);
        listView.setShadowVisible(false);
    }

    private void loadActions() {

        // Pull-to-refresh takes the same full-reset path as `onResume`.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                callInitialBeers();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The view type of the tapped row decides the action; header, tab and other row
                // types fall through and do nothing.
                if (listView.getAdapter().getItemViewType(position) == BeerDetailAdapter.TYPE_MY_REVIEW) {
                    AnalyticsUtil.trackClick(BeerFragment.this, "Review Cell", beer.name);
                    // Passes `beer.myReview` as stored, which is null whenever the last load had
                    // no "last_review".
                    clickedResenhar(beer.myReview);
                }
                else if (listView.getAdapter().getItemViewType(position) == BeerDetailAdapter.TYPE_REVIEW){
                    HoReview review = (HoReview) listView.getAdapter().getItem(position);
                    // Another user's review in the list opens the editor only when `isMe` matches
                    // it to the current user.
                    if (Api.getInstance().isMe(review.user)) {
                        AnalyticsUtil.trackClick(BeerFragment.this, "Review Cell");
                        clickedResenhar(review);
                    }
                }
                else if (listView.getAdapter().getItemViewType(position) == BeerDetailAdapter.TYPE_MY_RATING) {
                    AnalyticsUtil.trackClick(BeerFragment.this, "Rate Cell");
                    clickedAvaliar(beer.myRating);
                } else if (listView.getAdapter().getItemViewType(position) == BeerDetailAdapter.TYPE_RATING) {
                    HoRating rating = (HoRating) listView.getAdapter().getItem(position);
                    if (Api.getInstance().isMe(rating.user)) {
                        AnalyticsUtil.trackClick(BeerFragment.this, "Rate Cell");
                        clickedAvaliar(rating);
                    }
                }
            }
        });
    }

    //MARK: - Auxiliar Methods
    public void callInitialBeers() {
        // Both tabs restart from page 1 with their end flags cleared, because `callProfile`
        // rebuilds both lists from its single response.
        pageNumberRating = 1;
        pageNumberReview = 1;
        reachEndRating = false;
        reachEndReview = false;
        callProfile();
    }

    /**
     * Loads the full beer detail, including its first page of ratings and reviews, the user's last
     * rating and review, and the paging state for both tabs.
     */
    public void callProfile() {
        if (NetworkUtils.isOnline(context)) {
            progress.show();
            // Sends 0 as the user id when nobody is logged in.
            Api.getInstance().beerDetailWithBeerIDandUserID(context, beer.objID, Api.getInstance().user != null ? Api.getInstance().user.objID : 0, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // A response without "advanced_beer" leaves the current data untouched and
                        // only closes the spinners.
                        if (json.has("advanced_beer")) {
                            JSONObject advancedDic = json.getJSONObject("advanced_beer");
                            JSONObject beerDic = advancedDic.getJSONObject("beer");
                            beer = HoBeer.GetObjectJson(beerDic);

                            // A missing or JSON-null "last_rating" clears `myRating` instead of
                            // keeping the previous one.
                            if (advancedDic.has("last_rating") && !advancedDic.isNull("last_rating")) {
                                beer.myRating = HoRating.GetObjectJson(advancedDic.getJSONObject("last_rating"));
                            } else {
                                beer.myRating = null;
                            }
                            if (advancedDic.has("last_review") && !advancedDic.isNull("last_review")) {
                                beer.myReview = HoReview.GetObjectJson(advancedDic.getJSONObject("last_review"));
                            } else {
                                beer.myReview = null;
                            }

                            // Ratings come from the beer's "comments" array; the current user and
                            // a fresh accumulator list are passed to the parser.
                            beer.ratings = HoRating.GetListJsonRemovingUserRemovingDuplicates(beerDic.getJSONArray("comments"), Api.getInstance().user, new ArrayList<HoRating>());
                            // Example: after a reset `pageNumberRating` is 1; if 10 ratings parse
                            // it becomes 2, so "load more" asks for page 2; if none parse it
                            // becomes 0 and paging stops.
                            if (beer.ratings.size() > 0) {
                                pageNumberRating++;
                            } else if (beer.ratings.size() == 0) {
                                pageNumberRating = 0;
                            }

                            // Parses the same array a second time only to count it, so the end
                            // flag is set exactly when the first page is empty.
                            if (HoRating.GetListJsonRemovingUserRemovingDuplicates(beerDic.getJSONArray("comments"), Api.getInstance().user, new ArrayList<HoRating>()).size() == 0) {
                                reachEndRating = true;
                            }

                            // Reviews follow the same page and end rules as ratings, using the
                            // "reviews" array.
                            beer.reviews = HoReview.GetListJsonRemovingUserRemovingDuplicates(beerDic.getJSONArray("reviews"), Api.getInstance().user, new ArrayList<HoReview>());
                            if (beer.reviews.size() > 0) {
                                pageNumberReview++;
                            } else if (beer.reviews.size() == 0) {
                                pageNumberReview = 0;
                            }

                            if (HoReview.GetListJsonRemovingUserRemovingDuplicates(beerDic.getJSONArray("reviews"), Api.getInstance().user, new ArrayList<HoReview>()).size() == 0) {
                                reachEndReview = true;
                            }


                            // Only the ratings list is sorted here, but the adapter gets the whole
                            // new `beer`, so the reviews appear in server order.
                            reloadDataRating();
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                        }
                        Api.getInstance().verifyMessages(context);
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        swipeContainer.setRefreshing(false);
                    } catch (Exception e) {
                        Log.e("Search", "" + e.getMessage());
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        swipeContainer.setRefreshing(false);
                    }
                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    swipeContainer.setRefreshing(false);
                    loadingMore = false;
                    // Assumes the error list holds at least one message; an empty list throws on
                    // `get(0)`.
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            swipeContainer.setRefreshing(false);
            loadingMore = false;
            // Offline: nothing is requested and a fixed message is shown.
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    /**
     * Routes "load more" to the list of whichever tab is active.
     */
    public void callWithPage() {
        if (isRating) {
            callWithPageRating();
        }
        else {
            callWithPageReview();
        }
    }

    public void callWithPageRating() {
        // Does nothing, not even the spinner, when paging is blocked (page 0), a request is
        // running, or the end was reached.
        if (pageNumberRating != 0 && !isUsingService && !reachEndRating) {
            if (NetworkUtils.isOnline(context)) {
                // Set before the call and cleared on every success, parse failure, error and
                // offline path below, so the guard cannot stay stuck after a finished request.
                isUsingService = true;
                progress.show();
                Api.getInstance().ratings(context, pageNumberRating, beer.objID, Api.getInstance().user != null ? Api.getInstance().user.objID : 0, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.has("comments")) {

                                // Page 1 replaces the list. Later pages pass the existing
                                // `beer.ratings` as the accumulator, so new items are merged into
                                // it.
                                if (pageNumberRating == 1) {
                                    beer.ratings = HoRating.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("comments"), Api.getInstance().user, new ArrayList<HoRating>());

                                }
                                else {
                                    beer.ratings = HoRating.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("comments"), Api.getInstance().user, beer.ratings);
                                }


                                // The counter advances only when this page itself yields items. An
                                // empty page drops it to 0 only if nothing is accumulated at all.
                                if (HoRating.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("comments"), Api.getInstance().user, new ArrayList<HoRating>()).size() > 0) {
                                    pageNumberRating++;
                                } else if (beer.ratings.size() == 0) {
                                    pageNumberRating = 0;
                                }

                                // Example: page 2 returns no items while 10 are held, so the page
                                // stays 2 and `reachEndRating` becomes true; later taps are
                                // ignored until a refresh resets paging.
                                if (HoRating.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("comments"), Api.getInstance().user, new ArrayList<HoRating>()).size() == 0) {
                                    reachEndRating = true;
                                }

                                reloadDataRating();
                            }
                            isUsingService = false;
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            loadingMore = false;
                            swipeContainer.setRefreshing(false);
                            Api.getInstance().verifyMessages(context);
                        } catch (Exception e) {
                            Log.e("Search", "" + e.getMessage());
                            isUsingService = false;
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            swipeContainer.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        isUsingService = false;
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                isUsingService = false;
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                swipeContainer.setRefreshing(false);
                loadingMore = false;
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }

    }

    public void callWithPageReview() {
        // Same paging rules as `callWithPageRating`, applied to the "reviews" array and the review
        // counters.
        if (pageNumberReview != 0 && !isUsingService && !reachEndReview) {
            if (NetworkUtils.isOnline(context)) {
                isUsingService = true;
                progress.show();
                Api.getInstance().reviews(context, pageNumberReview, beer.objID, Api.getInstance().user != null ? Api.getInstance().user.objID : 0, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            if (json.has("reviews")) {

                                // Page 1 rebuilds the list from scratch; later pages merge into
                                // the existing `beer.reviews`.
                                if (pageNumberReview == 1) {
                                    beer.reviews = HoReview.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("reviews"), Api.getInstance().user, new ArrayList<HoReview>());

                                }
                                else {
                                    beer.reviews = HoReview.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("reviews"), Api.getInstance().user, beer.reviews);
                                }


                                // The counter advances only on a non-empty page; an empty page
                                // with an empty accumulated list sets it to 0.
                                if (HoReview.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("reviews"), Api.getInstance().user, new ArrayList<HoReview>()).size() > 0) {
                                    pageNumberReview++;
                                } else if (beer.reviews.size() == 0) {
                                    pageNumberReview = 0;
                                }

                                // An empty page marks the review end and blocks further requests
                                // until `callInitialBeers` runs.
                                if (HoReview.GetListJsonRemovingUserRemovingDuplicates(json.getJSONArray("reviews"), Api.getInstance().user, new ArrayList<HoReview>()).size() == 0) {
                                    reachEndReview = true;
                                }

                                reloadDataReview();
                            }
                            isUsingService = false;
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            loadingMore = false;
                            swipeContainer.setRefreshing(false);
                        } catch (Exception e) {
                            Log.e("Search", "" + e.getMessage());
                            isUsingService = false;
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            loadingMore = false;
                            swipeContainer.setRefreshing(false);
                        }
                        // Runs after both the success and the exception branch of this handler.
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        isUsingService = false;
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        loadingMore = false;
                        swipeContainer.setRefreshing(false);
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                isUsingService = false;
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                loadingMore = false;
                swipeContainer.setRefreshing(false);
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    //MARK: - BeerDetailAdapterCallback Methods
    @Override
    public void clickedExpand() {
        // The toggled Boolean is a new object, so it must be assigned to the adapter's field for
        // the change to show.
        isExpanded = !isExpanded;
        beerDetailAdapter.isExpanded = isExpanded;
        beerDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public void clickedLerMais() {
        // Toggles the beer description the same way the expand flag is toggled, by assigning the
        // new value to the adapter.
        isDescriptionExpanded = !isDescriptionExpanded;
        beerDetailAdapter.isDescriptionExpanded = isDescriptionExpanded;
        beerDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public void clickedLerMaisReview(HoReview review) {

        // Matching is by `objID`. The user's own review is checked first; otherwise every list
        // entry with that id is flipped.
        if (beer.myReview != null && review.objID == beer.myReview.objID) {
            beer.myReview.isExpanded = !beer.myReview.isExpanded;
        }
        else {
            for (HoReview reviewObj : beer.reviews) {
                if (reviewObj.objID == review.objID) {
                    reviewObj.isExpanded = !reviewObj.isExpanded;
                }
            }
        }

        // Goes through `reloadDataReview`, so the reviews are re-sorted as well as redrawn.
        reloadDataReview();
    }

    @Override
    public void clickedReport() {
        // Reporting needs a logged-in user; otherwise the login screen is opened.
        if (Api.getInstance().user != null) {
            goToReportError(beer);
        } else {
            goToLogin();
        }
    }

    @Override
    public void clickedAvaliar(HoRating rating) {
        // `rating` may be null when it comes from `beer.myRating` and nothing was loaded; it is
        // passed to `goToRating` unchanged.
        if (Api.getInstance().user != null) {
            goToRating(beer, rating);
        }
        else {
            goToLogin();
        }
    }

    @Override
    public void clickedResenhar(HoReview review) {
        // Same login gate as rating; the review, possibly null, is passed to `goToReview` as is.
        if (Api.getInstance().user != null) {
            goToReview(beer, review);
        }
        else {
            goToLogin();
        }
    }

    /**
     * The tasted flag is flipped at once for quick feedback. After that, the server value decides
     * the final state. If the request or parsing fails, the local value is flipped back.
     */
    @Override
    public void clickedTasted() {
        if (NetworkUtils.isOnline(context)) {
            if (Api.getInstance().user != null) {
                // Offline checks come before the login check, so an offline guest gets the
                // connection message rather than the login screen.
                beer.tasted = !beer.tasted ? true : false;
                beerDetailAdapter.beer = beer;
                beerDetailAdapter.notifyDataSetChanged();
                Api.getInstance().addTastedWithBeerID(context, beer.objID, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // Reads the server's "tasted" key, with `false` passed as the fallback
                            // value.
                            beer.tasted = MyFunctions.parseIsTrueJsonObject(json, "tasted", false);
                            beerDetailAdapter.beer = beer;
                            beerDetailAdapter.notifyDataSetChanged();
                            swipeContainer.setRefreshing(false);
                        } catch (Exception e) {
                            Log.e("Search", "" + e.getMessage());
                            // A parse failure flips the local value back, undoing the first
                            // change.
                            beer.tasted = !beer.tasted;
                            beerDetailAdapter.beer = beer;
                            beerDetailAdapter.notifyDataSetChanged();
                            swipeContainer.setRefreshing(false);
                        }
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        // A failed request reverts the change the same way and shows the first
                        // error message.
                        beer.tasted = !beer.tasted;
                        beerDetailAdapter.beer = beer;
                        beerDetailAdapter.notifyDataSetChanged();
                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                goToLogin();
            }
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            swipeContainer.setRefreshing(false);
            loadingMore = false;
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    /**
     * Same pattern as `clickedTasted` for the wanted flag: flip locally, send the request, then
     * take the server's "wanted" value, or flip back on a parse failure or request error.
     */
    @Override
    public void clickedWanted() {
        if (NetworkUtils.isOnline(context)) {
            if (Api.getInstance().user != null) {
                beer.wanted = !beer.wanted ? true : false;
                beerDetailAdapter.beer = beer;
                beerDetailAdapter.notifyDataSetChanged();
                Api.getInstance().addWantedWithBeerID(context, beer.objID, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // The server value overrides the local flip, with `false` passed as
                            // the fallback for a missing key.
                            beer.wanted = MyFunctions.parseIsTrueJsonObject(json, "wanted", false);
                            beerDetailAdapter.beer = beer;
                            beerDetailAdapter.notifyDataSetChanged();
                            swipeContainer.setRefreshing(false);
                        } catch (Exception e) {
                            Log.e("Search", "" + e.getMessage());
                            beer.wanted = !beer.wanted;
                            beerDetailAdapter.beer = beer;
                            beerDetailAdapter.notifyDataSetChanged();
                            swipeContainer.setRefreshing(false);
                        }
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        // Rolls the change back before showing the error.
                        beer.wanted = !beer.wanted;
                        beerDetailAdapter.beer = beer;
                        beerDetailAdapter.notifyDataSetChanged();
                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                goToLogin();
            }
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            swipeContainer.setRefreshing(false);
            loadingMore = false;
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    @Override
    public void clickedBuy() {
        if (!beer.urlBuy.startsWith("http://") && !beer.urlBuy.startsWith("https://"))
            beer.urlBuy = "http://" + beer.urlBuy;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(beer.urlBuy));
        startActivity(browserIntent);
    }

    @Override
    public void clickedLoadMore() {
        // The "load more" row pages through the active tab through `callWithPage`.
        callWithPage();
    }

    @Override
    public void clickedAvaliacaoTab() {
        // Only a real tab change does anything, and the newly shown list is re-sorted through its
        // reload method.
        if (isRating == false) {
            isRating = true;
            beerDetailAdapter.isRating = isRating;
            reloadDataRating();
        }
    }

    @Override
    public void clickedResenhaTab() {
        // Switches to the reviews tab only when ratings are showing.
        if (isRating == true) {
            isRating = false;
            beerDetailAdapter.isRating = isRating;
            reloadDataReview();
        }
    }

    /**
     * The vote is applied locally first. On success the server's copy of the rating replaces the
     * list entry; on failure the local change is reversed.
     */
    @Override
    public void clickedVoteRating(final HoRating rating) {
        if (NetworkUtils.isOnline(context)) {
            if (Api.getInstance().user != null) {
                // After this call `rating.voted` holds the new state, so negating it in the
                // failure paths below restores the old state. Example: voted false with 5 votes
                // goes to true with 6, and an error returns it to false with 5.
                refreshManuallyRatingOnList(rating, !rating.voted ? true : false);
                Api.getInstance().voteRating(context, rating.objID, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            HoRating newRating = HoRating.GetObjectJson(json.getJSONObject("rating"));

                            ArrayList<HoRating> newList = new ArrayList<HoRating>();
                            for (HoRating ratingObj : beer.ratings) {
                                // The server's object replaces the entry with the same id but
                                // keeps the local `date` and `dateOrder`, so the date ordering
                                // used by `reloadDataRating` stays the same.
                                if (ratingObj.objID == newRating.objID) {
                                    newRating.date = ratingObj.date;
                                    newRating.dateOrder = ratingObj.dateOrder;
                                    newList.add(newRating);
                                } else {
                                    newList.add(ratingObj);
                                }
                            }
                            beer.ratings = new ArrayList<>(newList);
                            reloadDataRating();
                            swipeContainer.setRefreshing(false);
                        } catch (Exception e) {
                            Log.e("Search", "" + e.getMessage());
                            refreshManuallyRatingOnList(rating, !rating.voted);
                            swipeContainer.setRefreshing(false);
                        }
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        refreshManuallyRatingOnList(rating, !rating.voted);
                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                goToLogin();
            }
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            swipeContainer.setRefreshing(false);
            loadingMore = false;
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    /**
     * Sets `voted` on the passed rating and on every list entry with the same `objID`, but changes
     * `numberVotes` only on those list entries. A passed object that is not in the list keeps its
     * count.
     */
    public void refreshManuallyRatingOnList(HoRating rating, Boolean upvote) {
        rating.voted = upvote;
        for (HoRating ratingObj : beer.ratings) {
            if (ratingObj.objID == rating.objID) {
                ratingObj.voted = upvote;
                if (upvote) {
                    ratingObj.numberVotes++;
                }
                else {
                    ratingObj.numberVotes--;
                }
            }
        }
        reloadDataRating();
    }

    /**
     * Both sorts are stable, so the list ends up ordered by `byVote`, and ratings that compare
     * equal there keep their `byDate` order.
     */
    public void reloadDataRating() {
        Collections.sort(beer.ratings, HoRating.byDate);
        Collections.sort(beer.ratings, HoRating.byVote);
        beerDetailAdapter.beer = beer;
        beerDetailAdapter.notifyDataSetChanged();
    }


    /**
     * Same optimistic flow as `clickedVoteRating`, for reviews. The server's copy also keeps the
     * entry's local `isExpanded` state, so an opened review stays open after voting.
     */
    @Override
    public void clickedVoteReview(final HoReview review) {
        if (NetworkUtils.isOnline(context)) {
            if (Api.getInstance().user != null) {
                refreshManuallyReviewOnList(review, !review.voted ? true : false);
                Api.getInstance().voteReview(context, review.objID, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            HoReview newReview = HoReview.GetObjectJson(json.getJSONObject("review"));
                            ArrayList<HoReview> newList = new ArrayList<HoReview>();
                            for (HoReview reviewObj : beer.reviews) {
                                if (reviewObj.objID == newReview.objID) {
                                    // Without copying this flag the replaced review would
                                    // collapse, because the server object carries its own value.
                                    newReview.isExpanded = reviewObj.isExpanded;
                                    newReview.date = reviewObj.date;
                                    newReview.dateOrder = reviewObj.dateOrder;
                                    newList.add(newReview);
                                } else {
                                    newList.add(reviewObj);
                                }
                            }
                            beer.reviews = new ArrayList<>(newList);
                            reloadDataReview();
                            swipeContainer.setRefreshing(false);
                        } catch (Exception e) {
                            Log.e("Search", "" + e.getMessage());
                            // `review.voted` was already flipped by the first
                            // `refreshManuallyReviewOnList` call, so negating it reverts both the
                            // flag and the vote count.
                            refreshManuallyReviewOnList(review, !review.voted);
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            swipeContainer.setRefreshing(false);
                        }
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        refreshManuallyReviewOnList(review, !review.voted);
                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                goToLogin();
            }
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            swipeContainer.setRefreshing(false);
            loadingMore = false;
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    /**
     * Mirrors `refreshManuallyRatingOnList`: the passed review gets the flag, and matching list
     * entries get both the flag and a vote count of plus or minus one.
     */
    public void refreshManuallyReviewOnList(HoReview review, Boolean upvote) {
        review.voted = upvote;
        for (HoReview reviewObj : beer.reviews) {
            if (reviewObj.objID == review.objID) {
                reviewObj.voted = upvote;
                if (upvote) {
                    reviewObj.numberVotes++;
                }
                else {
                    reviewObj.numberVotes--;
                }
            }
        }
        reloadDataReview();
    }

    /**
     * Sorts by date and then by vote; the stable second sort leaves equal-vote reviews in date
     * order before the adapter redraws.
     */
    public void reloadDataReview() {
        Collections.sort(beer.reviews, HoReview.byDate);
        Collections.sort(beer.reviews, HoReview.byVote);
        beerDetailAdapter.beer = beer;
        beerDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public void clickedUser(HoUser user) {
        // Opens the tapped user's profile; unlike rating or reviewing, this needs no login check
        // here.
        goToUserProfile(user);
    }

    @Override
    public String gaScreenName() {
        return "Beer";
    }

}

/*
 * Shows a paged leaderboard of users for a chosen period, under a header with the viewed user's
 * picture, badge, hoppy count and rank. onResume, pull-to-refresh and a change of period restart
 * from page 1, and scrolling to the bottom asks for the next page. Every request goes through
 * callWithPage. It redraws the header, is guarded by isUsingService and reachEnd, and calls
 * Api.ranking. On success the handler replaces or extends the shared users list, and on failure it
 * rolls pageNumber back. orderBy is shared with the adapter and picks both the header's rank and
 * the period sent to the server.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.RankingAdapter;
import cyrotec.behoppy.ui.adapters.RankingAdapterCallback;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PinnedSectionListView;
import cyrotec.behoppy.utils.RootFragment;

public class RankingFragment extends RootFragment implements RankingAdapterCallback{

    /**
     * One-based page to request; raised by onScroll, reset to 1 by callInitialPage and lowered
     * again when a request fails.
     */
    private int pageNumber;
    private boolean isFirstTime;
    private boolean loadingMore;
    /**
     * Set when a page comes back empty; it blocks further scroll loads until callInitialPage
     * clears it.
     */
    private boolean reachEnd;
    /**
     * True while a ranking request is in flight; it blocks both scroll loads and any new
     * callWithPage request.
     */
    private boolean isUsingService;

    /**
     * In this class it holds "yearly", "monthly", "daily" or "all_time", and it starts as
     * "yearly".
     */
    private String orderBy;
    private PinnedSectionListView listView;
    /**
     * Spinner row that is attached to the list only while a page after the first is loading.
     */
    private View footerView;
    private RankingAdapter rankingAdapter;
    private SwipeRefreshLayout swipeContainer;
    private ImageButton btInfo;
    private RelativeLayout rlMeusBadges;
    private RelativeLayout rlExtrato;
    private ImageButton btBadges;
    private ImageButton btExtrato;
    private TextView tvPosition;
    private ImageView ivUser;
    private ImageView ivBadge;
    private TextView tvHoppy;
    private HoUser user;
    /**
     * The same list instance is handed to the adapter and cleared in place, so both always see the
     * same rows.
     */
    private ArrayList<HoUser> users;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_ranking, container, false);
        loadComponents(convertView);
        loadActions();
        // Sets the Extrato row's first visibility before any data arrives; fillProfile applies the
        // same rule again on each call.
        if(Api.getInstance().isMe(this.user)){
            rlExtrato.setVisibility(View.VISIBLE);
        }else{
            rlExtrato.setVisibility(View.GONE);
        }
        return convertView;
    }

    private Context context;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        this.pageNumber = 1;
        this.loadingMore = false;
        this.reachEnd = false;
        this.isFirstTime = true;
        this.orderBy = "yearly";
        this.users = new ArrayList<>();
        //get data from previous view
        long idUser = 0;
        Bundle bundle = this.getArguments();
        if (bundle!=null && bundle.getParcelable("user") != null) {
            this.user = bundle.getParcelable("user");
            idUser = this.user.objID;
        }else if(Api.getInstance().user != null && (idUser == Api.getInstance().user.objID || idUser == 0)){
            this.user = Api.getInstance().user;
            idUser = this.user.objID;
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from page 1, so coming back to the screen refreshes the ranking.
        callInitialPage();
    }

    private void loadComponents(final View convertView) {
        this.btInfo = (ImageButton) convertView.findViewById(R.id.btInfo);
        this.rlMeusBadges = (RelativeLayout) convertView.findViewById(R.id.rlMeusBadges);
        this.rlExtrato = (RelativeLayout) convertView.findViewById(R.id.rlExtrato);
        this.btBadges = (ImageButton) convertView.findViewById(R.id.btBadges);
        this.btExtrato = (ImageButton) convertView.findViewById(R.id.btExtrato);
        this.tvPosition = (TextView) convertView.findViewById(R.id.tvPosition);
        this.ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
        this.ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        this.tvHoppy = (TextView) convertView.findViewById(R.id.tvHoppy);

        this.swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        this.swipeContainer.setColorSchemeResources(R.color.orange);
        this.listView = (PinnedSectionListView) convertView.findViewById(R.id.listView);
        // The adapter gets the shared users list and the current orderBy; changeOrigem and
        // onSuccess assign these fields again later.
        this.rankingAdapter = new RankingAdapter(context, users, orderBy, this);
        this.listView.setAdapter(rankingAdapter);
        this.listView.setShadowVisible(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once with no parent so the same footer can be added and removed on each later
        // page load.
        this.footerView = inflater.inflate(R.layout.list_row_footer, null, false);
        // change the color of the progress bar
        ProgressBar progressBar = (ProgressBar) this.footerView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gray3), PorterDuff.Mode.SRC_IN);

    }

    private void loadActions() {
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page 1 through the same path as onResume.
                callInitialPage();
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                // enables lazy load
                final int lastInScreen = firstVisibleItem + visibleItemCount;
                // is the bottom item visible & not loading more already ? Load more !
                if ((lastInScreen == totalItemCount) && (totalItemCount != 0)
                        && (loadingMore == false) && (reachEnd == false) && (isUsingService == false)) {
                    // pageNumber is raised before the request starts; a page that fails is rolled
                    // back, so the next load asks for it again.
                    pageNumber++;
                    callWithPage();
                }
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Only TYPE_USER rows are user rows; other types, such as pinned section
                // headers, ignore clicks.
                if (listView.getAdapter().getItemViewType(position)==RankingAdapter.TYPE_USER) {
                    // The list has no header rows, so a list position matches the adapter's own
                    // position here.
                    HoUser user = rankingAdapter.getItem(position);
                    goToUserProfile(user);
                }
            }
        });
        // Each button gets a highlight on touch, and its click sends an analytics click before
        // navigating.
        this.btBadges.setOnTouchListener(new ButtonHighlighterOnTouchListener(btBadges));
        this.btBadges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(RankingFragment.this, "Badges");
                goToBadges(user);
            }
        });
        this.btExtrato.setOnTouchListener(new ButtonHighlighterOnTouchListener(btExtrato));
        this.btExtrato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(RankingFragment.this, "Extrato");
                goToExtrato(user, null);
            }
        });
        this.btInfo.setOnTouchListener(new ButtonHighlighterOnTouchListener(btInfo));
        this.btInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(RankingFragment.this, "Info");
                goToGanharPontos();
            }
        });

    }

    /**
     * Redraws the header from this.user as it is held now, not from the fetched page, so its rank
     * only changes when that object does.
     */
    public void fillProfile(){

        if(this.user != null){
            LazyImage.getInstance(context).DisplayImage(this.user.urlImage, ivUser, R.drawable.ic_profile);
            LazyImage.getInstance(context).DisplayImage(this.user.urlImageLevel, ivBadge, R.drawable.ic_profile);

            // The count is formatted by CurrencyUtils and followed by " hoppys".
            this.tvHoppy.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(this.user.countHoppys) + " hoppys");
            // The rank field matches orderBy, and a rank of 0 shows "-"; for example, rankYearly 7
            // shows "7º". Any order not matched, including "all_time", uses rankAllTime.
            if(this.orderBy.equalsIgnoreCase("daily")){
                this.tvPosition.setText(this.user.rankDaily == 0 ? "-" : this.user.rankDaily + "º");
            }else if(this.orderBy.equalsIgnoreCase("monthly")){
                this.tvPosition.setText(this.user.rankMonthly == 0 ? "-" : this.user.rankMonthly + "º");
            }else if(this.orderBy.equalsIgnoreCase("yearly")){
                this.tvPosition.setText(this.user.rankYearly == 0 ? "-" : this.user.rankYearly + "º");
            }else{
                this.tvPosition.setText(this.user.rankAllTime == 0 ? "-" : this.user.rankAllTime + "º");
            }
            if(Api.getInstance().isMe(this.user)){
                this.rlExtrato.setVisibility(View.VISIBLE);
            }else{
                this.rlExtrato.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When a request is already in flight, callWithPage does nothing, and onSuccess calls this
     * again only if the page or order has changed since then.
     */
    public void callInitialPage() {
        this.pageNumber = 1;
        this.reachEnd = false;
        this.callWithPage();
    }

    public void callWithPage() {

        // The header is redrawn on every call, even when the guard below skips the request.
        fillProfile();

        if(this.isUsingService == false && this.reachEnd == false){

            if(NetworkUtils.isOnline(context)){

                this.isUsingService = true;

                // Pages after the first show the footer spinner at the list's end, while page 1
                // shows the pull-to-refresh spinner.
                if(this.pageNumber > 1){
                    this.listView.addFooterView(this.footerView);
                }else{
                    swipeContainer.setRefreshing(true);
                }

                // Page and order are captured at request time so that onSuccess can compare them
                // with the fields as they are when it runs.
                final int page = this.pageNumber;
                final String order = this.orderBy;
                Api.getInstance().ranking(context, page, order, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        try {
                            JSONObject dataDic = j.getJSONObject("data");
                            JSONArray array = new JSONArray();
                            // Whichever rank key is present is used; if several are present, the
                            // later checks win, and if none is present the empty array gives zero
                            // users and sets reachEnd.
                            if (dataDic.has("monthly_rank")) {
                                array = dataDic.getJSONArray("monthly_rank");
                            }
                            if (dataDic.has("yearly_rank")) {
                                array = dataDic.getJSONArray("yearly_rank");
                            }
                            if (dataDic.has("daily_rank")) {
                                array = dataDic.getJSONArray("daily_rank");
                            }
                            if (dataDic.has("all_time_rank")) {
                                array = dataDic.getJSONArray("all_time_rank");
                            }
                            ArrayList<HoUser> usersBusca = new ArrayList<>();
                            usersBusca = HoUser.GetListJsonRanking(array);
                            // Page 1 replaces the rows and later pages append to them.
                            if(page==1){
                                users.clear();
                            }
                            for(int i=0;i<usersBusca.size();i++){
                                users.add(usersBusca.get(i));
                            }

                            rankingAdapter.users = users;
                            rankingAdapter.notifyDataSetChanged();
                            // An empty page marks the end of the ranking, and a non-empty one
                            // clears that mark.
                            if(usersBusca.size() == 0){
                                reachEnd = true;
                            }else{
                                reachEnd = false;
                            }

                            // The busy flag is cleared before the rerun check so that
                            // callInitialPage is not blocked. For example, switching to "daily"
                            // while yearly page 1 loads skips that reload; the yearly rows then
                            // arrive, order differs, and daily page 1 is requested.
                            isUsingService = false;
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                            swipeContainer.setRefreshing(false);
                            // A refresh or order change asked while this page loaded runs now.
                            if(page != pageNumber || !order.equals(orderBy)) callInitialPage();

                            // PushService calls this too after queueing a message; here it runs
                            // after every page that parses.
                            Api.getInstance().verifyMessages(context);

                        } catch (Exception e) {
                            // On a parse failure the busy flags, spinner and footer are reset as on an
                            // error.
                            Log.e("Search", e.getMessage());
                            // Unlike onError, pageNumber is not lowered here, so the next scroll
                            // asks for the page after the one that failed to parse.
                            isUsingService = false;
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        isUsingService = false;
                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;
                        listView.removeFooterView(footerView);

                        // Only the first message of the error list is shown.
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            }else{
                // The offline path resets the same state as onError, including rolling back the
                // page raised in onScroll.
                this.isUsingService = false;
                swipeContainer.setRefreshing(false);
                loadingMore = false;
                if (pageNumber > 1) pageNumber--;
                listView.removeFooterView(footerView);

                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }

    }

    @Override
    public void clickedOrigem() {
        AnalyticsUtil.trackClick(this, "Ranking");
        // The dialog's order maps to orderBy in onClick: 0 is yearly, 1 monthly, 2 daily, and any
        // other index all_time.
        final CharSequence[] options = {"Últimos 365 dias", "Últimos 30 dias", "Últimas 24 horas", "Todos os tempos"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Ordenar por:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (which == 0) {
                    changeOrigem("yearly");
                }else if (which == 1) {
                    changeOrigem("monthly");
                }else if (which == 2) {
                    changeOrigem("daily");
                }else {
                    changeOrigem("all_time");
                }
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
    }

    public void changeOrigem(String orderString) {
        // Picking the current order again does nothing, and the comparison ignores case.
        if(!orderString.equalsIgnoreCase(this.orderBy)){
            AnalyticsUtil.trackClick(this, "Change Ranking", orderString);
            this.orderBy = orderString;

            // The old period's rows are cleared and the adapter gets the new order before the
            // reload, so stale rows disappear at once.
            this.users.clear();
            this.rankingAdapter.orderBy = this.orderBy;
            rankingAdapter.users = this.users;
            this.rankingAdapter.notifyDataSetChanged();

            callInitialPage();
        }
    }

    @Override
    public void clickedUser(HoUser user) {
        // Adapter callback that leads to the same profile screen as tapping a user row.
        goToUserProfile(user);
    }

    @Override
    public String gaScreenName() {
        return "Ranking";
    }
}

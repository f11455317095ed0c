/*
 * Shows the events of one monthly statement in a list that loads more pages as the user scrolls.
 * The user and statement come from the fragment arguments in onCreate, and the first page is
 * requested once the activity exists. Pull-to-refresh goes back to page 1, while reaching the
 * bottom asks for the next page through callMoments. The loadingMore flag allows one request at a
 * time, and reachEnd stops bottom-of-list loading after an empty page. The events list is shared
 * with the adapter, so it must only be changed before notifyDataSetChanged.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoEvent;
import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.DetalheExtratoAdapter;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class DetalheExtratoFragment extends RootFragment {
    private Context context;
    Progress progress;
	private SwipeRefreshLayout swipeContainer;

    private DetalheExtratoAdapter detalheExtratoAdapter;
    private ArrayList<HoEvent> events;
    private boolean loadingMore;
    private boolean reachEnd;
    private View footerView;
    private ListView listView;
    private int pageNumber;

    private HoUser user;
    private HoStatement statement;

    //Ciclo de Vida
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_detalhe_extrato, container, false);
        loadComponents(convertView);
        loadActions();

        return convertView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        this.progress = new Progress(context);

        this.pageNumber = 1;
        this.loadingMore = false;
        this.reachEnd = false;
        this.events = new ArrayList<HoEvent>();

        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.getParcelable("user")!=null) {
            this.user = bundle.getParcelable("user");
        }
        if (bundle != null && bundle.getParcelable("statement")!=null) {
            this.statement = bundle.getParcelable("statement");
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callInitialBeers();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen clears the end marker, so a later scroll to the bottom tries one
        // more page even after an empty one.
        this.reachEnd = false;
    }

    //Inicializacao
    private void loadComponents(View convertView) {
        this.swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        this.swipeContainer.setColorSchemeResources(R.color.orange);

        this.listView = (ListView) convertView.findViewById(R.id.listView);
        this.detalheExtratoAdapter = new DetalheExtratoAdapter(context, this.events);
        listView.setAdapter(this.detalheExtratoAdapter);

        // The footer is inflated without a parent and is only attached to the list while a page
        // after the first is loading.
        this.footerView = ((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_row_footer, null, false);
        ProgressBar bar = (ProgressBar)footerView.findViewById(R.id.progress_bar);
        // Tints the footer spinner with the gray3 color.
        bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gray3), PorterDuff.Mode.SRC_IN);
    }
    private void loadActions() {
        //pull to refresh
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callInitialBeers();
            }
        });

        //carregar mais ao chegar no fim da lista
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Worked example: first visible 10, 5 visible, 15 total gives 15, which equals the
                // total, so the last row is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                //is the bottom item visible & not loading more already ? Load more !
                if ((lastInScreen == totalItemCount) && totalItemCount != 0 && !loadingMore && !reachEnd) {
                    // The page is raised before the call because callMoments reads pageNumber. If
                    // the request fails or the device is offline, it is lowered again.
                    pageNumber++;
                    callMoments();
                }
            }

        });
    }
    public void callInitialBeers() {
        // Going back to page 1 also clears reachEnd, so scrolling can load further pages again
        // after a refresh.
        pageNumber = 1;
        reachEnd = false;
        callMoments();
    }
    public void callMoments() {
        // Only one request runs at a time; a refresh asked while loading runs once the reply is in.
        if (!loadingMore) {
            if (NetworkUtils.isOnline(context)) {
                loadingMore = true;

                // Only later pages get the footer spinner, because the first page replaces the
                // whole list.
                if (pageNumber > 1) {
                    listView.addFooterView(footerView);
                } else if (events.size() == 0) {
                }

                // Send API call
                final int page = pageNumber;
                // The page is captured in a final local so the reply knows which page it answers
                // even if a refresh changes pageNumber meanwhile. The call needs user and
                // statement set from the arguments.
                Api.getInstance().monthlystatement(context, page, user.objID, statement.year, statement.month, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray lista = response.getJSONObject("data").getJSONArray("events");

                            ArrayList<HoEvent> eventsBusca = new ArrayList<HoEvent>();
                            eventsBusca = HoEvent.GetListJson(lista);

                            // Page 1 replaces the list and later pages append to it, so a refresh
                            // does not duplicate rows.
                            if (page==1) { events.clear(); }
                            for(int i = 0; i < eventsBusca.size(); i++) {
                                events.add(eventsBusca.get(i));
                            }
                            // The adapter is given the same list instance it already holds, then
                            // told to redraw.
                            detalheExtratoAdapter.events = events;
                            detalheExtratoAdapter.notifyDataSetChanged();

                            //pode ir ate o final?
                            if (eventsBusca.size() == 0) {
                                // An empty page means there is nothing further, so scroll loading
                                // stops until a refresh or resume clears this flag.
                                reachEnd = true;
                            } else {
                                reachEnd = false;
                            }

                            //acabou de carregar
                            swipeContainer.setRefreshing(false);
                            // The flag is cleared before the check below, otherwise the queued
                            // callMoments would return without doing anything. Worked example:
                            // page 3 is loading and the user pulls to refresh, so pageNumber
                            // becomes 1. Page 3 still arrives and is appended, then 3 differs from
                            // 1, so page 1 is fetched and the list is cleared.
                            loadingMore = false;
                            // A refresh asked while this page loaded runs now.
                            if (page != pageNumber) callMoments();
                            listView.removeFooterView(footerView);
                        } catch (Exception ex) {
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                            Log.e("Profile", ex.getMessage());
                        }

                        // Runs after every successful reply, whether or not parsing worked.
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing()) progress.dismiss();

                        swipeContainer.setRefreshing(false);
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;
                        listView.removeFooterView(footerView);

                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                if (progress.isShowing()) progress.dismiss();

                swipeContainer.setRefreshing(false);
                loadingMore = false;
                // The offline path undoes the page raise in the same way as the error path, so the
                // same page is asked for again at the next scroll.
                if (pageNumber > 1) pageNumber--;
                listView.removeFooterView(footerView);

                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    //Analytics
    @Override
    public String gaScreenName() {
        return "Extrato Detalhe";
    }
}

/*
 * Shows a paged, searchable list of beers: the search field's text, or a query handed over through
 * the activity's carousel fragment, is sent to the API page by page, and the results fill a shared
 * list behind a BeerAdapter. onCreate sets up the state, onCreateView builds and wires the views,
 * and onActivityCreated starts the first page. Editing the text, pulling to refresh and reaching
 * the bottom of the list all end in callMoments, which keeps only one request running at a time
 * through the loadingMore flag. Each reply replaces or appends rows and records in reachEnd
 * whether the page came back empty. It restarts the search when the text or page changed while the
 * request was running.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.ui.adapters.BeerAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class SearchFragment extends RootFragment {
    private ListView listView;
    private BeerAdapter beerAdapter;
    /**
     * The one list the adapter shows; replies clear it or append to it in place, and
     * beerAdapter.beers is pointed at it again after each page.
     */
    private ArrayList<HoBeer> beers;
    private View footerView;
    /**
     * Page the next request asks for, starting at 1; the scroll listener raises it, and a failure
     * or an offline device lowers it again.
     */
    private int pageNumber;
    private Context context;
    Progress progress;
    private SwipeRefreshLayout swipeContainer;
    /**
     * loadingMore is true from sending a request until its reply or failure is handled. reachEnd
     * is set when a page returns no beers and stops scroll loading until a new search or onResume
     * clears it.
     */
    private boolean loadingMore, reachEnd;

    private ImageButton btAdd, btClear;
    private EditText etBusca;
    private ImageView ivBusca;

    public SearchFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_search, container, false);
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
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is loaded only here, once the activity exists, because callInitialBeers
        // reads the pending query from MainActivity.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing reachEnd lets a scroll to the bottom ask for another page after the fragment
        // comes back, even if the last reply was empty.
        reachEnd = false;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Screen tracking runs only when the fragment becomes visible. Without an activity it
        // tracks this fragment; otherwise it tracks the last child of the carousel's visible
        // fragment, which may be a screen pushed on top of this one.
        if(isVisibleToUser) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                AnalyticsUtil.trackScreen(this);
            } else {
                AnalyticsUtil.trackScreen(activity.carouselFragment.getVisibleFragment().getLastChild());
            }
        }
    }

    private void loadComponents(View convertView) {

        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.blue);

        btAdd = (ImageButton) convertView.findViewById(R.id.btAdd);
        btClear = (ImageButton) convertView.findViewById(R.id.btClear);
        etBusca = (EditText) convertView.findViewById(R.id.etBusca);
        ivBusca = (ImageView) convertView.findViewById(R.id.ivBusca);

        listView = (ListView) convertView.findViewById(R.id.listView);
        beerAdapter = new BeerAdapter(context, beers);
        listView.setAdapter(beerAdapter);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds the loading spinner for later pages. It is inflated once and attached
        // to the list only while a page after the first is loading.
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

        btAdd.setOnTouchListener(new ButtonHighlighterOnTouchListener(btAdd));

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SearchFragment.this, "Suggest");
                goToSuggest();
            }
        });

        btClear.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClear));

        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etBusca.setText("");
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lastInScreen equals totalItemCount when the last row is on screen. For example,
                // with rows 10 to 14 visible out of 15, 10 + 5 = 15, so the next page is asked for
                // unless a request is running, the list is empty or the last page came back empty.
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
                    // The text in the field at click time is logged as a successful query,
                    // together with the chosen beer.
                    AnalyticsUtil.trackSuccessBeerQuery(etBusca.getText().toString(), beer.name);
                    AnalyticsUtil.trackBeerView(SearchFragment.this, beer.name);
                    goToBeer(beer);
                }
            }
        });

        etBusca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The editor action only hides the keyboard and returns true to consume the
                // action; the search itself already runs from the text watcher on every edit.
                InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(etBusca.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
        });

        etBusca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the search at page 1. If a request is still running, this
                // call does nothing and that request's reply restarts the search because the text
                // changed.
                callInitialBeers();
                // The clear button is shown only while the field holds text.
                if(etBusca.getText().toString().isEmpty()) btClear.setVisibility(View.GONE);
                else btClear.setVisibility(View.VISIBLE);
            }
        });

    }

    public void callInitialBeers() {
        MainActivity activity = (MainActivity) getActivity();
        String query = activity.carouselFragment.querySearch;
        // The query is set to null before setText, so it is applied only once. setText fires
        // afterTextChanged, which calls this method again; that nested call finds no query and
        // simply searches the new text.
        activity.carouselFragment.querySearch = null;
        if(query != null && !query.equals(etBusca.getText().toString())) etBusca.setText(query);
        pageNumber = 1;
        reachEnd = false;
        // While a request runs, loadingMore makes this call do nothing; that request's reply
        // starts the search again if the field no longer holds the text it sent, or if it was
        // for a later page.
        callMoments();
    }

    public void callMoments() {

        if (!loadingMore) {
            if (NetworkUtils.isOnline(context)) {

                loadingMore = true;

                // A later page shows the footer spinner at the bottom. A first page turns on the
                // pull-to-refresh spinner only when the list is still empty.
                if (pageNumber > 1) listView.addFooterView(footerView);
                else if (beers.size() == 0) swipeContainer.setRefreshing(true);

                // The text and page are captured so the reply can tell whether they changed while
                // the request was running.
                final String sent = etBusca.getText().toString();
                final int page = pageNumber;
                Api.getInstance().beersSearch(context, page, sent, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray lista = response.getJSONArray("data");

                            ArrayList<HoBeer> beersBusca = new ArrayList<HoBeer>();
                            beersBusca = HoBeer.GetListJson(lista);

                            // A first-page reply replaces the list and scrolls back to the top;
                            // later pages are appended after the rows already shown.
                            if (page == 1) {
                                beers.clear();
                                listView.smoothScrollToPosition(0);
                            }

                            for(int i=0; i<beersBusca.size(); i++){
                                beers.add(beersBusca.get(i));
                            }

                            beerAdapter.beers = beers;
                            beerAdapter.notifyDataSetChanged();

                            // An empty page marks the end and stops scroll loading; any page with
                            // rows clears the mark.
                            if(beersBusca.size()==0) reachEnd = true;
                            else reachEnd = false;

                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                            if(progress.isShowing()) progress.dismiss();
                            // Calls to callMoments made while this request ran were dropped. If
                            // the page or the text has changed since then, the search restarts
                            // from page 1 with the current text.
                            if (page != pageNumber || !sent.equals(etBusca.getText().toString())) callInitialBeers();
                        } catch (Exception e) {
                            // A reply with no data array, or with rows HoBeer cannot read, lands
                            // here. The flags and spinners are reset, but the page number is kept.
                            Log.e("Search", "" + e.getMessage());
                            if(progress.isShowing()) progress.dismiss();
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                        }

                        // verifyMessages runs after every successful reply, whether or not its
                        // rows could be read.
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
                        // Only the first error text in the list is shown.
                        Api.getInstance().createSimpleErrorMessage(context, errors.get(0));
                    }
                });
            } else {
                // When offline, no request is sent and the same rollback as a failed request runs,
                // including lowering the page the scroll listener raised.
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
        // Screen name reported to analytics.
        return "Search";
    }
}

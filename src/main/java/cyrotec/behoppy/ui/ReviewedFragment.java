/*
 * Shows a paginated list of beers a user has reviewed, fetched page by page through Api.reviewed
 * into the beers list behind BeerAdapter. Page 1 is loaded once the activity is created and again
 * on each swipe refresh, and scrolling to the last row asks for the next page. loadingMore allows
 * only one request at a time, reachEnd stops paging once a page comes back empty, and a footer
 * spinner is shown while pages after the first load. Tapping a beer row hands that beer to the
 * parent RootFragment.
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

public class ReviewedFragment extends RootFragment {
    private Context context;
    private ListView listView;
    private BeerAdapter beerAdapter;
    Progress progress;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The user id sent with every page request; it stays 0 unless onCreate resolves a user.
     */
    long idUser;
    private HoUser user;
    private View footerView;
    /**
     * Set when a page comes back empty, so scrolling stops asking for more.
     */
    private boolean reachEnd;
    /**
     * True while a request is in flight; callMoments does nothing while it is set.
     */
    private boolean loadingMore;
    /**
     * 1-based page to ask for next; the scroll listener raises it, and it is lowered again when
     * that request fails.
     */
    private int pageNumber;
    /**
     * The list the adapter shows; page 1 clears it first, and every other page is appended to it.
     */
    private ArrayList<HoBeer> beers;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Infla o layout neste fragment
        convertView = inflater.inflate(R.layout.fragment_reviewed, container, false);
        loadComponents(convertView);
        loadActions();

        return convertView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Carrega o contexto
        context = getContext();
        progress = new Progress(context);
        //Inicializa a paginação e a lista
        pageNumber = 1;
        loadingMore = false;
        reachEnd = false;
        beers = new ArrayList<>();

        //Obtem os argumentos do fragment
        Bundle bundle = this.getArguments();
        // A "user" parcel in the arguments wins. Otherwise idUser is still 0 on a new instance, so
        // the signed-in user from Api is used when there is one; with neither, idUser stays 0.
        if (bundle != null && bundle.getParcelable("user") != null) {
            user = bundle.getParcelable("user");
            idUser = user.objID;
        } else if (Api.getInstance().user != null && (idUser == Api.getInstance().user.objID || idUser == 0l)) {
            user = Api.getInstance().user;
            idUser = user.objID;
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound by now, so the first page can be shown as soon as it arrives.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();
        //reset
        reachEnd = false;
    }

    private void loadComponents(View convertView) {
        //Seta os valores iniciais dos componentes do fragment
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);

        listView = (ListView)convertView.findViewById(R.id.listView);

        beerAdapter = new BeerAdapter(context,beers);
        listView.setAdapter(beerAdapter);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and kept; callMoments adds and removes this same view as pages load.
        footerView = inflater.inflate(R.layout.list_row_footer, null, false);
        //Muda a cor do progressBar no footer
        ProgressBar progressBar = (ProgressBar)footerView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gray3), PorterDuff.Mode.SRC_IN);
    }

    private void loadActions() {
        //Chama novamente tudo com paginação 1
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callInitialBeers();
            }
        });

        //Ações para quando chegar final de listview
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 12 as the first visible row plus 8 visible rows gives 20, which equals
                // a total of 20, so the next page is asked for. An empty list never triggers this,
                // because page 1 comes from callInitialBeers.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //Se for o último item na tela e existirem registros
                if ((lastInScreen == totalItemCount) && (totalItemCount != 0) && (loadingMore == false) && reachEnd == false) {
                    //Chama proxima página
                    pageNumber++;
                    callMoments();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // While the footer is attached, the list's adapter includes it; only rows of view
                // type 0 are cast to HoBeer, so taps on any other type are ignored.
                if (listView.getAdapter().getItemViewType(position) == 0) {
                    HoBeer beer = (HoBeer)listView.getAdapter().getItem(position);

                    AnalyticsUtil.trackBeerView(ReviewedFragment.this, beer.name);
                    ((RootFragment)getParentFragment()).goToBeer(beer);
                }
            }
        });


    }

    @Override
    public String gaScreenName() {
        return "Resenhadas";
    }

    //Chamada das cervejas, pagina 1, para carregamento inicial
    public void callInitialBeers() {
        //Reset na paginação
        pageNumber = 1;
        reachEnd = false;
        callMoments();
    }

    //Chamada das cervejas resenhadas da pagina atual
    public void callMoments() {
        // A call made while a request is loading is dropped, not queued; the success handler
        // catches up by calling again if pageNumber moved in the meantime.
        if (!loadingMore) {
            if (NetworkUtils.isOnline(context)) {
                loadingMore = true;
                //Mostra o footer ao carregar mais paginas
                if (pageNumber > 1) {
                    // Only later pages show the footer spinner at the bottom of the list.
                    listView.addFooterView(footerView);
                } else {
                    if (beers.size() == 0) {
                    }
                }

                // The response handler reads the page asked, not pageNumber, which a refresh may
                // have reset meanwhile.
                final int page = pageNumber;
                Api.getInstance().reviewed(context, page, idUser, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        try{
                            //Obtem a lista de Beers
                            JSONArray lista = j.getJSONArray("reviewed");
                            ArrayList<HoBeer> beersBusca = new ArrayList<>();
                            //Seta a lista do objeto
                            beersBusca = HoBeer.GetListJson(lista);

                            //Se primeiro carregamento
                            if (page == 1) {
                                beers.clear();
                            }

                            for (int i = 0; i < beersBusca.size(); i++) {
                                beers.add(beersBusca.get(i));
                            }
                            //Atualiza a lista exibida
                            beerAdapter.beers = beers;
                            beerAdapter.notifyDataSetChanged();


                            //Se vier vazia, chegou no final
                            if (beersBusca.size() == 0) {
                                reachEnd = true;
                            } else {
                                reachEnd = false;
                            }

                            swipeContainer.setRefreshing(false);

                            loadingMore = false;
                            // Example: page 3 is loading when the user refreshes, so pageNumber
                            // becomes 1 and that refresh call is dropped. When page 3 arrives, 3
                            // differs from 1, so page 1 is asked for now and clears the list.
                            // loadingMore must be false before this call, or it would be ignored.
                            if (page != pageNumber) callMoments();

                            listView.removeFooterView(footerView);
                        } catch (Exception e) {
                            // A parse failure leaves the list as it was but clears the loading
                            // flag and the indicators, so later scrolls or refreshes can ask
                            // again.
                            Log.e("Profile", "" + e.getMessage());
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                        }
                        //Verifica mensagens não lidas
                        Api.getInstance().verifyMessages(context);

                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        //Esconde indicadores
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        swipeContainer.setRefreshing(false);
                        // Clearing the flag lets the next scroll or refresh ask again.
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;

                        listView.removeFooterView(footerView);
                        //Mostra uma mensagem
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                //Sem conexão
                //Esconde indicador de progresso
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                swipeContainer.setRefreshing(false);
                loadingMore = false;
                // Undoes the page bump made by the scroll listener. Example: a scroll raised 2 to
                // 3, so offline it goes back to 2, and page 2 is asked for again once the user is
                // online. Page 1 is never lowered.
                if (pageNumber > 1) pageNumber--;

                listView.removeFooterView(footerView);
                //Mensagem
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }


    }


}

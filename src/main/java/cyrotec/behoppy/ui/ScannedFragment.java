/*
 * Shows a paginated list of one user's posts. onActivityCreated and pull-to-refresh load page 1,
 * and scrolling to the last row asks callMoments for the next page. Each page is appended to the
 * posts list, which ScanAdapter draws. Tapping a row of view type 0 stores its position in
 * indexPicture and opens an action sheet. The sheet's options depend on the post's source, its
 * scanStatus and whether the profile user is the current one, and each option reads posts at that
 * index. pageNumber, loadingMore and reachEnd together gate paging, and each network path clears
 * loadingMore and the refresh spinner.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.enums.PaletteColorType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.ScanAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ScannedFragment extends RootFragment {

    private Context context;
    Progress progress;

    private SwipeRefreshLayout swipeContainer;
    private ListView listView;
    private View footerView;

    /**
     * Page last asked for. Page 1 replaces the list and higher pages append; the scroll listener
     * raises it and callInitialBeers resets it.
     */
    private int pageNumber;
    /**
     * Guards callMoments so only one request runs at a time. Every outcome clears it.
     */
    private boolean loadingMore;
    /**
     * Set when a page comes back empty, which stops bottom-scroll loading; callInitialBeers,
     * onResume and a non-empty page clear it.
     */
    private boolean reachEnd;
    /**
     * List position of the tapped post, read by the action-sheet handlers. The async callbacks
     * keep the post itself, since a later tap or a reload may change this position.
     */
    private int indexPicture;

    /**
     * The same instance is given to ScanAdapter in loadComponents, so changing it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<HoPost> posts;
    /**
     * Image URLs of all posts in list order, rebuilt on each tap so that indexPicture is also a
     * valid index into it for the gallery.
     */
    private ArrayList<String> photos;
    /**
     * Id sent with each page request; stays 0 if neither the arguments nor Api.getInstance().user
     * supply a user.
     */
    long idUser;
    /**
     * Stays null when no user was resolved in onCreate; callEnviarParaAnalise and callApagarPost
     * then take the same branch as being offline.
     */
    private HoUser user;
    private ScanAdapter scanAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_scanned, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        progress = new Progress(context);
        // Starting state: first page, no request in flight, end of the list not reached.
        pageNumber = 1;
        loadingMore = false;
        reachEnd = false;

        posts = new ArrayList<>();

        Bundle bundle = getArguments();
        // A "user" parcelable in the arguments takes priority, so the list shows that profile.
        if(bundle != null && bundle.getParcelable("user") != null){
            user = bundle.getParcelable("user");
            idUser = user.objID;
        } else if (Api.getInstance().user != null && (idUser ==  Api.getInstance().user.objID || idUser == 0)){
            user = Api.getInstance().user;
            idUser = user.objID;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads page 1 here, after onCreateView has built the list view and adapter that the
        // callbacks update.
        callInitialBeers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing reachEnd on each resume lets a bottom scroll request another page even after an
        // empty page had stopped paging; pageNumber is kept.
        reachEnd = false;
    }

    private void loadComponents(View convertView) {
        swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.orange);

        listView = (ListView) convertView.findViewById(R.id.listView);

        // Needs the posts list created in onCreate, which runs before onCreateView.
        scanAdapter = new ScanAdapter(context, posts);
        listView.setAdapter(scanAdapter);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused; callMoments adds it for pages after the first and removes it
        // when each request ends.
        footerView = inflater.inflate(R.layout.list_row_footer, null, false);

        ProgressBar icon = (ProgressBar) footerView.findViewById(R.id.progress_bar);
        // SRC_IN keeps the spinner's shape but paints it in the given color.
        icon.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.gray3), PorterDuff.Mode.SRC_IN);
    }

    private void loadActions() {
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh goes back to page 1, whose response replaces the whole list.
                callInitialBeers();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with first visible 3, 5 visible and 8 in total, lastItem is 8 and
                // equals the total, so the last row is on screen. totalItemCount != 0 keeps an
                // empty list from triggering a load before page 1 arrives.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if(lastItem == totalItemCount && totalItemCount != 0 && !loadingMore && !reachEnd){
                    // The page number is bumped before the call. If the request fails, it is taken
                    // back, so the next bottom scroll asks for the same page again.
                    pageNumber += 1;
                    callMoments();
                }

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows of adapter view type 0 open the action sheet, and their position is
                // then used as the index into posts.
                if(listView.getAdapter().getItemViewType(position) == 0) {
                    indexPicture = position;
                    // Rebuilt from the current posts so its order matches the list at the moment
                    // of the tap.
                    photos = new ArrayList<>();
                    for (HoPost post : posts) {
                        photos.add(post.urlImage);
                    }
                    callActionSheetFirst();
                }
            }
        });

    }

    public void callInitialBeers(){
        // If a request is already running, callMoments returns at once; the running onSuccess then
        // sees page != pageNumber and fetches page 1 itself.
        pageNumber = 1;
        reachEnd = false;
        callMoments();
    }

    public void callMoments() {
        // A call made while loading does nothing; paging only resumes after a callback clears
        // loadingMore.
        if (!loadingMore) {
            if (NetworkUtils.isOnline(context)) {
                loadingMore = true;

                // The footer spinner is shown only while a page is being appended.
                if (pageNumber > 1) {
                    listView.addFooterView(footerView);
                } else {
                    if (posts.size() == 0) {
                    }
                }

                // page is captured so the callbacks know which page they answer, even if
                // pageNumber changes meanwhile.
                final int page = pageNumber;
                Api.getInstance().moments(context, page, idUser, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONArray lista = response.getJSONArray("data");

                            ArrayList<HoPost> postsBusca = new ArrayList<HoPost>();
                            postsBusca = HoPost.GetListJson(lista);

                            // Page 1 replaces the list; any other page is appended after the posts
                            // already shown.
                            if (page == 1) {
                                posts.clear();
                            }

                            for (int i = 0; i < postsBusca.size(); i++) {
                                posts.add(postsBusca.get(i));
                            }

                            scanAdapter.posts = posts;
                            scanAdapter.notifyDataSetChanged();

                            // An empty page marks the end, so further bottom scrolls stop until
                            // reachEnd is cleared.
                            if (postsBusca.size() == 0) {
                                reachEnd = true;
                            } else {
                                reachEnd = false;
                            }

                            swipeContainer.setRefreshing(false);
                            // Must be cleared before the re-call below, or callMoments would
                            // return without loading.
                            loadingMore = false;
                            // Example: a refresh sets pageNumber to 1 while page 3 is loading;
                            // when page 3 arrives, 3 != 1, so page 1 is fetched and replaces the
                            // list.
                            if (page != pageNumber) callMoments();
                            listView.removeFooterView(footerView);

                        } catch (Exception ex) {
                            // A malformed response ends the load the same way as success, but
                            // leaves the list and reachEnd as they were.
                            Log.e("Profile", "" + ex.getMessage());
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            swipeContainer.setRefreshing(false);
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                        }

                        // Runs after both the success path and a caught exception.
                        Api.getInstance().verifyMessages(context);
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        swipeContainer.setRefreshing(false);
                        // Cleared here too, so a later scroll or refresh can start a new request.
                        loadingMore = false;
                        // The page that failed is asked again at the next scroll.
                        if (pageNumber > 1) pageNumber--;
                        listView.removeFooterView(footerView);

                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                // Being offline is handled like a failed request: the spinners stop, the flag is
                // cleared and the page number is rolled back.
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                swipeContainer.setRefreshing(false);
                loadingMore = false;
                if (pageNumber > 1) pageNumber--;
                listView.removeFooterView(footerView);

                Api.getInstance().createSimpleErrorMessage(context,"Por favor, conecte-se na internet!");
            }
        }
    }

    public void callVerFoto(){
        AnalyticsUtil.trackClick(this, "Scan (Ver Foto)");

        // Opens the gallery on all post images, starting at indexPicture; this matches the tapped
        // post because photos was built from posts in the same order.
        Intent intent = new Intent(getActivity(), FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra( "images", photos);
        intent.putExtra("position",indexPicture);
        intent.putExtra("palette_color_type", PaletteColorType.DARK_MUTED);
        startActivity(intent);
    }

    public void callVerCerveja(){
        AnalyticsUtil.trackClick(this, "Scan (Ver Cerveja)");

        // Looks up the post at indexPicture when the option is chosen and opens its beer through
        // the visible fragment.
        HoPost post = posts.get(indexPicture);
        getVisibleFragment().goToBeer(post.beer);
    }

    public void callEnviarParaAnalise(){
        AnalyticsUtil.trackClick(this, "Scan (Enviar Análise)");

        // Needs both a resolved user and a connection; if either is missing, the connection
        // message is shown.
        if (user != null && NetworkUtils.isOnline(context)) {
            // The progress dialog is dismissed in both callbacks, so it stays up only while the
            // request runs.
            progress.show();
            final HoPost post = posts.get(indexPicture);

            Api.getInstance().sendVerification(context, post.objID, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        Api.getInstance().createSimpleSuccessMessage(context, "Foto enviada para verificação com sucesso!");

                        // Sets scanStatus to 2 on the same object, then removes and re-inserts it
                        // at the position from indexOf, so the order is unchanged. With status 2,
                        // the next sheet for an owned scanner post offers only delete and view
                        // photo.
                        HoPost postToChange =  post;
                        postToChange.scanStatus = 2;
                        int index = posts.indexOf(postToChange);
                        posts.remove(index);
                        posts.add(index,postToChange);

                        scanAdapter.posts = posts;
                        scanAdapter.notifyDataSetChanged();

                    } catch (Exception ex) {
                        Log.e("Profile", ex.getMessage());

                    }
                    // Runs after both the update and a caught exception.
                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }

            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    public void callApagarPost(){
        AnalyticsUtil.trackClick(this, "Scan (Apagar)");

        // Same preconditions and progress handling as callEnviarParaAnalise.
        if (user != null && NetworkUtils.isOnline(context)) {
            progress.show();
            final HoPost post = posts.get(indexPicture);

            Api.getInstance().deletePost(context, post.objID, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        Api.getInstance().createSimpleSuccessMessage(context, "Foto apagada com sucesso!");

                        // The post itself is removed, wherever a later tap or a reload left it.
                        posts.remove(post);

                        scanAdapter.posts = posts;
                        scanAdapter.notifyDataSetChanged();
                        // Here verifyMessages is called only when no exception was thrown before
                        // it.
                        Api.getInstance().verifyMessages(context);

                    } catch (Exception ex) {
                        Log.e("Profile", ex.getMessage());

                    }
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    // The list is left unchanged when the delete fails.
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }

            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    /**
     * Builds the option list from the post at indexPicture. Each item's index maps, in the same
     * order as items, to the method it calls. Any source other than "moment", empty or "scanner"
     * shows no sheet.
     */
    public void callActionSheetFirst(){
        final CharSequence[] items;

        HoPost post = posts.get(indexPicture);

        // Posts with source "moment" or an empty source offer delete only to the owner; everyone
        // gets view beer and view photo.
        if(post.source.equalsIgnoreCase("moment") || post.source.equalsIgnoreCase("")) {
            if (Api.getInstance().isMe(user)) {
                items = new CharSequence[]{"Apagar", "Ver Cerveja", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The dialog is closed before the chosen action runs; item is the index
                        // into items above.
                        dialog.cancel();

                        if(item == 0){
                            callApagarPost();
                        } else if(item == 1){
                            callVerCerveja();
                        } else if(item == 2){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                items = new CharSequence[]{"Ver Cerveja", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        if(item == 0){
                            callVerCerveja();
                        } else if(item == 1){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        } else if(post.source.equalsIgnoreCase("scanner")) {
            // For the owner, status 1 adds send-for-analysis, status 2 offers only delete and
            // photo, and status 3 offers analysis again but not view beer.
            if(Api.getInstance().isMe(user) && post.scanStatus == 1){
                items = new CharSequence[]{"Apagar", "Ver Cerveja", "Enviar para Análise", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        if(item == 0){
                            callApagarPost();
                        } else if(item == 1){
                            callVerCerveja();
                        } else if(item == 2){
                            callEnviarParaAnalise();
                        } else if(item == 3){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if(Api.getInstance().isMe(user) && post.scanStatus == 2){
                items = new CharSequence[]{"Apagar", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        if(item == 0){
                            callApagarPost();
                        } else if(item == 1){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if(Api.getInstance().isMe(user) && post.scanStatus == 3){
                items = new CharSequence[]{"Apagar", "Enviar para Análise", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        if(item == 0){
                            callApagarPost();
                        } else if(item == 1){
                            callEnviarParaAnalise();
                        } else if(item == 2){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if(post.scanStatus == 1){
                items = new CharSequence[]{"Ver Cerveja", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        if(item == 0){
                            callVerCerveja();
                        } else if(item == 1){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                items = new CharSequence[]{"Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();

                        if(item == 0){
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    }



    @Override
    public String gaScreenName() {
        // Fixed screen name that this fragment returns from gaScreenName.
        return "Profile Beers Scaned";
    }
}

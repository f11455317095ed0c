/*
 * Builds a screen for finding people to follow, with two lists that swap places: a paged list of
 * suggested users, topped by Facebook and contacts entry headers, and a paged list of search
 * results driven by a text field. Each list pairs an adapter with a Paged source wrapped in a
 * PaginationHelper, so scrolling, pull-to-refresh and query changes all go through loadNextPage
 * and fill the adapter through setItems. Typing switches to search mode through SearchModeHelper,
 * which also pushes a named back-stack entry so the back key clears the query and returns to
 * suggestions. Follow taps flip a row's state at once and settle it from the server reply. An
 * invite button offers Facebook, SMS or email invitations.
 */
package cyrotec.behoppy.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.Action1;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.CollectionUtils;
import cyrotec.behoppy.utils.ImageUtil;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PaginationHelper;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.RuntimePermissionHelper;

/**
 * Views are wired in onCreateView before onActivityCreated starts the first suggestion load, and
 * onCreate looks for the profile under the argument key "user".
 */
public class AddFriendFragment extends RootFragment {

    /**
     * Creates the fragment through the inherited withArgsUser helper.
     */
    public static AddFriendFragment withArgs(HoUser user) {
        return withArgsUser(new AddFriendFragment(), user);
    }

    private View vSuggestContactHeader;
    private View vSuggestFacebookHeader;
    private TextView tvSuggestContactHeader;
    private SwipeRefreshLayout lSuggestRefresh;
    private Button btInviteMore;
    private ListView lvSuggest;
    /**
     * Drives paging of the suggestion list; it is created in loadComponents, so it is null until
     * onCreateView has run.
     */
    private PaginationHelper<HoUser> phSuggest;
    private SuggestAdapter suggestAdapter;
    private SwipeRefreshLayout lSearchRefresh;
    private ListView lvSearch;
    /**
     * Drives paging of the search list; it is created and wired the same way as phSuggest.
     */
    private PaginationHelper<HoUser> phSearch;
    private SearchAdapter searchAdapter;
    private ImageButton btClear;
    private EditText etSearch;
    private RuntimePermissionHelper permHelper;

    /**
     * After onCreate this holds either the argument user or, when that is missing or is the
     * signed-in user, api.user.
     */
    private HoUser user;
    private Api api;
    private Progress progress;
    /**
     * Last search text acted on. It starts null, so the first afterTextChanged, even with an empty
     * string, resets and reloads the search list; SearchPaged reads it for each page request.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = Api.getInstance();
        progress = new Progress(getContext());

        Bundle extras = getArguments();
        if (extras != null) {
            user = extras.getParcelable("user");
        }

        // A missing argument, or one that api.isMe reports as the signed-in user, is replaced by
        // api.user, so the later screens this fragment opens get that shared instance.
        if(user == null || api.isMe(user)) {
            user = api.user;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // convertView is an inherited field, assigned here and then wrapped by
        // wrapFragmentMainLayout.
        convertView = inflater.inflate(R.layout.fragment_add_friend, container, false);
        // Components must exist before loadActions, which attaches listeners to them and creates
        // smh.
        loadComponents(convertView, inflater);
        loadActions();
        return wrapFragmentMainLayout(convertView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //noinspection ConstantConditions
        if(user != null) {
            // The progress dialog shown here is dismissed by SuggestPaged.onPageLoaded or onError
            // once the first page settles.
            progress.show();
            phSuggest.loadNextPage();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters smh from the fragment manager and the search field; smh is created in
        // loadActions, so this relies on onCreateView having run.
        smh.destroy();
    }

    private void loadComponents(View convertView, LayoutInflater inflater) {
        btInviteMore = (Button) convertView.findViewById(R.id.btInviteMore);

        btClear = (ImageButton) convertView.findViewById(R.id.btClear);
        etSearch = (EditText) convertView.findViewById(R.id.etSearch);

        lSuggestRefresh = (SwipeRefreshLayout) convertView.findViewById(R.id.lSuggestRefresh);
        lSuggestRefresh.setColorSchemeResources(R.color.orange);
        suggestAdapter = new SuggestAdapter();
        lvSuggest = (ListView) convertView.findViewById(R.id.lvSuggest);
        lvSuggest.setAdapter(suggestAdapter);

        // Header order is row order: Facebook, contacts, then a plain header, all above the
        // suggested users. Taps on the first two are matched by identity in the suggestion click
        // listener.
        vSuggestFacebookHeader = inflater.inflate(R.layout.list_header_add_friend_facebook, lvSuggest, false);
        lvSuggest.addHeaderView(vSuggestFacebookHeader);

        vSuggestContactHeader = inflater.inflate(R.layout.list_header_add_friend_contact, lvSuggest, false);
        tvSuggestContactHeader = (TextView) vSuggestContactHeader.findViewById(R.id.tvContact);
        // The label reflects whether the contacts permission is already granted; it is refreshed
        // again after a grant in onRequestPermissionsResult.
        updateSuggestContactHeader();
        lvSuggest.addHeaderView(vSuggestContactHeader);

        View vSuggestHeader = inflater.inflate(R.layout.list_header_add_friend, lvSuggest, false);
        lvSuggest.addHeaderView(vSuggestHeader);

        View vSuggestFooterProgress = inflater.inflate(R.layout.list_row_footer, lvSuggest, false);
        styleFooterProgress(vSuggestFooterProgress);
        lvSuggest.addFooterView(vSuggestFooterProgress);
        // The footer starts hidden and is handed to ProgressPagedWrapper along with the refresh
        // layout.
        vSuggestFooterProgress.setVisibility(View.GONE);
        // The wrapper receives suggestAdapter, the adapter that SuggestPaged's pages are loaded
        // into.
        phSuggest = new PaginationHelper<>(new PaginationHelper.Paged.ProgressPagedWrapper<>(new SuggestPaged(), suggestAdapter, vSuggestFooterProgress, lSuggestRefresh));

        lSearchRefresh = (SwipeRefreshLayout) convertView.findViewById(R.id.lSearchRefresh);
        lSearchRefresh.setColorSchemeResources(R.color.orange);
        searchAdapter = new SearchAdapter();
        lvSearch = (ListView) convertView.findViewById(R.id.lvSearch);
        lvSearch.setAdapter(searchAdapter);

        View vSearchFooterProgress = inflater.inflate(R.layout.list_row_footer, lvSearch, false);
        styleFooterProgress(vSearchFooterProgress);
        lvSearch.addFooterView(vSearchFooterProgress);
        vSearchFooterProgress.setVisibility(View.GONE);

        // Same wiring as the suggestion list, with SearchPaged as the source and searchAdapter as
        // the target.
        phSearch = new PaginationHelper<>(new PaginationHelper.Paged.ProgressPagedWrapper<>(new SearchPaged(), searchAdapter, vSearchFooterProgress, lSearchRefresh));

        // Guards the contacts entry: checkPermission gates navigation in the click listener, and
        // the permission result comes back through onRequestPermissionsResult.
        permHelper = new RuntimePermissionHelper(this, Manifest.permission.READ_CONTACTS, R.string.contact_permission_help, R.string.contact_permission_help, R.string.settings_button, convertView.findViewById(R.id.root));
    }

    private void loadActions() {
        // Both lists get the same wiring: scroll and refresh listeners that call into their own
        // helper.
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnScroll(lvSuggest, phSuggest);
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnRefresh(lSuggestRefresh, phSuggest);

        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnScroll(lvSearch, phSearch);
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnRefresh(lSearchRefresh, phSearch);

        lvSuggest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item rows carry a SuggestRowTag set by SuggestRowTag.forView, and the inflated
                // headers carry none. That is why the tag check comes first and the headers are
                // then told apart by identity. The plain third header matches no branch, so taps
                // on it do nothing.
                Object tag = view.getTag();
                if (tag instanceof SuggestRowTag) {
                    SuggestRowTag row = (SuggestRowTag) view.getTag();
                    goToUserProfile(row.item);
                } else if (view == vSuggestContactHeader) {
                    // Navigation waits for checkPermission to return true; a grant reported later
                    // reaches goToAddMobileContact through onRequestPermissionsResult.
                    if (permHelper.checkPermission()) {
                        goToAddMobileContact();
                    }
                } else if (view == vSuggestFacebookHeader) {
                    goToAddFacebook();
                }
            }
        });
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The search list has only a footer and no headers; the footer has no tag, so a
                // tap on it opens nothing.
                SearchRowTag row = (SearchRowTag) view.getTag();
                if (row != null) {
                    goToUserProfile(row.item);
                }
            }
        });
        btClear.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Emptying the field fires both text watchers, which leaves search mode and resets
                // the query to the empty string.
                etSearch.setText("");
            }
        });
        // It is built before the fragment's own watcher below, so its TextWatcher is registered on
        // etSearch first. It uses the child fragment manager of the activity's carouselFragment,
        // which requires the host to be MainActivity.
        smh = new SearchModeHelper(etSearch, ((MainActivity)getActivity()).carouselFragment.getChildFragmentManager());
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while there is text.
                btClear.setVisibility(s.length() < 1 ? View.GONE : View.VISIBLE);

                String newQuery = s.toString();

                // Only a real change in text restarts the search: reset followed by loadNextPage
                // restarts paging for the new query. Typing "be" then "ber" causes two reloads;
                // setting the same text again causes none.
                if(!newQuery.equals(query)) {
                    query = newQuery;
                    phSearch.reset();
                    phSearch.loadNextPage();
                }
            }
        });

        btInviteMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capacity 3 matches the most entries the list can hold: Facebook, SMS and email.
                ArrayList<CharSequence> items = new ArrayList<>(3);

                // Facebook appears only when AppInviteDialog.canShow allows it. The flag is final
                // so the click callback can read it.
                final boolean withFb = AppInviteDialog.canShow();
                if (withFb) {
                    items.add(getString(R.string.dialog_invite_friends_facebook_button));
                }
                items.add(getString(R.string.dialog_invite_friends_sms_button));
                items.add(getString(R.string.dialog_invite_friends_email_button));

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.dialog_invite_friends_title)
                        .setItems(items.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // without the Facebook entry the remaining items shift up by one
                                int offset = withFb ? 0 : 1;
                                // Example: without Facebook the list is [SMS, email]. Tapping
                                // email gives which 1, and adding offset 1 gives 2, the email
                                // case. With Facebook, which 0 is the Facebook invite.
                                switch (which + offset) {
                                    case 0:
                                        // Sends a Facebook app invite built from the app link and
                                        // preview image URLs kept in string resources.
                                        AppInviteDialog.show(AddFriendFragment.this, new AppInviteContent.Builder()
                                                        .setApplinkUrl(getString(R.string.facebook_app_invite_applink_url))
                                                        .setPreviewImageUrl(getString(R.string.facebook_app_invite_preview_image_url))
                                                        .build()
                                        );
                                        break;
                                    case 1:
                                        startSmsIntent(getString(R.string.dialog_invite_friends_sms_invite_body));
                                        break;
                                    case 2:
                                        startEmailIntent(getString(R.string.dialog_invite_friends_email_invite_subject), getString(R.string.dialog_invite_friends_email_invite_body));
                                        break;
                                    case 3:
                                        startShareIntent(getString(R.string.dialog_invite_friends_email_invite_subject), getString(R.string.dialog_invite_friends_email_invite_body));
                                        break;
                                }
                                // The dialog is cancelled after any choice, including one that
                                // launched another screen.
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    /**
     * Opens an SMS composer through an sms: URI with the body in the sms_body extra. When no app
     * resolves the intent, the same text goes to the generic share chooser without a subject.
     */
    private void startSmsIntent(String smsBody) {
        PackageManager pm = getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
                .putExtra("sms_body", smsBody);
        // resolveActivity returns null when no installed app handles the intent; startActivity
        // would then throw ActivityNotFoundException.
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);
        } else {
            startShareIntent(null, smsBody);
        }
    }

    /**
     * Mail follows the same pattern: a mailto: URI with the body in EXTRA_TEXT and an optional
     * subject. If nothing handles it, both values fall back to startShareIntent.
     */
    private void startEmailIntent(String subject, String body) {
        PackageManager pm = getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_TEXT, body);

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (intent.resolveActivity(pm) != null) {
            startActivity(intent);
        } else {
            startShareIntent(subject, body);
        }
    }

    /**
     * Offers plain-text ACTION_SEND through the system chooser. A null body or subject is simply
     * left out, and the chooser gets no title.
     */
    private void startShareIntent(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if(body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if(subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        startActivity(Intent.createChooser(intent, null));
    }

    private void updateSuggestContactHeader() {
        // Reads the live permission state on every call, so the label switches to the
        // connected-contact text once access is granted.
        boolean hasPerm = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        tvSuggestContactHeader.setText(hasPerm ? R.string.fragment_add_friend_connected_contact_button : R.string.fragment_add_friend_contact_button);
    }

    private void goToAddMobileContact() {
        // Opens the contacts screen for the same user this fragment shows.
        goToFragment(AddMobileContactFragment.withArgs(user));
    }

    private void goToAddFacebook() {
        goToFragment(AddFacebookFragment.withArgs(user));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When permHelper returns true, the header label is refreshed and the contacts screen
        // opens; any other result goes to the default handling.
        if (permHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            updateSuggestContactHeader();
            goToAddMobileContact();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Source of suggested users for phSuggest. The progress dismissal in onPageLoaded and onError
     * ends the dialog that onActivityCreated showed.
     */
    private class SuggestPaged implements PaginationHelper.Paged<HoUser> {
        @Override
        public void loadPage(int pageIndex, ApiResponseHandler handler) {
            // The offline state is reported through the handler as error -1 with one message, so
            // it takes the same path as a failed request. errs.get(0) in onError relies on that
            // list holding at least one entry.
            if (!NetworkUtils.isOnline(getContext())) {
                handler.onError(- 1, new ArrayList<String>() {{ add(getString(R.string.error_network_offline)); }});
            } else if (user == null) {
            } else {
                // The request page number is pageIndex + 1, so page index 0 is sent as page 1.
                api.recommendedUsersWithPage(getContext(), pageIndex + 1, handler);
            }
        }

        @Override
        public void onPageLoaded(int pageIndex, JSONObject resBody, PaginationHelper<HoUser> h) {
            // Checked before dismissing because later pages and refreshes load without the dialog
            // shown.
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }

        @Override
        public void onError(int errno, ArrayList<String> errs) {
            if(progress.isShowing()) {
                progress.dismiss();
            }
            // Only the first message of the error list is shown.
            api.createSimpleErrorMessage(getContext(), errs.get(0));
        }

        @Override
        public List<HoUser> itemsForPage(JSONObject resBody) {
            List<HoUser> list;
            try {
                //noinspection ConstantConditions
                JSONArray data = resBody.getJSONArray("data");
                list = HoUser.GetListJson(data);
            } catch (JSONException e) {
                Log.e(AddFriendFragment.class.getSimpleName(), "parsing page json", e);
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * Source of search results for phSearch, keyed by the query field as it stands when each page
     * is requested.
     */
    private class SearchPaged implements PaginationHelper.Paged<HoUser> {

        @Override
        public void loadPage(int pageIndex, ApiResponseHandler handler) {
            if (!NetworkUtils.isOnline(getContext())) {
                handler.onError(- 1, new ArrayList<String>() {{ add(getString(R.string.error_network_offline)); }});
            } else if (query.isEmpty()) {
                handler.onSuccess(null);
            } else {
                // Uses the same one-based page numbering as suggestions: pageIndex 2 requests page
                // 3.
                api.searchUsersWithPage(getContext(), query, pageIndex + 1, handler);
            }
        }

        @Override
        public void onPageLoaded(int pageIndex, JSONObject resBody, PaginationHelper<HoUser> h) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }

        @Override
        public void onError(int errno, ArrayList<String> errs) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            api.createSimpleErrorMessage(getContext(), errs.get(0));
        }

        @Override
        public List<HoUser> itemsForPage(JSONObject resBody) {
            List<HoUser> list;
            if (resBody == null) {
                list = new ArrayList<>();
            } else {
                try {
                    JSONArray data = resBody.getJSONArray("data");
                    list = HoUser.GetListJson(data);
                } catch (JSONException e) {
                    Log.e(AddFriendFragment.class.getSimpleName(), "parsing search json", e);
                    list = new ArrayList<>();
                }
            }
            return list;
        }
    }

    /**
     * View holder cached on each suggestion row's tag. Its presence also marks a view as an item
     * row for the click listener.
     */
    private static class SuggestRowTag {
        HoUser item;
        ImageButton btLastBeer;
        ImageView ivLevel;
        ImageView ivProfile;
        TextView tvDetail;
        TextView tvName;

        /**
         * Looks up the child views once per row view and reuses them when ListView recycles the
         * row.
         */
        static SuggestRowTag forView(View v) {
            SuggestRowTag r = (SuggestRowTag) v.getTag();
            if (r == null) {
                r = new SuggestRowTag();
                r.btLastBeer = (ImageButton) v.findViewById(R.id.btLastBeer);
                r.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
                r.ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
                r.tvDetail = (TextView) v.findViewById(R.id.tvDetail);
                r.tvName = (TextView) v.findViewById(R.id.tvName);
                v.setTag(r);
            }
            return r;
        }
    }

    /**
     * Holds the suggestion rows. setItems copies the list, so later changes to the caller's list
     * don't reach the adapter.
     */
    private class SuggestAdapter extends BaseAdapter implements PaginationHelper.PagedAdapter<HoUser> {
        private List<HoUser> items = new ArrayList<>();

        @Override
        public void setItems(List<HoUser> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        /**
         * Read-only view over the current rows.
         */
        public List<HoUser> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HoUser getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the users' objID values.
            return getItem(position).objID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = getContext();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_add_friend, parent, false);
            }

            final SuggestRowTag r = SuggestRowTag.forView(convertView);
            // The listener is replaced on each bind and closes over the per-view holder, whose
            // item is updated just below. A tap therefore always targets the user the row now
            // shows.
            r.btLastBeer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemBeerClick(r);
                }
            });
            HoUser item = getItem(position);
            r.item = item;

            LazyImage li = LazyImage.getInstance(context);

            ImageUtil.setImage(context, item.urlImage, r.ivProfile, R.drawable.user_placeholder);
            // Without a level image URL, the badge gets the same placeholder drawable used while a
            // level image loads.
            if(!MyFunctions.isStringEmpty(item.urlImageLevel)){
                li.DisplayImage(item.urlImageLevel, r.ivLevel, R.drawable.profile_ranking_tips_copovazio);
            }else {
                r.ivLevel.setImageResource(R.drawable.profile_ranking_tips_copovazio);
            }
            r.tvName.setText(item.name);

            boolean hasBio = !MyFunctions.isStringEmpty(item.bio);
            // The text is cleared as well as hidden, so a recycled row keeps no previous bio.
            r.tvDetail.setVisibility(hasBio ? View.VISIBLE : View.GONE);
            r.tvDetail.setText(hasBio ? item.bio : "");

            // The last-beer button appears only when the user has a last beer with a medium image
            // URL.
            boolean hasLastBeer = item.lastBeer != null && !MyFunctions.isStringEmpty(item.lastBeer.urlImageMedium);
            r.btLastBeer.setVisibility(hasLastBeer ? View.VISIBLE: View.GONE);
            if (hasLastBeer) {
                li.DisplayImage(item.lastBeer.urlImageMedium, r.btLastBeer,0);
            }else{
                // cancel is called for this button before its drawable is cleared, because the row
                // may be recycled from a user whose image was being loaded into it.
                li.cancel(r.btLastBeer);
                r.btLastBeer.setImageDrawable(null);
            }

            return convertView;
        }

    }

    /**
     * View holder for search rows, cached in the row's tag; the search click listener reads item
     * from it.
     */
    private static class SearchRowTag {
        HoUser item;
        Button btFollow;
        ImageView ivProfile;
        TextView tvName;

        static SearchRowTag forView(View v) {
            SearchRowTag r = (SearchRowTag) v.getTag();
            if (r == null) {
                r = new SearchRowTag();
                r.btFollow = (Button) v.findViewById(R.id.btFollow);
                r.ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
                r.tvName = (TextView) v.findViewById(R.id.tvName);
                v.setTag(r);
            }
            return r;
        }
    }

    /**
     * Handles its list the same way as SuggestAdapter. onItemFollowClick mutates its users and
     * then calls notifyDataSetChanged or replaces the list through setItems.
     */
    private class SearchAdapter extends BaseAdapter implements PaginationHelper.PagedAdapter<HoUser> {
        private List<HoUser> items = new ArrayList<>();

        @Override
        public void setItems(List<HoUser> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public List<HoUser> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HoUser getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).objID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = getContext();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_add_friend_search, parent, false);
            }

            final SearchRowTag r = SearchRowTag.forView(convertView);
            // The listener reads r.item at tap time, so a recycled row follows whichever user it
            // currently shows.
            r.btFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemFollowClick(r);
                }
            });

            HoUser item = getItem(position);
            r.item = item;

            ImageUtil.setImage(context, item.urlImage, r.ivProfile, R.drawable.user_placeholder);
            r.tvName.setText(item.name);

            // The button has three states: hidden for the signed-in user, with INVISIBLE keeping
            // its space; filled orange with white text when already following; and white with an
            // orange border and text otherwise. Every branch sets visibility, since recycled rows
            // may arrive in any state.
            if(api.isMe(item)) {
                r.btFollow.setVisibility(View.INVISIBLE);
            } else if(item.isFollowing) {
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_orange_pressed);
                r.btFollow.setText(R.string.following_button);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            } else{
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                r.btFollow.setText(R.string.follow_button);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange, null));
            }

            return convertView;
        }

    }

    /**
     * Keeps one search-mode flag in step with two other sources: whether the field has text, and
     * whether a back-stack entry named backStackName exists. A change in either source arrives
     * through afterTextChanged or onBackStackChanged and calls setSearchMode. That method brings
     * the other source into line and then updates the fragment's lists.
     */
    private class SearchModeHelper implements FragmentManager.OnBackStackChangedListener, TextWatcher {
        private final String backStackName = "addFriend.searchMode";
        private final EditText et;
        private final FragmentManager fm;
        /**
         * The last mode applied. The early return in setSearchMode compares against it, which ends
         * re-entrant calls.
         */
        private boolean isSearchMode = false;

        SearchModeHelper(EditText et, FragmentManager fm) {
            this.et = et;
            this.fm = fm;
            et.addTextChangedListener(this);
            fm.addOnBackStackChangedListener(this);
        }

        /**
         * Example: typing the first letter calls this with true; no entry exists, so an empty
         * named transaction is committed, and the text already agrees. Pressing back pops the
         * entry, onBackStackChanged passes false, and the text is cleared.
         */
        public void setSearchMode(boolean isSearchMode) {
            if (isSearchMode == this.isSearchMode) {
                return;
            }
            if (isSearchMode != isSearchModeInBackStack()) {
                setSearchModeInBackStack(isSearchMode);
            }
            if (isSearchMode != isSearchModeInEditText()) {
                // Clearing the text re-enters this method through afterTextChanged before
                // isSearchMode is updated. The nested call finds both sources already false and
                // applies the mode, and the outer call then repeats the same visibility update.
                setSearchModeInEditText(isSearchMode);
            }
            this.isSearchMode = isSearchMode;
            AddFriendFragment.this.setSearchMode(isSearchMode);
        }

        /**
         * Undoes both registrations made in the constructor; it is called from onDestroyView.
         */
        public void destroy() {
            fm.removeOnBackStackChangedListener(this);
            et.removeTextChangedListener(this);
        }

        private boolean isSearchModeInBackStack() {
            // Scans from the top of the stack. Any entry with the name counts, not only the
            // topmost one.
            for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
                if (backStackName.equals(fm.getBackStackEntryAt(i).getName())) {
                    return true;
                }
            }
            return false;
        }

        private void setSearchModeInBackStack(boolean sm) {
            if (!sm) {
                // POP_BACK_STACK_INCLUSIVE removes the named entry itself along with anything
                // above it.
                fm.popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // The transaction has no operations; it only records a named entry, so the back
                // key has something to pop while searching.
                fm.beginTransaction()
                    .addToBackStack(backStackName)
                .commit();
            }
        }

        private boolean isSearchModeInEditText() {
            return et.getText().length() > 0;
        }

        private void setSearchModeInEditText(boolean sm) {
            // Only the leaving direction changes the text; entering search mode leaves the field
            // as it is.
            if (!sm) {
                et.setText("");
            }
        }

        @Override
        public void onBackStackChanged() {
            // Every back-stack change re-derives the mode from whether the named entry is present.
            setSearchMode(isSearchModeInBackStack());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text means search mode, so the first typed character enters it and
            // clearing the field leaves it.
            setSearchMode(s.length() > 0);
        }

    }
    /**
     * Created in loadActions and released in onDestroyView.
     */
    private SearchModeHelper smh;

    /**
     * Shows exactly one of the two refresh layouts. Leaving search mode also empties the field if
     * it still holds text, which resets the query through the fragment's watcher.
     */
    private void setSearchMode(boolean searchMode) {
        Log.d(AddFriendFragment.class.getSimpleName(), "searchMode " + searchMode);
        if (!searchMode && etSearch.getText().length() > 0) {
            etSearch.setText("");
        }
        lSearchRefresh.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        lSuggestRefresh.setVisibility(!searchMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the last beer of the user bound to the tapped suggestion row.
     */
    public void onItemBeerClick(SuggestRowTag row) {
        goToBeer(row.item.lastBeer);
    }

    public void onItemFollowClick(SearchRowTag row) {
        AnalyticsUtil.trackClick(this, "Follow");
        final Context context = getContext();
        // Offline taps show an error and change nothing, because this check comes before the
        // optimistic toggle.
        if (!NetworkUtils.isOnline(context)) {
            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
            return;
        }
        final HoUser rowUser = row.item;
        // toggle optimistically; reverted on error
        final boolean setIsFollowing = rowUser.isFollowing = !rowUser.isFollowing;
        // Redraws now, so the button shows the new state before the server answers.
        searchAdapter.notifyDataSetChanged();
        api.followUserWithUserID(context, rowUser.objID, new ApiResponseHandler() {
            @Override
            public void onSuccess(final JSONObject resBody) {
                // The reply's "follow_status" decides the final state, with setIsFollowing passed
                // as the fallback value. Every loaded row with the same objID gets it, and
                // setItems installs the copied list to redraw. Example: a user toggled to true
                // whose reply says false shows Follow again.
                List<HoUser> items = new ArrayList<>(searchAdapter.getItems());
                CollectionUtils.each(items, new Action1<HoUser>() {
                    @Override
                    public void call(HoUser u) {
                        if(u.objID == rowUser.objID) {
                            u.isFollowing = MyFunctions.parseBooleanJsonObject(resBody,"follow_status", setIsFollowing);
                        }
                    }
                });
                searchAdapter.setItems(items);
            }

            @Override
            public void onError(int errno, ArrayList<String> errs) {
                // Restores the value from before the tap.
                rowUser.isFollowing = !setIsFollowing;
                searchAdapter.notifyDataSetChanged();
                api.createSimpleErrorMessage(context, errs.get(0));
            }

            @Override
            public void onSuccess(String api, JSONObject resBody) {
                // This overload forwards to the single-argument onSuccess, so both paths apply the
                // same update.
                onSuccess(resBody);
            }
        });
    }

    @Override
    public String gaScreenName() {
        // A fixed screen name returned through the gaScreenName hook.
        return "Add Friends";
    }

    private void styleFooterProgress(View footerProgressView) {
        // Tints the footer spinner with gray3 using SRC_IN, which recolours the drawable while
        // keeping its shape.
        int bgColor = ResourcesCompat.getColor(getResources(), R.color.gray3, null);
        ((ProgressBar) footerProgressView.findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
    }

}

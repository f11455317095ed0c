/*
 * Shows one user's profile: a header with name, images, counts, bio, follow controls and shared
 * followers, above a paged, pull-to-refresh list of that user's activity events. onCreate picks
 * the user from the arguments or the logged-in account, and onCreateView binds the views, attaches
 * listeners and draws whatever is already known. onActivityCreated then fetches the full profile
 * through callProfile and the first event page through a PaginationHelper that drives ProfilePaged
 * and the inner Adapter. The shared user field is replaced by each profile response, and
 * updateProfile redraws the header from it. Taps on the header and on rows open other screens
 * through goTo calls, and moment rows first open an option dialog.
 */
package cyrotec.behoppy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.PluralsRes;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.enums.PaletteColorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadgeCategory;
import cyrotec.behoppy.bean.HoCotation;
import cyrotec.behoppy.bean.HoEvent;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.ImageUtil;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PaginationHelper;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.SpannedUtils;

/**
 * The header is drawn only by updateProfile, from the user field. Any code that changes user or
 * its flags must call updateProfile afterwards, or the screen keeps showing the old values.
 */
public class ProfileFragment extends RootFragment {

    /**
     * View holder for one event row, cached on the row view so that recycled rows skip the
     * findViewById lookups.
     */
    private static class RowTag {
        HoEvent item;
        ImageView ivEvent;
        ImageView ivLevel;
        ImageView ivProfile;
        ImageView ivScan;
        TextView tvHoppy;
        TextView tvSubtitle;
        TextView tvTitle;

        /**
         * Returns the holder stored on the view, or builds one on first use and stores it with
         * setTag. Only views inflated from list_row_profile_event carry these ids, so v must be
         * such a row.
         */
        static RowTag forView(View v) {
            RowTag tag = (RowTag) v.getTag();
            if (tag == null) {
                tag = new RowTag();
                tag.ivEvent = (ImageView) v.findViewById(R.id.ivEvent);
                tag.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
                tag.ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
                tag.ivScan = (ImageView) v.findViewById(R.id.ivScan);
                tag.tvHoppy = (TextView) v.findViewById(R.id.tvHoppy);
                tag.tvSubtitle = (TextView) v.findViewById(R.id.tvSubtitle);
                tag.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                v.setTag(tag);
            }
            return tag;
        }
    }

    /**
     * Data source for the PaginationHelper. It fetches one page of the user's events and turns the
     * response body into HoEvent items.
     */
    private class ProfilePaged implements PaginationHelper.Paged<HoEvent> {
        @Override
        public void loadPage(int pageIndex, ApiResponseHandler handler) {
            // Without an account tab 4 is built as a neighbour page with no user: nothing to load.
            if (user == null) {
                return;
            }
            // When offline, no request is sent. The offline message goes back through the same
            // handler, so the helper's normal error path reports it.
            if (!NetworkUtils.isOnline(getContext())) {
                handler.onError(-1, new ArrayList<String>() {{
                    add(getString(R.string.error_network_offline));
                }});
                return;
            }

            api.userWithUserID(getContext(), user.objID, pageIndex + 1,
                    // API pages start at 1
                    handler);
        }

        @Override
        public void onPageLoaded(int pageIndex, JSONObject resBody, PaginationHelper<HoEvent> pagination) {
            // no current work needed on page loaded
        }

        @Override
        public void onError(int errno, ArrayList<String> errs) {
            // Shows only the first error string from the list.
            api.createSimpleErrorMessage(getContext(), errs.get(0));
        }

        @Override
        public List<HoEvent> itemsForPage(JSONObject resBody) {
            // A body with no "events" array, or one that fails to parse, gives an empty page,
            // which is logged rather than thrown.
            List<HoEvent> list;
            try {
                JSONArray events = resBody.getJSONArray("events");
                list = HoEvent.GetListJson(events);
            } catch (JSONException e) {
                Log.e(ProfileFragment.class.getSimpleName(), "parsing page json", e);
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * Holds the loaded events for lvEvents. The PaginationHelper supplies the list through
     * setItems.
     */
    private class Adapter extends BaseAdapter implements PaginationHelper.PagedAdapter<HoEvent> {
        private List<HoEvent> items = new ArrayList<>();

        @Override
        public void setItems(List<HoEvent> items) {
            // Copies the incoming list, so later changes to the caller's list do not alter what
            // the ListView shows until setItems is called again.
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public List<HoEvent> getItems() {
            // Read-only view for callers that index by a stored row position, such as
            // callVerCerveja and callActionSheetFirst.
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HoEvent getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Uses the event's objID as the row id.
            return getItem(pos).objID;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_profile_event, parent, false);
            }

            // Rows are recycled, so the holder may still point to a previous event. It is
            // overwritten here with the event for this position.
            RowTag tag = RowTag.forView(convertView);
            HoEvent item = getItem(pos);
            tag.item = item;

            // Every image is cleared and hidden before the type-specific branch runs. Without
            // this, a recycled row could keep a picture or scan icon from the event it showed
            // before.
            tag.ivEvent.setImageDrawable(null);
            tag.ivLevel.setImageDrawable(null);
            tag.ivProfile.setImageDrawable(null);
            tag.ivScan.setImageDrawable(null);
            tag.ivEvent.setVisibility(View.GONE);
            tag.ivLevel.setVisibility(View.GONE);
            tag.ivProfile.setVisibility(View.GONE);
            tag.ivScan.setVisibility(View.GONE);

            tag.tvTitle.setText(item.titleProfile);
            tag.tvSubtitle.setText(item.subTitleProfile);
            // The subtitle and hoppy lines collapse when their text is empty, so rows without them
            // take no extra height.
            tag.tvSubtitle.setVisibility(MyFunctions.isStringEmpty(item.subTitleProfile) ? View.GONE : View.VISIBLE);
            tag.tvHoppy.setText(item.hoppyTitleProfile);
            tag.tvHoppy.setVisibility(MyFunctions.isStringEmpty(item.hoppyTitleProfile) ? View.GONE : View.VISIBLE);

            Context context = getContext();
            LazyImage li = LazyImage.getInstance(context);
            // The branch is chosen by the lowercased uri. Any uri not listed, including the named
            // beer and coupon kinds, falls to the default branch, which shows only the event
            // image.
            switch (item.uri.toLowerCase()) {
                case "beer_suggestion":
                case "tasted":
                case "wanted":
                case "rating":
                case "review":
                case "coupon":
                default:
                    tag.ivEvent.setVisibility(View.VISIBLE);
                    ImageUtil.setImage(context, item.urlImage, tag.ivEvent);
                    break;

                case "moment":
                    tag.ivEvent.setVisibility(View.VISIBLE);
                    tag.ivScan.setVisibility(View.VISIBLE);
                    ImageUtil.setImage(context, item.urlImage, tag.ivEvent);
                    // scanStatus selects the badge: 1 gives scan_verde, 2 gives scan_amarelo, and
                    // any other value, such as 0 or 3, gives scan_vermelho.
                    int st = item.post.scanStatus;
                    tag.ivScan.setImageResource(st == 1 ? R.drawable.scan_verde : st == 2 ? R.drawable.scan_amarelo : R.drawable.scan_vermelho);
                    break;

                case "following":
                case "followed":
                case "rating_upvote":
                case "review_upvote":
                    // Events about another person show that person's picture and level icon in
                    // place of the event image. This branch reads item.user, so these uris need a
                    // user on the event.
                    tag.ivLevel.setVisibility(View.VISIBLE);
                    tag.ivProfile.setVisibility(View.VISIBLE);
                    ImageUtil.setImage(context, item.urlImage, tag.ivProfile, R.drawable.user_placeholder);
                    li.DisplayImage(item.user.urlImageLevel, tag.ivLevel, R.drawable.profile_ranking_tips_copovazio);
                    break;
            }

            return convertView;
        }
    }

    @Override
    public String gaScreenName() {
        // Screen name reported to analytics for this fragment.
        return "Profile";
    }

    private ImageView ivProfile, ivLevel;
    private TextView tvName, tvBeers, tvBadges, tvBio, tvBeersSubtitle, tvBadgesSubtitle, tvSharedFollowers;
    private ImageButton btSettings;
    private Button btEditBio, btFollow, btFollowers, btFollowing, btRedeem, btRank;
    private ViewGroup lBadges, lBeers, lBio, lFollow, lSharedFollowerProfiles, lSharedFollowers;
    private ListView lvEvents;

    private SwipeRefreshLayout lRefresh;
    /**
     * Created in loadComponents. It owns the paging state of lvEvents, and reload calls reset on
     * it before loading the first page again.
     */
    private PaginationHelper<HoEvent> ph;

    /**
     * Loading footer added to lvEvents. The item click listener compares against it so that a tap
     * on the footer is ignored.
     */
    private View vFooterProgress;
    private Adapter adapter;

    private Api api;
    /**
     * Profile shown on this screen. It starts from the arguments or from api.user, and callProfile
     * replaces it with the freshly parsed object on each successful load.
     */
    private HoUser user;
    /**
     * Redeem data from the last profile response. It stays null until a response contains
     * redeem_info, and it is passed along when the statement screen is opened.
     */
    private HoCotation cotation;
    private ProgressBar progressBar;

    /**
     * Row position of the last tapped moment event. The action-sheet callbacks use it to find that
     * event again in the adapter.
     */
    private int indexPicture;
    /**
     * Images passed to the fullscreen gallery. A moment tap replaces it with a one-item list.
     */
    private List<String> photos = new ArrayList<>();

    /**
     * Picks the user to show. A missing argument, or an argument that is the logged-in account, is
     * swapped for api.user, so the own profile always uses the shared account object. If both are
     * null, user stays null and nothing is loaded.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = Api.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            user = args.getParcelable("user");
        }

        if (this.user == null || this.api.isMe(this.user)) {
            this.user = api.user;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The steps run in a fixed order. Views must be bound before listeners attach to them.
        // updateProfile runs last because setting a click listener makes a view clickable, and
        // updateProfile then sets the bio and rank clickability that should actually apply.
        convertView = inflater.inflate(R.layout.fragment_profile, container, false);
        loadComponents(convertView, inflater);
        loadActions();
        updateProfile();
        return wrapFragmentMainLayout(convertView);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // For another user who is not yet followed, the follow button is hidden behind a spinner
        // until callProfile's response brings the real follow state. A user already marked as
        // followed shows the button at once.
        if (this.user != null) {
            if (!api.isMe(this.user) && !this.user.isFollowing) {
                progressBar.setVisibility(View.VISIBLE);
                btFollow.setVisibility(View.GONE);
            } else if (!api.isMe(this.user) && this.user.isFollowing) {
                progressBar.setVisibility(View.GONE);
                btFollow.setVisibility(View.VISIBLE);
            }

            // The profile request and the first event page are started together. Their responses
            // arrive independently and may come in either order.
            callProfile();
            ph.loadNextPage();
        }
    }

    /**
     * Pull-to-refresh handler. It refetches the header and restarts paging from the first page,
     * dropping the loaded events through reset.
     */
    public void reload() {
        if (this.user != null) {
            callProfile();
            ph.reset();
            ph.loadNextPage();
        }
    }

    /**
     * Binds all header and list views and builds the paging chain: ProfilePaged is wrapped
     * together with the adapter, footer and refresh layout, and the PaginationHelper calls through
     * that wrapper.
     */
    private void loadComponents(View v, LayoutInflater inflater) {
        lRefresh = (SwipeRefreshLayout) v.findViewById(R.id.lRefresh);
        lRefresh.setColorSchemeResources(R.color.orange);

        adapter = new Adapter();

        lvEvents = (ListView) v.findViewById(R.id.lvEvents);
        lvEvents.setAdapter(adapter);

        // The footer is inflated against lvEvents so it gets list layout params. It starts hidden
        // and does not count toward the adapter's items.
        vFooterProgress = inflater.inflate(R.layout.list_row_footer, lvEvents, false);
        styleFooterProgress(vFooterProgress);
        lvEvents.addFooterView(vFooterProgress);
        vFooterProgress.setVisibility(View.GONE);
        ph = new PaginationHelper<>(new PaginationHelper.Paged.ProgressPagedWrapper<>(
                new ProfilePaged(), adapter, vFooterProgress, lRefresh));

        tvName = (TextView) v.findViewById(R.id.tvName);
        btSettings = (ImageButton) v.findViewById(R.id.btSettings);
        ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
        ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
        lBadges = (ViewGroup) v.findViewById(R.id.lBadges);
        tvBadges = (TextView) v.findViewById(R.id.tvBadges);
        tvBadgesSubtitle = (TextView) v.findViewById(R.id.tvBadgesSubtitle);
        lBeers = (ViewGroup) v.findViewById(R.id.lBeers);
        tvBeers = (TextView) v.findViewById(R.id.tvBeers);
        tvBeersSubtitle = (TextView) v.findViewById(R.id.tvBeersSubtitle);
        lBio = (ViewGroup) v.findViewById(R.id.lBio);
        tvBio = (TextView) v.findViewById(R.id.tvBio);
        btEditBio = (Button) v.findViewById(R.id.btEditBio);

        btFollowers = (Button) v.findViewById(R.id.btFollowers);
        btFollowing = (Button) v.findViewById(R.id.btFollowing);
        btRedeem = (Button) v.findViewById(R.id.btRedeem);
        btRank = (Button) v.findViewById(R.id.btRank);

        lFollow = (ViewGroup) v.findViewById(R.id.lFollow);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        int color = ResourcesCompat.getColor(getResources(), R.color.white, null);
        // Tints the follow spinner white with SRC_IN, which keeps the drawable's shape and
        // replaces its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        btFollow = (Button) v.findViewById(R.id.btFollow);

        lSharedFollowers = (ViewGroup) v.findViewById(R.id.lSharedFollowers);
        tvSharedFollowers = (TextView) v.findViewById(R.id.tvSharedFollowers);
        lSharedFollowerProfiles = (ViewGroup) v.findViewById(R.id.lSharedFollowerProfiles);

        // Fills the shared-follower slots from whatever the initial user already has. This hides
        // the empty image slots before any profile response arrives.
        updateSharedFollowers();
    }

    /**
     * Attaches every listener. Which handlers are set for the profile photo and the redeem button
     * depends on isMe(user) at this moment, so a user whose identity changes later keeps the first
     * choice.
     */
    private void loadActions() {
        final Context context = getContext();

        // Connects list scrolling to ph so that further pages are requested as the user scrolls.
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnScroll(lvEvents, ph);

        lRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        ivProfile.setOnTouchListener(new ButtonHighlighterOnTouchListener(ivProfile));
        // On the own profile, the photo opens the profile editor and the redeem button opens the
        // statement. On someone else's profile, the photo opens fullscreen, and the redeem button
        // gets no click listener.
        if (api.isMe(user)) {
            ivProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(ProfileFragment.this, "Photo User");
                    goToEditarPerfil();
                }
            });
            btRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(ProfileFragment.this, "Extrato");
                    // cotation may still be null if the profile response has not arrived or had no
                    // redeem_info.
                    goToExtrato(user, cotation);
                }
            });
        } else {
            ivProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsUtil.trackClick(ProfileFragment.this, "Photo Zoom");
                    goToFragment(FullscreenPhotoFragment.withArgs(user.urlImage));
                }
            });
        }

        btFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Following");

                // Follower lists need a logged-in account. requireLogin returns true after it has
                // already sent the app to the login screen.
                if (!requireLogin()) {
                    goToFragment(FollowingFragment.withArgs(user));
                }
            }
        });

        btFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Followers");

                if (!requireLogin()) {
                    goToFragment(FollowersFragment.withArgs(user));
                }
            }
        });

        // This listener is always set, but updateProfile makes tvBio clickable only on the own
        // profile, so other users' bios do not react to taps.
        tvBio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Settings (Edit Profile)");
                goToEditarPerfil();
            }
        });

        btEditBio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Settings (Edit Profile)");
                goToEditarPerfil();
            }
        });

        lBadges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Badges");
                goToBadges(user);
            }
        });

        lBeers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Cervejas");
                goToProfileBeer(user);
            }
        });

        // updateProfile leaves the rank button clickable only once listCategories is set, which
        // callProfile does on each successful load.
        btRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Ranking");
                goToRanking(user);
            }
        });

        lvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Analytics labels by lowercased uri. A uri not in this map, such as beer_suggestion,
            // is not tracked, and because no case below matches it, a tap on it does nothing.
            private final Map<String, String> gaEvents = new HashMap<String, String>() {{
                put("coupon", "Coupon");
                put("followed", "Followed");
                put("following", "Following");
                put("moment", "Scan");
                put("rating", "Rate");
                put("rating_upvote", "Rating Upvote");
                put("review", "Review");
                put("review_upvote", "Review Upvote");
                put("tasted", "Tasted");
                put("wanted", "Wanted");
            }};

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The progress footer sits past the last event and opens nothing.
                if (view == vFooterProgress) {
                    return;
                }
                // With no header views, the list position equals the adapter index for every event
                // row.
                HoEvent item = adapter.getItem(pos);
                String itemUri = item.uri.toLowerCase();

                String gaEvent = gaEvents.get(itemUri);
                if (gaEvent != null) {
                    AnalyticsUtil.trackClick(ProfileFragment.this, "Event", gaEvent);
                }

                switch (itemUri) {
                    case "coupon":
                        // Coupon rows open the statement only on the own profile. On other
                        // profiles they are tracked but open nothing.
                        if (api.isMe(user)) {
                            goToExtrato(user, cotation);
                        }
                        break;

                    case "following":
                    case "followed":
                    case "review_upvote":
                    case "rating_upvote":
                        goToUserProfile(item.user);
                        break;

                    case "moment":
                        // Stores the position and the single image before the dialog opens,
                        // because the dialog's callbacks run later and read these fields.
                        indexPicture = pos;
                        photos = new ArrayList<>();
                        photos.add(item.post.urlImage);
                        callActionSheetFirst();
                        break;

                    case "tasted":
                    case "wanted":
                    case "rating":
                    case "review":
                        goToBeer(item.beer);
                        break;
                }
            }
        });

        btSettings.setOnTouchListener(new ButtonHighlighterOnTouchListener(btSettings));
        btSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Settings");

                // The option index decides the action: 0 edits the profile, 1 opens goToSaibaMais,
                // 2 logs out, and 3 or any other index only closes the dialog.
                final CharSequence[] options = {"Editar Perfil", "Saiba Mais", "Sair", "Cancelar"};

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Configurações");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AnalyticsUtil.trackClick(ProfileFragment.this, "Settings (Edit Profile)");
                                ProfileFragment.this.goToEditarPerfil();
                                break;

                            case 1:
                                AnalyticsUtil.trackClick(ProfileFragment.this, "Saiba Mais");
                                ProfileFragment.this.goToSaibaMais(user);
                                break;

                            case 2:
                                AnalyticsUtil.trackClick(ProfileFragment.this, "Settings (Logout)");
                                // Logout clears the session first, then starts the login activity
                                // with a fade transition and finishes the hosting activity, so the
                                // back button does not return to this screen.
                                api.logout(context);
                                Intent i = new Intent(ProfileFragment.this.getActivity().getApplicationContext(), LoginActivity.class);
                                startActivity(i);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                ProfileFragment.this.getActivity().finish();
                                break;

                            default:
                                dialog.cancel();
                        }
                    }
                });
                builder.show();
            }
        });

        btFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ProfileFragment.this, "Follow");
                if (!requireLogin()) {
                    if (!NetworkUtils.isOnline(context)) {
                        api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
                        return;
                    }

                    // The target is captured before the request. A callProfile response can
                    // replace the user field while this call is in flight, and the callbacks must
                    // still update the object that was toggled.
                    final HoUser followUser = user;
                    final boolean setIsFollowing = !followUser.isFollowing;

                    // Optimistic toggle: the button shows the new state at once. On success the
                    // server's follow_status is applied, with the optimistic value passed as the
                    // third argument. On error the state is flipped back.
                    followUser.isFollowing = setIsFollowing;
                    updateProfile(); // updates follow status
                    api.followUserWithUserID(context, followUser.objID, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject j) {
                            followUser.isFollowing = MyFunctions.parseBooleanJsonObject(j, "follow_status", setIsFollowing);
                            // determine if we need to propagate to user (in case `followUser` was reloaded)
                            if (user.objID == followUser.objID) {
                                user.isFollowing = followUser.isFollowing;
                            }
                            updateProfile(); // updates follow status
                        }

                        @Override
                        public void onError(int errno, ArrayList<String> errs) {
                            followUser.isFollowing = !setIsFollowing;
                            // determine if we need to propagate to user (in case `followUser` was reloaded)
                            if (user.objID == followUser.objID) {
                                user.isFollowing = followUser.isFollowing;
                            }
                            updateProfile(); // updates follow status
                            api.createSimpleErrorMessage(context, errs.get(0));
                        }

                        @Override
                        public void onSuccess(String api, JSONObject j) {
                            onSuccess(j);
                        }
                    });
                }
            }
        });

        // One shared handler for all shared-follower slots. Each slot's user is read from the tag
        // that updateSharedFollowers stores under R.id.imageView_user, and hidden slots carry a
        // null tag, which is ignored.
        final View.OnClickListener sharedFollowerOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HoUser follower = (HoUser) v.getTag(R.id.imageView_user);
                if (follower != null) {
                    goToUserProfile(follower);
                }
            }
        };
        for (int i = 0, count = lSharedFollowerProfiles.getChildCount(); i < count; ++i) {
            lSharedFollowerProfiles.getChildAt(i).setOnClickListener(sharedFollowerOnClick);
        }
    }

    /**
     * Redraws the whole header from user. It returns immediately when user is null.
     */
    private void updateProfile() {
        final Context context = getContext();

        if (this.user == null) {
            return;
        }

        boolean isMe = api.isMe(this.user);

        btSettings.setVisibility(isMe ? View.VISIBLE : View.GONE);

        tvName.setText(this.user.name);

        LazyImage.getInstance(context).DisplayImage(this.user.urlImage,
                ivProfile, R.drawable.user_placeholder);

        LazyImage.getInstance(context).DisplayImage(this.user.urlImageLevel,
                ivLevel, R.drawable.profile_ranking_tips_copovazio);

        // Counts below 1 display as "-". The plural subtitle still uses the raw count, for example
        // 0 beers shows "-" above the resource's quantity text for 0.
        tvBeers.setText(formatNumReplaceZero(this.user.countBeers));
        tvBeersSubtitle.setText(getResources().getQuantityString(R.plurals.fragment_profile__beers, this.user.countBeers));

        tvBadges.setText(formatNumReplaceZero(this.user.countBadges));
        tvBadgesSubtitle.setText(getResources().getQuantityString(R.plurals.fragment_profile__badges, this.user.countBadges));

        // A non-empty bio is always shown. With an empty bio, the bio area and the edit button
        // appear only on the own profile, and the area is hidden for other users.
        if (!MyFunctions.isStringEmpty(this.user.bio)) {
            tvBio.setText(this.user.bio);
            tvBio.setVisibility(View.VISIBLE);
            btEditBio.setVisibility(View.GONE);
            lBio.setVisibility(View.VISIBLE);
        } else {
            tvBio.setVisibility(View.GONE);
            btEditBio.setVisibility(isMe ? View.VISIBLE : View.GONE);
            lBio.setVisibility(isMe ? View.VISIBLE : View.GONE);
        }
        tvBio.setClickable(isMe);

        btFollowers.setText(formatFollowText(R.plurals.fragment_profile__followers, this.user.countFollowers));

        btFollowing.setText(formatFollowText(R.plurals.fragment_profile__following, this.user.countFollowing));

        tvSharedFollowers.setText(formatFollowText(R.plurals.fragment_profile__shared_followers, this.user.countFollowingInCommon));

        btRedeem.setText(formatNumReplaceZero(this.user.countHoppys));
        btRank.setText(formatRank(this.user.rankYearly));
        // Rank can be opened only after a profile response has set listCategories.
        btRank.setClickable(this.user.listCategories != null);

        updateSharedFollowers();

        // Three layouts. The own profile hides the follow row and shows events. A followed user
        // gets the filled following button and events. A user who is not followed gets the
        // outlined follow button, the shared-followers row, and no event list.
        if (isMe) {
            lFollow.setVisibility(View.GONE);
            lSharedFollowers.setVisibility(View.GONE);
            lRefresh.setVisibility(View.VISIBLE);
        } else if (this.user.isFollowing) {
            lFollow.setVisibility(View.VISIBLE);
            btFollow.setBackgroundResource(R.drawable.shape_corner_color_white);
            btFollow.setText(R.string.following_button);
            btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            lSharedFollowers.setVisibility(View.GONE);
            lRefresh.setVisibility(View.VISIBLE);
        } else {
            lFollow.setVisibility(View.VISIBLE);
            btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
            btFollow.setText(R.string.follow_button);
            btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange, null));
            // INVISIBLE rather than GONE keeps the row's space when there are no shared followers,
            // for example when countFollowingInCommon is 0.
            lSharedFollowers.setVisibility(this.user.countFollowingInCommon > 0 ? View.VISIBLE : View.INVISIBLE);
            lRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the child ImageViews of lSharedFollowerProfiles in order with the first users of
     * followingInCommon. Extra users beyond the number of slots are not shown. For example, 5
     * slots and 2 users show slots 0 and 1 and hide slots 2 to 4. Every child must be an ImageView
     * because of the cast.
     */
    private void updateSharedFollowers() {
        Context context = getContext();
        List<HoUser> users = Collections.emptyList();
        if (this.user != null && this.user.followingInCommon != null) {
            users = this.user.followingInCommon;
        }
        for (int i = 0, count = lSharedFollowerProfiles.getChildCount(); i < count; ++i) {
            ImageView iv = (ImageView) lSharedFollowerProfiles.getChildAt(i);
            if (i < users.size()) {
                HoUser follower = users.get(i);
                iv.setTag(R.id.imageView_user, follower);
                LazyImage.getInstance(context).DisplayImage(follower.urlImage, iv,
                        R.drawable.user_placeholder);
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setTag(R.id.imageView_user, null);
                // The image is cleared as well as hidden so that a hidden slot does not keep a
                // picture from an earlier user list.
                iv.setImageDrawable(null); // clear placeholder
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the ordinal sign only to ranks of 1 or more. Rank 3 gives "3º", while rank 0 or a
     * negative rank gives just "-".
     */
    private String formatRank(int v) {
        return formatNumReplaceZero(v) + (v < 1 ? "" : "\u00BA"); // "1º", "2º", etc
    }

    /**
     * Formats a pluralized count text, coloring its bold parts white.
     */
    private CharSequence formatFollowText(@PluralsRes int pluralResId, int count) {
        // Reads styled quantity text, inserts the formatted count, then swaps each span that
        // carries the bold flag for a TextAppearanceSpan with the same style and a white colour.
        // The size argument -1 leaves the text size unchanged.
        final ColorStateList boldCsl = ResourcesCompat.getColorStateList(getResources(), R.color.white, null);
        CharSequence followersText = getResources().getQuantityText(pluralResId, count);
        followersText = SpannedUtils.v.formatSpanned(followersText, formatNumReplaceZero(count));
        // keep the style, but give bold spans a white text color
        return SpannedUtils.mapSpans(followersText, new Func1<Object, Object>() {
            @Override
            public Object call(Object span) {
                if (span instanceof StyleSpan) {
                    StyleSpan ss = (StyleSpan) span;
                    // The bit test also catches BOLD_ITALIC, because that style includes the BOLD
                    // bit. Spans without the bold bit pass through unchanged.
                    if ((ss.getStyle() & Typeface.BOLD) != 0) {
                        return new TextAppearanceSpan(null, ss.getStyle(), -1, boldCsl, null);
                    }
                }
                return span;
            }
        });
    }

    /**
     * Numbers below 1, including negatives, become "-". Larger values are formatted by
     * CurrencyUtils.getThousandNoDecimalStringFormatted.
     */
    private static String formatNumReplaceZero(int v) {
        return formatNumReplaceZero(v, "-");
    }

    private static String formatNumReplaceZero(int v, String replacement) {
        return v >= 1 ? CurrencyUtils.getThousandNoDecimalStringFormatted(v) : replacement;
    }

    /**
     * Fetches the full profile and applies it to the screen. When offline, it shows an error and
     * sends no request.
     */
    private void callProfile() {
        final Context context = getContext();

        if (!NetworkUtils.isOnline(context)) {
            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
            return;
        }

        // A user already marked as followed gets the follow button back before the request, so it
        // is usable while loading.
        if (!api.isMe(this.user) && this.user.isFollowing) {
            progressBar.setVisibility(View.GONE);
            btFollow.setVisibility(View.VISIBLE);
        }

        api.profileWithUserID(context, user.objID, new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // Replaces the shared user object. For the own account, the new object also
                    // becomes api.user and is saved through HoUser.SetMyUser.
                    user = HoUser.GetObjectJson(data);
                    if (api.isMe(user)) {
                        api.user = user;
                        HoUser.SetMyUser(context, user);
                    }
                    JSONObject dataRedeem = data.optJSONObject("redeem_info");
                    if (dataRedeem != null) {
                        cotation = HoCotation.GetObjectJson(dataRedeem);
                    }

                    // The category list always starts with one entry parsed from an empty JSON
                    // object, followed by the server's categories. For example, 3 categories from
                    // the server give 4 entries. Having a list at all is what makes the rank
                    // button clickable.
                    user.listCategories = new ArrayList<>();
                    user.listCategories.add(HoBadgeCategory.GetObjectJson(new JSONObject()));
                    JSONArray dataBadges = data.optJSONArray("badge_categories");
                    if (dataBadges != null) {
                        user.listCategories.addAll(HoBadgeCategory.GetListJson(dataBadges));
                    }

                    if (!api.isMe(user)) {
                        progressBar.setVisibility(View.GONE);
                        btFollow.setVisibility(View.VISIBLE);
                    }

                    updateProfile();
                } catch (JSONException ex) {
                    Log.e(ProfileFragment.class.getSimpleName(), "parsing profile json", ex);
                }

                // Runs after every successful response, even when parsing the body failed, because
                // it sits outside the try block.
                api.verifyMessages(context);
            }

            @Override
            public void onError(int errno, ArrayList<String> errs) {
                api.createSimpleErrorMessage(context, errs.get(0));
            }

            @Override
            public void onSuccess(String api, JSONObject j) {
                onSuccess(j);
            }
        });
    }

    /**
     * Opens the gallery on the photos list. Its index 0 is the tapped moment's image.
     */
    private void callVerFoto() {
        AnalyticsUtil.trackClick(this, "Scan (Ver Foto)");

        Intent intent = new Intent(getActivity(), FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra("images", new ArrayList<String>(this.photos));

        // photos holds only the tapped event's picture, so the gallery opens on its first page.
        intent.putExtra("position", 0);
        intent.putExtra("palette_color_type", PaletteColorType.DARK_MUTED);

        startActivity(intent);
    }

    private void callVerCerveja() {
        AnalyticsUtil.trackClick(this, "Scan (Ver Cerveja)");

        // Finds the event by the row position stored on tap, not by its id.
        HoEvent event = this.adapter.getItems().get(this.indexPicture);
        goToBeer(event.post.beer);
    }

    /**
     * The choices depend on where the post came from. A source of "moment" or an empty string, and
     * a "scanner" post with scanStatus 1, offer the beer and the photo. Any other scanner status
     * offers only the photo. Any other source opens no dialog at all.
     */
    private void callActionSheetFirst() {
        final Context context = getContext();

        HoEvent event = this.adapter.getItems().get(this.indexPicture);
        HoPost post = event.post;

        // equalsIgnoreCase is called on post.source, so the source must not be null.
        if (post.source.equalsIgnoreCase("moment") || post.source.equalsIgnoreCase("")) {
            final CharSequence[] options = new CharSequence[]{"Ver Cerveja", "Ver Foto"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Escolha uma opção:");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The indices follow the options array: 0 opens the beer and 1 opens the
                    // photo. In the photo-only dialog further down, index 0 opens the photo.
                    if (which == 0) {
                        callVerCerveja();
                    } else if (which == 1) {
                        callVerFoto();
                    }
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
        } else if (post.source.equalsIgnoreCase("scanner")) {
            if (post.scanStatus == 1) {
                final CharSequence[] options = new CharSequence[]{"Ver Cerveja", "Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == 0) {
                            callVerCerveja();
                        } else if (which == 1) {
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
            } else {
                final CharSequence[] options = new CharSequence[]{"Ver Foto"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Escolha uma opção:");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == 0) {
                            callVerFoto();
                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
            }
        }
    }

    private void styleFooterProgress(View footerProgressView) {
        // Tints the footer spinner gray with SRC_IN, which keeps the spinner's shape.
        int color = ResourcesCompat.getColor(getResources(), R.color.gray3, null);
        ((ProgressBar) footerProgressView.findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns true only when there is no logged-in account. In that case it has already cleared
     * the session, started LoginActivity and finished the activity, so callers must stop. It
     * returns false when someone is logged in.
     */
    private boolean requireLogin() {
        boolean loggedOut = false;
        if (this.api.user == null) {
            api.logout(getContext());
            Activity activity = getActivity();
            startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
            activity.finish();
            loggedOut = true;
        }
        return loggedOut;
    }

}

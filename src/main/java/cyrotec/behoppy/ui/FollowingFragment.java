/*
 * Shows a paged, pull-to-refresh list of the users that the user passed in the arguments follows,
 * with a follow toggle on each row. onCreate reads that user, onCreateView builds the list, a
 * footer spinner and a PaginationHelper wrapping FollowingPaged with the Adapter, footer and
 * refresh layout, and onActivityCreated asks for the first page. FollowingPaged requests each page
 * through Api and parses its "data" array into HoUser rows; scrolling and pulling to refresh load
 * further pages. Tapping a row opens a profile, and the row button flips the follow state at once;
 * when the server confirms, the row is dropped if the list is the signed-in user's own, and
 * otherwise updated in place.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PaginationHelper;
import cyrotec.behoppy.utils.RootFragment;

public class FollowingFragment extends RootFragment {
    /**
     * Builds the fragment through RootFragment.withArgsUser; onCreate reads the user back from the
     * "user" argument.
     */
    public static FollowingFragment withArgs(HoUser user) {
        return RootFragment.withArgsUser(new FollowingFragment(), user);
    }

    private Api api;
    /**
     * User whose followings are listed; also checked with api.isMe after a follow tap to decide
     * between removing and updating the row.
     */
    private HoUser user;
    private SwipeRefreshLayout lRefresh;
    private View vFooterProgress;
    private ListView lvFollowing;
    private Adapter adapter;
    /**
     * Created in loadComponents and shared by the scroll and refresh listeners and
     * onActivityCreated.
     */
    private PaginationHelper<HoUser> ph;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.api = Api.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            user = args.getParcelable("user");
        }
    }

    //////////////////////////////////
    // UI
    //////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // convertView is inherited from RootFragment; the layout is wired first, then wrapped by
        // wrapFragmentMainLayout, and the wrapped view is returned.
        convertView = inflater.inflate(R.layout.fragment_following, container, false);

        loadComponents(convertView, inflater);
        loadActions();

        return wrapFragmentMainLayout(convertView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner is shown before the first request; FollowingPaged.onPageLoaded and onError
        // switch it off again.
        if (user != null) {
            lRefresh.setRefreshing(true);
            ph.loadNextPage();
        }
    }


    private void loadComponents(View convertView, LayoutInflater inflater) {
        lRefresh = (SwipeRefreshLayout) convertView.findViewById(R.id.lRefresh);
        lRefresh.setColorSchemeResources(R.color.orange);

        adapter = new Adapter();

        lvFollowing = (ListView) convertView.findViewById(R.id.lvFollowing);
        lvFollowing.setAdapter(adapter);

        // Footer row with a progress bar, tinted, attached below the list and hidden before being
        // handed to the pagination wrapper.
        vFooterProgress = inflater
                .inflate(R.layout.list_row_footer, lvFollowing, false);
        styleFooterProgress(vFooterProgress);
        lvFollowing.addFooterView(vFooterProgress);

        vFooterProgress.setVisibility(View.GONE);

        // The wrapper joins FollowingPaged with the adapter, footer and refresh layout, so the
        // helper reaches the page callbacks and the views through one object.
        ph = new PaginationHelper<>(
                new PaginationHelper.Paged.ProgressPagedWrapper<>(
                        new FollowingPaged(),
                        adapter,
                        vFooterProgress,
                        lRefresh));
    }

    /**
     * Depends on loadComponents having created lvFollowing, lRefresh and ph.
     */
    private void loadActions() {
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnScroll(lvFollowing, ph);
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnRefresh(lRefresh, ph);
        lvFollowing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RowTag row = (RowTag) view.getTag();
                // the footer view carries no row tag
                if (row == null) {
                    return;
                }
                goToUserProfile(row.item);
            }
        });
    }

    //////////////////////////////////
    // Follow
    //////////////////////////////////
    public void onFollowClick(final RowTag row) {
        AnalyticsUtil.trackClick(this, "Follow");

        final Context context = getContext();

        if (NetworkUtils.isOnline(context) == false) {
            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
            return;
        }

        final HoUser rowUser = row.item;
        // Optimistic update: the new state is shown right away and the request follows; onError
        // puts the old value back.
        final boolean setIsFollowing = !rowUser.isFollowing;

        rowUser.isFollowing = setIsFollowing;
        adapter.notifyDataSetChanged();

        api.followUserWithUserID(context, rowUser.objID, new ApiResponseHandler() {
            @Override
            public void onSuccess(String api, JSONObject j) {
                // Delegates to the single-argument onSuccess so both callback forms behave alike.
                onSuccess(j);
            }

            @Override
            public void onSuccess(final JSONObject j) {
                // Copied because getItems is unmodifiable and the filter below removes entries
                // from this list.
                List<HoUser> items = new ArrayList<>(adapter.getItems());

                // On the signed-in user's own following list, a confirmed tap removes that user
                // regardless of follow_status. Example: rows with objID 5, 7 and 9; after a
                // successful tap on 7 the adapter holds 5 and 9.
                if (api.isMe(user)) {
                    CollectionUtils.mut.filter(items, new Func1<HoUser, Boolean>() {
                        @Override
                        public Boolean call(HoUser u) {
                            // Keeps each row whose objID differs from the tapped user's.
                            return u.objID != rowUser.objID;
                        }
                    });
                } else {
                    // On anyone else's list the rows stay and take the server's "follow_status",
                    // with the tapped value as the default.
                    CollectionUtils.each(items, new Action1<HoUser>() {
                        @Override
                        public void call(HoUser u) {
                            if (u.objID == rowUser.objID) {
                                u.isFollowing = MyFunctions.parseBooleanJsonObject(j, "follow_status", setIsFollowing);
                            }
                        }
                    });
                }


                adapter.setItems(items);
            }

            @Override
            public void onError(int code, ArrayList<String> errorMsg) {
                // Restores the state from before the tap, redraws, then shows the first error
                // message.
                rowUser.isFollowing = !setIsFollowing;
                adapter.notifyDataSetChanged();
                api.createSimpleErrorMessage(context, errorMsg.get(0));
            }
        });
    }

    //////////////////////////////////
    // parts
    //////////////////////////////////
    private static class RowTag {
        Button btFollow;
        ImageView ivLevel;
        ImageView ivProfile;
        TextView tvDetail;
        TextView tvName;

        HoUser item;

        static RowTag forView(View v) {
            RowTag r = (RowTag) v.getTag();
            if (r == null) {
                r = new RowTag();
                r.btFollow = (Button) v.findViewById(R.id.btFollow);
                r.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
                r.ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
                r.tvDetail = (TextView) v.findViewById(R.id.tvDetail);
                r.tvName = (TextView) v.findViewById(R.id.tvName);

                v.setTag(r);
            }
            return r;
        }
    }

    private class Adapter extends BaseAdapter implements PaginationHelper.PagedAdapter<HoUser> {
        /**
         * Replaced as a whole by setItems, never changed in place here.
         */
        private List<HoUser> items = new ArrayList<>();

        @Override
        public void setItems(List<HoUser> items) {
            // Stores a copy so the caller's list can be changed without reaching the adapter
            // unannounced.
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
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_following, parent, false);
            }

            final RowTag r = RowTag.forView(convertView);

            // Re-set on every bind; the captured RowTag gets its item reset below, so a tap acts
            // on the user currently shown in the recycled row.
            r.btFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFollowClick(r);
                }
            });

            final HoUser item = getItem(position);

            r.item = item;

            final LazyImage li = LazyImage.getInstance(getContext());

            // With no URL the placeholder is set directly, so a reused row does not show the
            // previous user's image.
            if (!MyFunctions.isStringEmpty(item.urlImage)) {
                li.DisplayImage(item.urlImage, r.ivProfile, R.drawable.user_placeholder);
            } else {
                r.ivProfile.setImageResource(R.drawable.user_placeholder);
            }

            if (!MyFunctions.isStringEmpty(item.urlImageLevel)) {
                li.DisplayImage(item.urlImageLevel, r.ivLevel, R.drawable.profile_ranking_tips_copovazio);
            } else {
                r.ivLevel.setImageResource(R.drawable.profile_ranking_tips_copovazio);
            }

            r.tvName.setText(item.name);

            final boolean hasBio = !MyFunctions.isStringEmpty(item.bio);
            r.tvDetail.setVisibility(hasBio ? View.VISIBLE : View.GONE);
            // Cleared when there is no bio so a reused row does not keep stale text.
            r.tvDetail.setText(hasBio ? item.bio : "");

            // The signed-in user's own row hides the button with INVISIBLE, keeping its space in
            // the row.
            if (api.isMe(item)) {
                r.btFollow.setVisibility(View.INVISIBLE);
            } else if (item.isFollowing) {
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_orange_pressed);
                r.btFollow.setText(R.string.fragment_following_following);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            } else {
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                r.btFollow.setText(R.string.fragment_following_follow);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange, null));
            }

            return convertView;
        }
    }

    private class FollowingPaged implements PaginationHelper.Paged<HoUser> {
        @Override
        public void loadPage(int nextPageIndex, ApiResponseHandler resp) {
            if (!NetworkUtils.isOnline(getContext())) {
                // Offline: fails through the same handler with code -1 and the offline message,
                // without calling the server.
                resp.onError(-1, new ArrayList<String>(){{
                    add(getString(R.string.error_network_offline));
                }});
                return;
            }

            // Page index plus one is sent, so index 0 requests page 1.
            api.followingWithUserID(getContext(), user.objID, nextPageIndex + 1, resp);
        }

        @Override
        public void onPageLoaded(int lastPageIndex, JSONObject json, PaginationHelper<HoUser> ph) {
            // Stops the spinner from the first load or from a pull to refresh.
            lRefresh.setRefreshing(false);
        }

        @Override
        public void onError(int code, ArrayList<String> errorMsg) {
            lRefresh.setRefreshing(false);
            api.createSimpleErrorMessage(getContext(), errorMsg.get(0));
        }

        @Override
        public List<HoUser> itemsForPage(JSONObject json) {
            ArrayList<HoUser> list;
            try {
                JSONArray jitems = json.getJSONArray("data");
                list = HoUser.GetListJson(jitems);
            } catch(JSONException ex) {
                Log.e(FollowingFragment.class.getSimpleName(), "parsing page json", ex);
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * Tints the footer spinner gray3; SRC_IN keeps the drawable's shape and swaps its colour.
     */
    private void styleFooterProgress(View vFooterProgress) {
        final int color = ResourcesCompat.getColor(getResources(), R.color.gray3, null);
        final ProgressBar progressBar = (ProgressBar) vFooterProgress.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public String gaScreenName() {
        return "Following";
    }
}

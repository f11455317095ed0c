/*
 * Shows a paged, pull-to-refresh list of the users who follow the user passed in the arguments,
 * with a follow toggle on each row. onCreate reads that user, onCreateView builds the list, a
 * footer spinner and a PaginationHelper that wraps FollowersPaged together with the Adapter,
 * footer and refresh layout, and onActivityCreated starts the first page load. FollowersPaged
 * fetches each page from Api and turns its "data" array into HoUser rows, while scrolling and
 * pulling to refresh ask the helper for more. Tapping a row opens that user's profile; tapping its
 * button flips the follow state at once and then confirms or undoes it from the server reply.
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
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PaginationHelper;
import cyrotec.behoppy.utils.RootFragment;

public class FollowersFragment extends RootFragment {
    /**
     * Builds the fragment through RootFragment.withArgsUser; onCreate later reads the user back
     * from the "user" argument.
     */
    public static FollowersFragment withArgs(HoUser user) {
        return RootFragment.withArgsUser(new FollowersFragment(), user);
    }

    private Api api;
    /**
     * User whose followers are listed; stays null when no arguments were given, and then
     * onActivityCreated starts no load.
     */
    private HoUser user;
    private SwipeRefreshLayout lRefresh;
    private View vFooterProgress;
    private ListView lvFollowers;
    private Adapter adapter;
    /**
     * Drives page loading; built in loadComponents and used by the scroll and refresh listeners
     * and by onActivityCreated.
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
        // convertView is a field inherited from RootFragment; the inflated layout is wired up
        // first and then passed to wrapFragmentMainLayout, whose result is what this method
        // returns to the host.
        convertView = inflater.inflate(R.layout.fragment_followers, container, false);

        loadComponents(convertView, inflater);
        loadActions();

        return wrapFragmentMainLayout(convertView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the refresh spinner before the first request; FollowersPaged.onPageLoaded and
        // onError turn it off when the page arrives or fails.
        if (user != null) {
            lRefresh.setRefreshing(true);
            ph.loadNextPage();
        }
    }

    private void loadComponents(View convertView, LayoutInflater inflater) {
        lRefresh = (SwipeRefreshLayout) convertView.findViewById(R.id.lRefresh);
        lRefresh.setColorSchemeResources(R.color.orange);

        adapter = new Adapter();

        lvFollowers = (ListView) convertView.findViewById(R.id.lvFollowers);
        lvFollowers.setAdapter(adapter);

        // Footer row holding a progress bar; it is tinted, attached under the list and hidden,
        // then handed to the pagination wrapper along with the adapter and refresh layout.
        vFooterProgress = inflater
                .inflate(R.layout.list_row_footer, lvFollowers, false);
        styleFooterProgress(vFooterProgress);
        lvFollowers.addFooterView(vFooterProgress);

        vFooterProgress.setVisibility(View.GONE);

        // The wrapper sits between the helper and FollowersPaged, so page loads get the adapter,
        // footer and refresh layout as well as the page callbacks.
        ph = new PaginationHelper<>(
                new PaginationHelper.Paged.ProgressPagedWrapper<>(
                        new FollowersPaged(),
                        adapter,
                        vFooterProgress,
                        lRefresh));
    }

    /**
     * Must run after loadComponents, because it uses lvFollowers, lRefresh and ph, which are
     * created there.
     */
    private void loadActions() {
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnScroll(lvFollowers, ph);
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnRefresh(lRefresh, ph);
        lvFollowers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
        // Optimistic update: the row flips at once and the adapter redraws before the server
        // answers. Example: a row showing "following" turns into "follow" as soon as it is tapped,
        // and the request is sent afterwards.
        final boolean setIsFollowing = !rowUser.isFollowing;

        rowUser.isFollowing = setIsFollowing;
        adapter.notifyDataSetChanged();

        // objID identifies the row's user to the server; the handler below either confirms the new
        // state or restores the old one.
        api.followUserWithUserID(context, rowUser.objID, new ApiResponseHandler() {
            @Override
            public void onSuccess(String api, JSONObject j) {
                // Forwards to the single-argument onSuccess so both callback forms share one path.
                onSuccess(j);
            }

            @Override
            public void onSuccess(final JSONObject j) {
                // getItems returns an unmodifiable view, so the rows are copied into a new list,
                // which setItems then stores and announces to the list.
                List<HoUser> items = new ArrayList<>(adapter.getItems());

                CollectionUtils.each(items, new Action1<HoUser>() {
                    @Override
                    public void call(HoUser u) {
                        if (u.objID == rowUser.objID) {
                            // The server's "follow_status" decides the final state, with the
                            // tapped value passed as the default; every row carrying the same
                            // objID is updated, so a user listed twice stays in step.
                            u.isFollowing = MyFunctions.parseBooleanJsonObject(j, "follow_status", setIsFollowing);
                        }
                    }
                });

                adapter.setItems(items);
            }

            @Override
            public void onError(int code, ArrayList<String> errorMsg) {
                // Undoes the optimistic flip and redraws before showing the first error message.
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
         * Replaced as a whole by setItems; this class never changes it in place.
         */
        private List<HoUser> items = new ArrayList<>();

        @Override
        public void setItems(List<HoUser> items) {
            // Copies the caller's list so later changes to that list do not reach the adapter
            // without a notify.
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
            // The user's objID doubles as the row id.
            return getItem(position).objID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_following, parent, false);
            }

            final RowTag r = RowTag.forView(convertView);

            // The listener is set again on every bind; it captures the RowTag, whose item is reset
            // below, so a tap always acts on the user now shown in that recycled row.
            r.btFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFollowClick(r);
                }
            });

            final HoUser item = getItem(position);

            r.item = item;

            final LazyImage li = LazyImage.getInstance(getContext());

            // Empty URLs get the placeholder directly so a recycled row does not keep the previous
            // user's picture.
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
            // The text is cleared when there is no bio so a recycled row does not keep an old one.
            r.tvDetail.setText(hasBio ? item.bio : "");

            // The signed-in user's own row hides the button with INVISIBLE, which keeps its space
            // so row layouts match.
            if (api.isMe(item)) {
                r.btFollow.setVisibility(View.INVISIBLE);
            } else if (item.isFollowing) {
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_orange_pressed);
                r.btFollow.setText(R.string.fragment_followers_following);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            } else {
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                r.btFollow.setText(R.string.fragment_followers_follow);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange, null));
            }

            return convertView;
        }
    }

    private class FollowersPaged implements PaginationHelper.Paged<HoUser> {
        @Override
        public void loadPage(int nextPageIndex, ApiResponseHandler resp) {
            // When offline, the offline message goes to the same handler with code -1 and the
            // server is not called.
            if (!NetworkUtils.isOnline(getContext())) {
                resp.onError(-1, new ArrayList<String>(){{
                    add(getString(R.string.error_network_offline));
                }});
                return;
            }

            // The helper's page index is shifted by one for the request, so index 0 asks the
            // server for page 1.
            api.followersWithUserID(getContext(), user.objID, nextPageIndex + 1, resp);
        }

        @Override
        public void onPageLoaded(int lastPageIndex, JSONObject json, PaginationHelper<HoUser> ph) {
            // Turns off the spinner started in onActivityCreated or by a pull.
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
                Log.e(FollowersFragment.class.getSimpleName(), "parsing page json", ex);
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * Tints the footer spinner gray3; SRC_IN keeps the drawable's shape but replaces its colour.
     */
    private void styleFooterProgress(View vFooterProgress) {
        final int color = ResourcesCompat.getColor(getResources(), R.color.gray3, null);
        final ProgressBar progressBar = (ProgressBar) vFooterProgress.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public String gaScreenName() {
        return "Followers";
    }
}

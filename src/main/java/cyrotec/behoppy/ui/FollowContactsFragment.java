/*
 * Lists contacts who already use the app so the person can choose whom to follow, as one step of
 * the social flow after login. withArgs packs three lists into the arguments, onCreate unpacks
 * them, and onCreateView fills the adapter with the users list. Tapping a row's button flips
 * isFollowing on that HoUser, and a data-set observer refreshes the header count and the
 * Follow-All label. Follow-All selects everyone when nothing is selected; otherwise it sends the
 * selected ids and, on success, goToNext moves on to inviting non-users, then Facebook users, then
 * suggestions.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.DeviceContact;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.CollectionUtils;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;

public class FollowContactsFragment extends SocialAfterLoginActivity.SocialAfterLoginFragment {

    private Button btFollowAll;
    private TextView tvDetail;
    private Button btSkip;
    private ListView lvItems;
    private Adapter adapter;

    /**
     * Contacts who are already users; these are the rows shown.
     */
    private List<HoUser> users;
    /**
     * Contacts without an account, forwarded to the invite screen.
     */
    private List<DeviceContact> nonUsers;
    private List<HoUser> fbUsers;

    private Api api;
    private Progress progress;

    // region Factory

    public static FollowContactsFragment withArgs(List<HoUser> users,
        List<DeviceContact> nonUsers, List<HoUser> fbUsers) {
        FollowContactsFragment f = new FollowContactsFragment();

        Bundle args = new Bundle();
        // Each list is copied into an ArrayList for the Bundle; passing null for any list throws a
        // NullPointerException here.
        args.putParcelableArrayList("users", new ArrayList<>(users));
        args.putParcelableArrayList("nonUsers", new ArrayList<>(nonUsers));
        args.putParcelableArrayList("fbUsers", new ArrayList<>(fbUsers));

        f.setArguments(args);
        return f;
    }

    // endregion

    // region LifeLogic

    @Override public void onCreate(Bundle state) {
      super.onCreate(state);

      api = Api.getInstance();
      progress = new Progress(getContext());

      Bundle args = getArguments();
      // Without arguments all three lists stay null: setItems treats null as empty, and goToNext
      // checks for null.
      if (args != null) {
          users = args.getParcelableArrayList("users");
          nonUsers = args.getParcelableArrayList("nonUsers");
          fbUsers = args.getParcelableArrayList("fbUsers");
      }
  }

    @Override public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_follow_contacts, container, false);
        loadComponents(v, inflater);
        loadActions();

        // The observer is registered in loadActions before this call, so the change notification
        // from setItems fills the header and button text for the first time.
        adapter.setItems(users);
        return v;
    }

    private void loadComponents(View convertView, LayoutInflater inflater) {
        adapter = new Adapter();
        btFollowAll = (Button) convertView.findViewById(R.id.btFollowAll);
        btSkip = (Button) convertView.findViewById(R.id.btSkip);
        lvItems = (ListView) convertView.findViewById(R.id.lvItems);
        tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);

        lvItems.setAdapter(adapter);
    }

    private void loadActions() {
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() {
                update();
            }
        });

        btFollowAll.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                onFollowAllClick();
            }
        });

        btSkip.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsUtil.trackClick(FollowContactsFragment.this, "Skip");

                goToNext();
            }
        });
    }

    //endregion

    private void update() {
        // Example: 3 rows, 2 marked as following, gives the plural detail text for 3 and the
        // Follow-All plural for "2".
        int userCount = adapter.getCount();
        tvDetail.setText(getResources().getQuantityString(R.plurals.fragment_follow_contacts__detail,
            userCount, String.valueOf(userCount)));

        int followCount = 0;
        for (HoUser u : adapter.getItems()) {
            followCount += u.isFollowing ? 1 : 0;
        }

        String followCountText = CurrencyUtils.getThousandNoDecimalStringFormatted(followCount);
        // With nothing selected the button shows a separate text instead of a count.
        String followAllText = followCount < 1
            ? getString(R.string.fragment_follow_contacts_follow_all_button_empty)
            : getResources().getQuantityString(R.plurals.fragment_follow_contacts__follow_all_button,
            followCount, followCountText);
        btFollowAll.setText(followAllText);
    }

    public void onFollowClick(final RowTag row) {
        // The HoUser is the same object held by the adapter, so the flag change is what the next
        // getView and update read.
        row.item.isFollowing = !row.item.isFollowing;
        adapter.notifyDataSetChanged();
        update();
    }

    public void onFollowAllClick() {
        AnalyticsUtil.trackClick(this, "Continue");

        final Context context = getContext();

        if (!NetworkUtils.isOnline(context)) {
            api.createSimpleErrorMessage(context,
                getString(R.string.error_network_offline));
        } else {
            // Unselected users map to null, which CollectionUtils.map drops.
            List<Long> userIds = CollectionUtils.map(adapter.getItems(), new Func1<HoUser, Long>() {
                @Override public Long call(HoUser u) {
                    return u.isFollowing ? u.objID : null;
                }
            });

            // Example: none of 4 rows selected, the first press marks all 4 as following and sends
            // nothing; the next press sends the 4 ids.
            if (userIds.size() < 1) {
                for (HoUser u : adapter.getItems()) {
                    u.isFollowing = true;
                }
                adapter.notifyDataSetChanged();
            } else {
                api.followUserWithUserIds(context, userIds, new ApiResponseHandler() {
                    @Override public void onSuccess(JSONObject json) {
                        goToNext();
                    }

                    // Shows the first error text and stays on this screen, so the selection can be
                    // sent again.
                    @Override public void onError(int errno, ArrayList<String> errs) {
                        api.createSimpleErrorMessage(context, errs.get(0));
                    }

                    // The variant that also carries the API name behaves like the plain success
                    // callback.
                    @Override public void onSuccess(String apiName, JSONObject json) {
                        onSuccess(json);
                    }
                });
            }
        }

    }

    private void goToNext() {
        // Order of the next screen: invite non-users (passing Facebook users along), else follow
        // Facebook users, else suggestions.
        if (nonUsers != null && nonUsers.size() > 0) {
            getSocialAfterLoginActivity().pushFragment(
                InviteContactsFragment.withArgs(nonUsers, fbUsers));
        } else if (fbUsers != null && fbUsers.size() > 0) {
            getSocialAfterLoginActivity().pushFragment(
                FollowFacebookContactsFragment.withArgs(fbUsers));
        } else {
            getSocialAfterLoginActivity().pushFragment(new FollowSuggestionContactsFragment());
        }
    }

    @Override public String gaScreenName() {
        return "Follow Contacts";
    }

    /**
     * View holder cached in the row view's tag so findViewById runs once per inflated row.
     */
    private static class RowTag {
        Button btFollow;
        ImageView ivProfile;
        TextView tvName;
        /**
         * Rebound in every getView, so a recycled row's button acts on the user it currently
         * shows.
         */
        HoUser item;

        static RowTag forView(View v) {
            RowTag r = (RowTag) v.getTag();
            if (r == null) {
                r = new RowTag();
                r.btFollow = (Button) v.findViewById(R.id.btFollow);
                r.ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
                r.tvName = (TextView) v.findViewById(R.id.tvName);
                v.setTag(r);
            }
            return r;
        }
    }

    private class Adapter extends BaseAdapter {
        private ArrayList<HoUser> items = new ArrayList<>();

        public void setItems(List<HoUser> items) {
            // A copy, so later changes to the caller's list do not change the rows, though the
            // HoUser objects are shared.
            this.items = new ArrayList<>(items == null ? Collections.<HoUser> emptyList() : items);
            notifyDataSetChanged();
        }

        public List<HoUser> getItems() {
            // Callers get a read-only view; selection changes go through the HoUser objects
            // instead.
            return Collections.unmodifiableList(items);
        }

        @Override public int getCount() { return items.size(); }
        @Override public HoUser getItem(int pos) { return items.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override public View getView(int pos, View convertView, ViewGroup parent) {

            if(convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_follow_contacts, parent, false);
            }

            final RowTag r = RowTag.forView(convertView);
            // Replaced on each bind because recycled views would otherwise keep an older row's
            // listener.
            r.btFollow.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    onFollowClick(r);
                }
            });

            HoUser item = getItem(pos);
            r.item = item;

            LazyImage li = LazyImage.getInstance(getContext());

            if (!MyFunctions.isStringEmpty(item.urlImage)) {
                li.DisplayImage(item.urlImage, r.ivProfile, R.drawable.user_placeholder);
            } else {
                r.ivProfile.setImageResource(R.drawable.user_placeholder);
            }

            r.tvName.setText(item.name);

            if(api.isMe(item)) {
                // INVISIBLE hides the button for the person's own row but keeps its space, so rows
                // stay aligned.
                r.btFollow.setVisibility(View.INVISIBLE);
            } else if(item.isFollowing) {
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
}

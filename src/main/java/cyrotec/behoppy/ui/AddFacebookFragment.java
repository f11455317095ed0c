/*
 * Lists the users returned by the Facebook friends request in a pull-to-refresh list, sorted by
 * name, with a follow toggle on each row and a button that opens the Facebook app-invite dialog.
 * onStart and the refresh gesture both call loadFacebookFriends, which hands the parsed users to
 * the inner Adapter. The adapter's observer then rewrites the count text through update. Following
 * is optimistic: onFollowClick flips the flag and redraws at once, then either applies the
 * server's follow_status or restores the old value on error. Each row keeps its views and bound
 * user in a RowTag stored as the view's tag, and the item-click listener reads it to open a
 * profile.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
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
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.SpannedUtils;

public class AddFacebookFragment extends RootFragment {
	private HoUser user;
	private SwipeRefreshLayout lRefresh;
	private Button btInviteMore;
	private TextView tvDetail;
	private ListView lvItems;
	private Adapter adapter;

	/**
	 * Singleton set in onCreate and used for every request, for error dialogs and for the isMe
	 * check on each row.
	 */
	private Api api;

	public AddFacebookFragment() {
	}

	public static AddFacebookFragment withArgs(HoUser user) {
		return withArgsUser(new AddFacebookFragment(), user);
	}

	@Override public String gaScreenName() {
		return "Add Friends Facebook";
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		api = Api.getInstance();
		Bundle arg = getArguments();
		if (arg != null) {
			user = arg.getParcelable("user");
		}
	}

	/**
	 * loadComponents must run before loadActions, because the listeners are attached to the
	 * refresh layout, button, list and adapter that it creates.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		convertView = inflater.inflate(R.layout.fragment_add_facebook, container, false);
		loadComponents(convertView, inflater);
		loadActions();
		return wrapFragmentMainLayout(convertView);
	}


	/**
	 * Runs on every start, so coming back from a profile reloads the list and picks up follow
	 * changes made there.
	 */
	@Override public void onStart() {
		super.onStart();
		loadFacebookFriends();
	}

	/**
	 * When offline, the spinner is stopped, an error is shown and no request is sent. Otherwise
	 * the spinner stays on until one of the callbacks stops it.
	 */
	private void loadFacebookFriends() {
		if (!NetworkUtils.isOnline(getContext())) {
			lRefresh.setRefreshing(false);
			api.createSimpleErrorMessage(getContext(), getString(R.string.error_network_offline));
			return;
		}
		lRefresh.setRefreshing(true);
		api.facebookFriends(getContext(), new ApiResponseHandler() {
			@Override public void onSuccess(JSONObject resBody) {
				List<HoUser> items;
				try {
					// A missing "data" array or a bad entry throws JSONException, and the list is
					// then replaced with an empty one rather than keeping the old rows.
					JSONArray data = resBody.getJSONArray("data");
					items = HoUser.GetListJson(data);
				} catch (JSONException e) {
					Log.e(AddFacebookFragment.class.getSimpleName(), "parsing json", e);
					items = new ArrayList<>();
				}
				// setItems copies the sorted list and notifies observers, which also refreshes the
				// detail text through update.
				Collections.sort(items, HoUser.byName);
				adapter.setItems(items);
				lRefresh.setRefreshing(false);
			}

			@Override public void onError(int errno, ArrayList<String> errs) {
				lRefresh.setRefreshing(false);
				// Only the first message in errs is shown.
				api.createSimpleErrorMessage(AddFacebookFragment.this.getContext(), errs.get(0));
			}

			// The two-argument callback delegates here, so both success paths behave the same.
			@Override public void onSuccess(String api, JSONObject resBody) {
				onSuccess(resBody);
			}
		});
	}

	private void loadComponents(View v, LayoutInflater inflater) {
		lRefresh = (SwipeRefreshLayout) v.findViewById(R.id.lRefresh);
		lRefresh.setColorSchemeResources(R.color.dark_blue);

		btInviteMore = (Button) v.findViewById(R.id.btInviteMore);
		// The invite button is hidden when AppInviteDialog reports that it cannot be shown.
		btInviteMore.setVisibility(AppInviteDialog.canShow() ? View.VISIBLE : View.GONE);

		tvDetail = (TextView) v.findViewById(R.id.tvDetail);
		adapter = new Adapter();

		lvItems = (ListView) v.findViewById(R.id.lvItems);
		lvItems.setAdapter(adapter);
	}

	private void loadActions() {
		lRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadFacebookFriends();
			}
		});

		// Every setItems or notifyDataSetChanged call now recomputes the detail text. The direct
		// call below sets it for the still-empty adapter.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() {
				update();
			}
		});
		update();

		btInviteMore.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String appInviteUrl = getString(R.string.facebook_app_invite_applink_url);
				String previewImageUrl = getString(R.string.facebook_app_invite_preview_image_url);
				// The app link and preview image URLs come from string resources.
				AppInviteContent content = new AppInviteContent.Builder()
						.setApplinkUrl(appInviteUrl)
						.setPreviewImageUrl(previewImageUrl)
						.build();
				AppInviteDialog.show(AddFacebookFragment.this, content);
			}
		});

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Object tag = view.getTag();
				// Rows get a RowTag in getView, and row.item is the user most recently bound to
				// that row.
				if (tag instanceof RowTag) {
					RowTag row = (RowTag) view.getTag();
					goToUserProfile(row.item);
				}
			}
		});
	}

	/**
	 * With 1234 users, the count is formatted by CurrencyUtils with no decimals, the plural form
	 * is chosen from the raw 1234, and the formatted text is inserted into it. With 0 users, the
	 * fixed empty-list string is used instead.
	 */
	private void update() {
		int userCount = adapter.getCount();
		CharSequence detailText;
		if (userCount > 0) {
			String userCountText = CurrencyUtils.getThousandNoDecimalStringFormatted(userCount);
			detailText = getResources().getQuantityText(R.plurals.fragment_add_facebook__detail, userCount);
			detailText = SpannedUtils.v.formatSpanned(detailText, userCountText);
		} else {
			detailText = getText(R.string.fragment_add_facebook_detail_empty);
		}
		tvDetail.setText(detailText);
	}

	public void onFollowClick(final RowTag row) {
		AnalyticsUtil.trackClick(this, "Follow");
		final Context context = getContext();
		if (!NetworkUtils.isOnline(context)) {
			api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
			return;
		}
		final HoUser rowUser = row.item;
		// Optimistic toggle. If isFollowing was false, setIsFollowing is true, and it is applied
		// and drawn before the request returns.
		final boolean setIsFollowing = !rowUser.isFollowing;
		rowUser.isFollowing = setIsFollowing;
		adapter.notifyDataSetChanged();

		api.followUserWithUserID(context, rowUser.objID, new ApiResponseHandler() {
			@Override public void onSuccess(final JSONObject j) {
				// getItems returns a read-only view, so it is copied. Every entry whose objID
				// matches gets follow_status from the response, or setIsFollowing if that field
				// cannot be parsed. setItems then redraws the list.
				List<HoUser> items = new ArrayList<HoUser>(adapter.getItems());
				CollectionUtils.each(items, new Action1<HoUser>() {
					@Override public void call(HoUser u) {
						if (u.objID == rowUser.objID) {
							u.isFollowing = MyFunctions.parseBooleanJsonObject(j, "follow_status", setIsFollowing);
						}
					}
				});
				adapter.setItems(items);
			}

			@Override public void onError(int errno, ArrayList<String> errs) {
				// On failure the flag goes back to the value it had before the click.
				rowUser.isFollowing = !setIsFollowing;
				adapter.notifyDataSetChanged();
				api.createSimpleErrorMessage(context, errs.get(0));
			}

			@Override public void onSuccess(String api, JSONObject j) {
				onSuccess(j);
			}
		});
	}

	private static class RowTag {
		Button btFollow;
		ImageView ivProfile;
		TextView tvName;
		HoUser item;

		/**
		 * The holder is created once per row view and cached as its tag. Recycled views reuse it,
		 * so the findViewById lookups happen only on first inflation.
		 */
		static RowTag forView(View v) {
			RowTag r = (RowTag) v.getTag();
			if(r == null) {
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
			// Copies the list, so later changes to the caller's list do not reach the adapter.
			this.items = new ArrayList<>(items);
			notifyDataSetChanged();
		}

		public List<HoUser> getItems() {
			return Collections.unmodifiableList(items);
		}

		@Override public int getCount() {
			return items.size();
		}

		@Override public HoUser getItem(int pos) {
			return items.get(pos);
		}

		/**
		 * Item ids are just positions, so an id does not stay with a user across reloads.
		 */
		@Override public long getItemId(int pos) {
			return pos;
		}

		@Override public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.list_row_add_facebook, parent, false);
			}


			final RowTag r = RowTag.forView(convertView);
			// The listener is set again on every bind. It captures r, whose item is updated just
			// below, so a click always acts on the user the row currently shows.
			r.btFollow.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onFollowClick(r);
				}
			});

			final HoUser item = getItem(pos);
			r.item = item;
			LazyImage li = LazyImage.getInstance(getContext());
			if (!MyFunctions.isStringEmpty(item.urlImage)) {
				li.DisplayImage(item.urlImage, r.ivProfile, R.drawable.user_placeholder);
			} else {
				r.ivProfile.setImageResource(R.drawable.user_placeholder);
			}

			r.tvName.setText(item.name);

			// The user's own row hides the button with INVISIBLE, which keeps the row layout
			// unchanged. Followed users get a filled button with white text, and the rest get an
			// outlined button with dark blue text.
			if (api.isMe(item)) {
				r.btFollow.setVisibility(View.INVISIBLE);
			} else if (item.isFollowing) {
				r.btFollow.setVisibility(View.VISIBLE);
				r.btFollow.setBackgroundResource(R.drawable.shape_darkblue_pressed);
				r.btFollow.setText(R.string.fragment_followers_following);
				r.btFollow.setTextColor(
					ResourcesCompat.getColor(getResources(), R.color.white, null));
			} else {
				r.btFollow.setVisibility(View.VISIBLE);
				r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_darkblue);
				r.btFollow.setText(R.string.fragment_followers_follow);
				r.btFollow.setTextColor(
					ResourcesCompat.getColor(getResources(), R.color.dark_blue, null));
			}

			return convertView;
		}
	}
}

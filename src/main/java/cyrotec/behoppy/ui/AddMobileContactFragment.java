/*
 * Reads the device's contacts, sends them to the server, and lists the matching users in a
 * pull-to-refresh list sorted by name, with a follow toggle on each row. loadContacts runs from
 * onStart and from the refresh gesture. It also keeps nonUsers, the contacts the server did not
 * match, which the always-visible invite button passes to InviteAddMobileContact. The adapter's
 * observer keeps the count text current through update. Follow toggles are applied optimistically
 * and then confirmed from the server's follow_status, or reverted on error. Each row keeps its
 * views and bound user in a RowTag stored as the view's tag, which the item-click listener uses to
 * open a profile.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.DeviceContact;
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

public class AddMobileContactFragment extends RootFragment {
	private HoUser user;
	private SwipeRefreshLayout lRefresh;
	private Button btInviteMore;
	private TextView tvDetail;
	private ListView lvItems;
	private Adapter adapter;
	/**
	 * Contacts that no returned user matched by internalIdentifier. The success callback of
	 * loadContacts replaces and prunes this list, and the invite button reads it.
	 */
	private List<DeviceContact> nonUsers;

	/**
	 * Singleton set in onCreate and used for requests, error dialogs and the isMe check on each
	 * row.
	 */
	private Api api;

	public AddMobileContactFragment() {
	}

	public static AddMobileContactFragment withArgs(HoUser user) {
		return withArgsUser(new AddMobileContactFragment(), user);
	}

	@Override public String gaScreenName() {
		return "Add Friends Mobile Contact";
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
	 * loadComponents must run before loadActions, because the listeners are attached to the views
	 * and adapter that it creates.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		convertView = inflater.inflate(R.layout.fragment_add_mobile_contact, container, false);
		loadComponents(convertView, inflater);
		loadActions();
		return wrapFragmentMainLayout(convertView);
	}


	/**
	 * Runs on every start, so the contacts are read again and re-sent each time the fragment
	 * becomes visible.
	 */
	@Override public void onStart() {
		super.onStart();
		loadContacts();
	}

	/**
	 * When offline, nothing is read or sent, the spinner is stopped and an error is shown.
	 * nonUsers then keeps its previous value.
	 */
	private void loadContacts() {
		if (!NetworkUtils.isOnline(getContext())) {
			lRefresh.setRefreshing(false);
			api.createSimpleErrorMessage(getContext(), getString(R.string.error_network_offline));
			return;
		}
		lRefresh.setRefreshing(true);

		List<DeviceContact> contacts = DeviceContact.load(getContext().getContentResolver(), getResources());
		// nonUsers is filled by a separate load call and pruned in place once the response
		// arrives. The list in contacts is the one sent to the server.
		nonUsers = DeviceContact.load(getContext().getContentResolver(), getResources());

		api.sendMobileContacts(getContext(), contacts, new ApiResponseHandler() {

			@Override public void onSuccess(JSONObject resBody) {
				List<HoUser> items;
				Set<String> itemContactIds;
				try {
					JSONArray data = resBody.getJSONArray("data");
					// A missing "data" array or a bad entry throws JSONException. The users and
					// matched ids then both fall back to empty, so no contact is removed from
					// nonUsers.
					items = HoUser.GetListJson(data);

					itemContactIds = new HashSet<String>(data.length());
					for (int i = 0, l = data.length(); i < l; i++) {
						// Entries that are not objects are skipped. An object without
						// internalIdentifier makes optString return an empty string, which is
						// added to the set.
						JSONObject j = data.optJSONObject(i);
						String s = j != null ? j.optString("internalIdentifier") : null;
						if(s != null) {
							itemContactIds.add(s);
						}
					}
				} catch (JSONException e) {
					Log.e(AddMobileContactFragment.class.getSimpleName(), "parsing json", e);
					items = new ArrayList<HoUser>();
					itemContactIds = Collections.emptySet();
				}

				// -- drop contacts that are already users from the non-user list
				Iterator<DeviceContact> it = nonUsers.iterator();
				while(it.hasNext()) {
					// Contact ids are compared as strings. A contact with id 42 becomes "42" and
					// is removed if any response entry has internalIdentifier "42".
					String cId = String.valueOf(it.next().id);
					if(itemContactIds.contains(cId)) {
						it.remove();
					}
				}

				Collections.sort(items, HoUser.byName);
				// setItems copies the sorted list and notifies observers, which also refreshes the
				// detail text through update.
				adapter.setItems(items);
				lRefresh.setRefreshing(false);
			}

			@Override public void onError(int errno, ArrayList<String> errs) {
				lRefresh.setRefreshing(false);
				// Only the first message in errs is shown.
				api.createSimpleErrorMessage(AddMobileContactFragment.this.getContext(), errs.get(0));
			}

			// The two-argument callback delegates here, so both success paths behave the same.
			@Override public void onSuccess(String api, JSONObject resBody) {
				onSuccess(resBody);
			}
		});
	}

	private void loadComponents(View v, LayoutInflater inflater) {
		lRefresh = (SwipeRefreshLayout) v.findViewById(R.id.lRefresh);
		lRefresh.setColorSchemeResources(R.color.orange);

		btInviteMore = (Button) v.findViewById(R.id.btInviteMore);
		btInviteMore.setVisibility(View.VISIBLE);

		tvDetail = (TextView) v.findViewById(R.id.tvDetail);
		adapter = new Adapter();

		lvItems = (ListView) v.findViewById(R.id.lvItems);
		lvItems.setAdapter(adapter);
	}

	private void loadActions() {
		lRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadContacts();
			}
		});

		// Every setItems or notifyDataSetChanged call recomputes the detail text. The direct call
		// below sets it for the still-empty adapter.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() {
				update();
			}
		});
		update();

		btInviteMore.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passes the pruned nonUsers list from the latest loadContacts call.
				goToFragment(InviteAddMobileContact.withArgs(nonUsers));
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
	 * fixed empty-list string is used.
	 */
	private void update() {
		int userCount = adapter.getCount();
		CharSequence detailText;
		if (userCount > 0) {
			String userCountText = CurrencyUtils.getThousandNoDecimalStringFormatted(userCount);
			detailText = getResources().getQuantityText(R.plurals.fragment_add_mobile_contact__detail, userCount);
			detailText = SpannedUtils.v.formatSpanned(detailText, userCountText);
		} else {
			detailText = getText(R.string.fragment_add_mobile_contact_detail_empty);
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
		// Optimistic toggle. If isFollowing was true, setIsFollowing is false, and it is applied
		// and drawn before the request returns.
		final boolean setIsFollowing = !rowUser.isFollowing;
		rowUser.isFollowing = setIsFollowing;
		adapter.notifyDataSetChanged();

		api.followUserWithUserID(context, rowUser.objID, new ApiResponseHandler() {
			@Override public void onSuccess(final JSONObject j) {
				// getItems returns a read-only view, so it is copied. Every entry with the same
				// objID gets follow_status from the response, or setIsFollowing as the fallback,
				// and setItems then redraws.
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
				// On failure the flag goes back to its value before the click.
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
		 * The holder is created once per row view and cached as its tag, so recycled rows skip the
		 * findViewById lookups.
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
		 * Item ids are positions, so an id does not stay with a user across reloads.
		 */
		@Override public long getItemId(int pos) {
			return pos;
		}

		@Override public View getView(int pos, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.list_row_add_mobile_contact, parent, false);
			}


			final RowTag r = RowTag.forView(convertView);
			// The listener is set again on every bind and captures r, whose item is updated below,
			// so a click acts on the user the row currently shows.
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

			// The user's own row hides the button with INVISIBLE, keeping the row layout
			// unchanged. Followed users get a filled button with white text, and the rest get an
			// outlined button with orange text.
			if (api.isMe(item)) {
				r.btFollow.setVisibility(View.INVISIBLE);
			} else if (item.isFollowing) {
				r.btFollow.setVisibility(View.VISIBLE);
				r.btFollow.setBackgroundResource(R.drawable.shape_orange_pressed);
				r.btFollow.setText(R.string.fragment_followers_following);
				r.btFollow.setTextColor(
					ResourcesCompat.getColor(getResources(), R.color.white, null));
			} else {
				r.btFollow.setVisibility(View.VISIBLE);
				r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
				r.btFollow.setText(R.string.fragment_followers_follow);
				r.btFollow.setTextColor(
					ResourcesCompat.getColor(getResources(), R.color.orange, null));
			}

			return convertView;
		}
	}
}

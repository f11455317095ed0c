/*
 * One step of the post-login social flow. It lists device contacts who are not yet users and lets
 * the user mark rows for a batch invite. Tapping a row only toggles its mark locally. The data set
 * observer keeps the invite-all button's label in step with the number of marked rows. Pressing
 * invite-all with nothing marked marks every row. Pressing it with marks sends one request for the
 * marked contacts and moves on to the next step once it succeeds. Skip and a successful invite
 * both go through goToNext, which chooses the follow step based on the Facebook users passed in.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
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
import cyrotec.behoppy.utils.Progress;

public class InviteContactsFragment extends SocialAfterLoginActivity.SocialAfterLoginFragment {
    private static final String NON_USERS_KEY = "nonUsers";
    /**
     * Bundle key for the Facebook users. They are not shown here and are handed on unchanged to
     * the follow step.
     */
    private static final String FB_USERS_KEY = "fbUsers";

    private Button btSkip;
    private Button btInviteAll;
    private ListView lvItems;
    private TextView tvDetail;

    private Adapter adapter;
    private List<Item> nonUsers;
    /**
     * Read back from the arguments in onCreate. It may be null if the key is missing, and goToNext
     * checks for that.
     */
    private List<HoUser> fbUsers;

    private Api api;
    private Progress progress;

    /**
     * A contact plus its mark for the batch invite. Unlike a sent invite, the mark can be toggled
     * on and off freely before inviteAll.
     */
    private static class Item {
        static final Func1<Item, DeviceContact> getContactIfInviting = new Func1<Item, DeviceContact>() {
            @Override
            public DeviceContact call(Item v) {
                // Returns null for unmarked rows, which CollectionUtils.map drops.
                return v.inviting ? v.contact : null;
            }
        };

        static final Func1<Item, DeviceContact> getContact = new Func1<Item, DeviceContact>() {
            @Override
            public DeviceContact call(Item v) {
                return v.contact;
            }
        };

        boolean inviting;
        DeviceContact contact;

        Item(DeviceContact contact, boolean inviting) {
            this.contact = contact;
            this.inviting = inviting;
        }

        Item(DeviceContact contact) {
            this(contact, false);
        }

        /**
         * Wraps each contact in a new Item that starts unmarked.
         */
        static List<Item> fromDeviceContacts(List<DeviceContact> v) {
            return CollectionUtils.map(v, new Func1<DeviceContact, Item>() {
                @Override
                public Item call(DeviceContact dc) {
                    return new Item(dc);
                }
            });
        }
    }

    /**
     * View holder kept in the row view's tag. The child views are looked up only on the first bind
     * of each inflated row and reused after the row is recycled.
     */
    private static class RowTag {
        ImageView ivProfile;
        TextView tvName;
        Button btInvite;

        /**
         * Rebound on every getView, so the click handler toggles the Item the row shows now.
         */
        Item item;

        static RowTag forView(View v) {
            RowTag r = (RowTag)v.getTag();
            if (r == null) {
                r = new RowTag();
                r.btInvite = (Button)v.findViewById(R.id.btInvite);
                r.ivProfile = (ImageView)v.findViewById(R.id.ivProfile);
                r.tvName = (TextView)v.findViewById(R.id.tvName);
                v.setTag(r);
            }

            return r;
        }
    }

    private class Adapter extends BaseAdapter {
        private ArrayList<Item> items = new ArrayList<>();
        /**
         * Stores a copy of the list and redraws. The observer then recomputes the button label.
         */
        public void setItems(List<Item> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public List<Item> getItems() {
            // Rows cannot be added or removed through this view, but their inviting flags can
            // still be changed. That is how onInviteClick and inviteAll mark rows.
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Position-based ids, so they are not stable across setItems.
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_invite_contacts, parent, false);
            }

            final RowTag r = RowTag.forView(convertView);
            // Set again on every bind. It captures r, whose item changes on rebind, so a tap
            // always reaches the current Item.
            r.btInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInviteClick(r);
                }
            });

            Item item = getItem(pos);
            r.item = item;
            DeviceContact c = item.contact;

            // The placeholder is set explicitly because a recycled row would otherwise show the
            // last contact's picture.
            if (c.imageUri != null)
                r.ivProfile.setImageURI(c.imageUri);
            else
                r.ivProfile.setImageResource(R.drawable.user_placeholder);
            r.tvName.setText(c.name);

            // Each branch sets the text, the background and the text colour, so no style from a
            // recycled row carries over.
            if (item.inviting) {
                r.btInvite.setText(R.string.invited_button);
                r.btInvite.setBackgroundResource(R.drawable.shape_orange_pressed);
                r.btInvite.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            } else {
                r.btInvite.setText(R.string.invite_button);
                r.btInvite.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                r.btInvite.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange, null));
            }

            return convertView;
        }
    }

    /**
     * Stores both lists as parcelable lists in the arguments, which onCreate reads back. Each list
     * is copied into a new ArrayList, so neither may be null.
     */
    public static InviteContactsFragment withArgs(List<DeviceContact> nonUsers, List<HoUser> fbUsers) {
        InviteContactsFragment f = new InviteContactsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(NON_USERS_KEY, new ArrayList<>(nonUsers));
        args.putParcelableArrayList(FB_USERS_KEY, new ArrayList<>(fbUsers));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api = Api.getInstance();
        progress = new Progress(getContext());

        Bundle args = getArguments();
        if (args != null) {
            List<DeviceContact> dcs = args.getParcelableArrayList(NON_USERS_KEY);
            if(dcs != null){
                nonUsers = Item.fromDeviceContacts(dcs);
            }
            fbUsers = args.getParcelableArrayList(FB_USERS_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_invite_contacts, container, false);
        loadComponents(v, inflater);
        loadActions();
        // Runs after loadComponents has created the adapter and loadActions has registered the
        // observer, so the label is already set for the initial rows.
        adapter.setItems(nonUsers);

        return v;
    }

    private void loadComponents(View v, LayoutInflater inflater) {
        btSkip = (Button)v.findViewById(R.id.btSkip);
        btInviteAll = (Button)v.findViewById(R.id.btInviteAll);
        tvDetail = (TextView)v.findViewById(R.id.tvDetail);

        adapter = new Adapter();
        lvItems = (ListView)v.findViewById(R.id.lvContacts);
        lvItems.setAdapter(adapter);
        tvDetail.setText(getResources().getText(R.string.fragment_invite_contacts_detail));
    }

    private void loadActions() {
        // Fires on setItems and on every notifyDataSetChanged, which keeps the invite-all label in
        // step with the marks.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                update();
            }
        });


        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(InviteContactsFragment.this, "Skip");
                // Moves on without sending any invites.
                goToNext();
            }
        });

        btInviteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAll();
            }
        });
    }

    private void update() {
        // Update invite all button text
        int itemCount = 0;

        // itemCount is the number of marked rows.
        for (Item v : adapter.getItems()) {
            itemCount += v.inviting ? 1 : 0;
        }

        String contactCountText = CurrencyUtils.getThousandNoDecimalStringFormatted(itemCount);
        // With 0 marked rows, the "empty" string is used. With 3 marked rows, itemCount 3 picks
        // the plural form and the count formatted by CurrencyUtils fills the text.
        String s = itemCount < 1 ? getString(R.string.fragment_invite_contacts_invite_all_button_empty)
                : getResources().getQuantityString(R.plurals.fragment_invite_contacts__invite_all_button, itemCount, contactCountText);

        btInviteAll.setText(s);
    }

    private void inviteAll() {
        final Context context = getContext();

        // Keeps only the contacts of marked rows, because getContactIfInviting yields null for
        // unmarked rows.
        List<DeviceContact> toInvite = CollectionUtils.map(adapter.getItems(), Item.getContactIfInviting);

        // With nothing marked, the first press marks every row instead of sending. For example,
        // with 4 rows, the first press marks all 4 and the label shows 4, and a second press sends
        // all 4 contacts.
        if (toInvite.size() < 1) {
            // invite all by default
            for (Item v : adapter.getItems()) {
                v.inviting = true;
            }

            adapter.notifyDataSetChanged();
        } else {
            api.inviteMobileContacts(context, toInvite, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    // The flow advances only on success. On an error the screen stays put with its
                    // marks intact, so invite-all can be pressed again.
                    goToNext();
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    api.createSimpleErrorMessage(context, errs.get(0));
                }

                // Forwards to the one-argument onSuccess, so either success variant leads to
                // goToNext.
                @Override
                public void onSuccess(String api, JSONObject j) {
                    onSuccess(j);
                }
            });
        }
    }

    /**
     * Only flips the local mark, and nothing is sent until inviteAll. The redraw restyles the
     * button and, through the observer, updates the invite-all count.
     */
    private void onInviteClick(RowTag row) {
        AnalyticsUtil.trackClick(this, "Invite");
        row.item.inviting = !row.item.inviting;
        adapter.notifyDataSetChanged();
    }

    private void goToNext() {
        // Goes to the follow-Facebook step only when at least one Facebook user was passed in. A
        // null or empty list leads to the suggestions step.
        if (fbUsers != null && fbUsers.size() > 0) {
            getSocialAfterLoginActivity().pushFragment(FollowFacebookContactsFragment.withArgs(fbUsers));
        } else {
            getSocialAfterLoginActivity().pushFragment(new FollowSuggestionContactsFragment());
        }
    }

    @Override
    public String gaScreenName() {
        return "Invite Contacts";
    }
}

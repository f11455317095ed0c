/*
 * Lists device contacts who are not yet users, passed in through the fragment arguments, with an
 * invite button on each row. Tapping a button marks that row as invited right away and sends an
 * invite for that one contact. If the server reports an error, the mark is undone. The adapter
 * keeps its own copy of the Item list but shares the Item objects with nonUsers, so a change to an
 * item's inviting flag shows up in both. Every redraw goes through notifyDataSetChanged, and the
 * registered observer reacts to it by counting the marked rows.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.DeviceContact;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.CollectionUtils;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class InviteAddMobileContact extends RootFragment {
    /**
     * Bundle key that withArgs writes the contact list under and onCreate reads it back from.
     */
    private static final String NON_USERS_KEY = "nonUsers";

    private ListView lvItems;
    private TextView tvDetail;

    private Adapter adapter;
    /**
     * Built once in onCreate from the arguments. It stays null if there are no arguments or if the
     * list is missing from them.
     */
    private List<Item> nonUsers;

    private Api api;
    private Progress progress;

    /**
     * A contact paired with the one piece of mutable row state, inviting. getView reads the flag
     * to pick the button style, and onInviteClick changes it.
     */
    private static class Item {
        static final Func1<Item, DeviceContact> getContactIfInviting = new Func1<Item, DeviceContact>() {
            @Override
            public DeviceContact call(Item v) {
                // Returns null for rows not being invited, which CollectionUtils.map drops.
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
         * Wraps each contact in a new Item with inviting set to false, so every row starts in the
         * uninvited style.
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
     * View holder stored in the row view's tag. forView looks up the three child views only the
     * first time it sees an inflated row and reuses them when the ListView recycles that row.
     */
    private static class RowTag {
        ImageView ivProfile;
        TextView tvName;
        Button btInvite;

        /**
         * Rebound on every getView, so it always points at the Item the row currently shows.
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
         * Copies the list, so later changes to the caller's list do not change the rows.
         * notifyDataSetChanged then redraws the list and fires the observer registered in
         * loadActions.
         */
        public void setItems(List<Item> items) {
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public List<Item> getItems() {
            // Callers cannot add or remove rows through this view, but the Item objects in it stay
            // mutable. Callers change an item's inviting flag and then call notifyDataSetChanged.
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
            // Uses the position as the id, so ids are not stable across setItems.
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Inflates a new row only when the ListView has no recycled view to offer.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_invite_contacts, parent, false);
            }

            final RowTag r = RowTag.forView(convertView);
            // The listener is set again on every bind. It captures r, whose item is rebound a few
            // lines below, so a tap always acts on the Item currently shown in that row.
            r.btInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInviteClick(r);
                }
            });

            Item item = getItem(pos);
            r.item = item;
            DeviceContact c = item.contact;

            // A recycled row would otherwise keep the previous contact's picture, so the
            // placeholder is set explicitly when there is no image URI.
            if (c.imageUri != null)
                r.ivProfile.setImageURI(c.imageUri);
            else
                r.ivProfile.setImageResource(R.drawable.user_placeholder);
            r.tvName.setText(c.name);

            // Both branches set the text, the background and the text colour, because a recycled
            // row still carries the style of the row it last showed.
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
     * Builds the fragment with the contacts stored as a parcelable list in its arguments, which
     * onCreate reads back. The argument list is copied into a new ArrayList, so it must be
     * non-null.
     */
    public static InviteAddMobileContact withArgs(List<DeviceContact> nonUsers) {
        InviteAddMobileContact f = new InviteAddMobileContact();
        Bundle args = new Bundle();
        args.putParcelableArrayList(NON_USERS_KEY, new ArrayList<>(nonUsers));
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_invite_add_mobile_contact, container, false);
        loadComponents(v, inflater);
        loadActions();
        // Runs after the adapter exists and the observer is registered, so this first setItems
        // already triggers update.
        adapter.setItems(nonUsers);
        return v;
    }

    private void loadComponents(View v, LayoutInflater inflater) {
        tvDetail = (TextView)v.findViewById(R.id.tvDetail);

        adapter = new Adapter();
        lvItems = (ListView)v.findViewById(R.id.lvContacts);
        lvItems.setAdapter(adapter);
        tvDetail.setText(getResources().getText(R.string.fragment_invite_contacts_detail));
    }

    private void loadActions() {
        // Fires on setItems and on every notifyDataSetChanged, including the optimistic mark in
        // onInviteClick and its rollback.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                update();
            }
        });
    }

    /**
     * Counts the rows whose inviting flag is set. For example, with 5 rows of which 2 are marked,
     * itemCount is 2.
     */
    private void update() {
        int itemCount = 0;

        for (Item v : adapter.getItems()) {
            itemCount += v.inviting ? 1 : 0;
        }

        CurrencyUtils.getThousandNoDecimalStringFormatted(itemCount);
    }

    private void inviteAll() {
        final Context context = getContext();

        List<DeviceContact> toInvite = CollectionUtils.map(adapter.getItems(), Item.getContactIfInviting);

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
    }

    /**
     * Marks the row invited at once and sends a single invite; on error the mark is undone so the
     * button matches the server. An invited row stays invited: its invite is already sent.
     */
    private void onInviteClick(final RowTag row) {
        // Recorded before any check, so every tap is tracked, including taps on already invited
        // rows and taps made offline.
        AnalyticsUtil.trackClick(this, "Invite");
        final Context context = getContext();
        // A row that is already marked never sends a second invite from here.
        if (row.item.inviting) {
            return;
        }
        // When offline, only an error message is shown, and the row keeps its uninvited style.
        if (!NetworkUtils.isOnline(context)) {
            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
        } else {
            final Item rowContact = row.item;
            // inviting is known to be false at this point, so this sets it to true. The redraw
            // shows the invited style before the request finishes.
            rowContact.inviting = !rowContact.inviting;
            adapter.notifyDataSetChanged();

            // Sends an invite for just this one contact.
            api.inviteMobileContacts(context, Arrays.asList(rowContact.contact), new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    // rowContact is the Item itself, not the row view, so the rollback reaches the
                    // correct contact even if its row has been recycled meanwhile. The flag
                    // returns to false, the row is redrawn and the first server message is shown.
                    rowContact.inviting = !rowContact.inviting;
                    adapter.notifyDataSetChanged();
                    api.createSimpleErrorMessage(context, errs.get(0));
                }

                @Override
                public void onSuccess(String api, JSONObject j) {
                    onSuccess(j);
                }
            });
        }
    }

    @Override
    public String gaScreenName() {
        return "Invite Add Friends Mobile Contact";
    }
}

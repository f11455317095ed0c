/*
 * Runs the contacts step of the post-login social flow: the Continue button checks the contacts
 * permission, reads the device contacts, sends them to the server, then fetches Facebook friends
 * and pushes the first follow or invite screen that has data. Control passes from loadContacts to
 * the sendMobileContacts callback, then to loadFacebookContacts, the facebookFriends callback and
 * goToNext. Each network step is guarded by an online check that shows an error and ends the
 * chain. The shared Progress dialog is shown in loadContacts and dismissed on an error path or
 * after goToNext. Skip hands control back to the hosting activity without any of this.
 */
package cyrotec.behoppy.ui;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RuntimePermissionHelper;

public class AskContactFragment extends SocialAfterLoginActivity.SocialAfterLoginFragment {
    private Button btContinue, btSkip;
    /**
     * Created in loadComponents, so it stays null until onCreateView has run; the click handler
     * and onRequestPermissionsResult both rely on that order.
     */
    private RuntimePermissionHelper permHelper;

    private Api api;
    private Progress progress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = Api.getInstance();
        // Built with the fragment's context and shared by both network callbacks, so one dialog
        // spans the whole chain.
        progress = new Progress(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_ask_contacts, container, false);

        loadComponents(convertView, inflater);
        loadActions();

        return convertView;
    }

    private void loadComponents(View convertView, final LayoutInflater inflater) {
        btContinue = (Button)convertView.findViewById(R.id.btContinue);
        btSkip = (Button)convertView.findViewById(R.id.btSkip);

        // The helper is tied to this fragment and to READ_CONTACTS; its answers decide whether the
        // click or the permission callback starts loadContacts.
        permHelper = new RuntimePermissionHelper(
            this,
            Manifest.permission.READ_CONTACTS,
            R.string.contact_permission_help,
            R.string.contact_permission_help,
            R.string.settings_button,
            convertView);
    }

    private void loadActions() {
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When checkPermission returns false nothing loads here; loading can then start
                // from onRequestPermissionsResult.
                if (permHelper.checkPermission())
                    loadContacts();
            }
        });

        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSocialAfterLoginActivity().skip();
            }
        });
    }

    /**
     * Reads the device contacts and asks the server which of them are already members. With no
     * contacts the server call is skipped and the Facebook step runs with both lists null, so
     * goToNext can only pick Facebook friends or suggestions.
     */
    private void loadContacts() {
        final Context context = getContext();
        if (!NetworkUtils.isOnline(context)) {
            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
        }
        else {
            progress.show();
            final List<DeviceContact> contacts = DeviceContact.load(context.getContentResolver(), getResources());

            if (contacts.size() < 1) {
                // continua para next
                loadFacebookContacts(null, null);
            }
            else {
                api.sendMobileContacts(context, contacts, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject resBody) {
                        // items are the members the server matched; itemContactIds holds their
                        // internalIdentifier values, compared below against device contact ids as
                        // strings.
                        List<HoUser> items; Set<String> itemContactIds;

                        try {
                            JSONArray data = resBody.getJSONArray("data");
                            items = HoUser.GetListJson(data);
                            itemContactIds = new HashSet<>(data.length());
                            for (int i = 0, l = data.length(); i < l; i++) {
                                JSONObject j = data.optJSONObject(i);
                                String s = (j != null ? j.optString("internalIdentifier") : null);
                                if (s != null)
                                    itemContactIds.add(s);
                            }
                        }
                        catch (JSONException je) {
                            // parsing error, maybe logging to Analytics is interesting
                            Log.e(FollowContactsFragment.class.getSimpleName(), "parsing json", je);
                            // A malformed body counts as no matches, so every device contact goes
                            // on as a non-user instead of ending the flow.
                            items = new ArrayList<>();
                            itemContactIds = Collections.emptySet();
                        }

                        // contacts already in the network are removed, the rest are passed on as non-users
                        if (items.size() < 1) {
                            // continue to next
                            loadFacebookContacts(null, contacts);
                        }
                        else {
                            // Removes in place through the iterator so the same list is passed on;
                            // e.g. contacts with ids 3, 5 and 8 and identifiers {"5"} leave 3 and
                            // 8 as non-users.
                            for (Iterator<DeviceContact> it = contacts.iterator(); it.hasNext();) {
                                String cId = String.valueOf(it.next().id);
                                if (itemContactIds.contains(cId))
                                    it.remove();
                            }

                            // continue to next
                            loadFacebookContacts(items, contacts);
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errs) {
                        // The dialog closes here only on error; on success it stays up while the
                        // Facebook request runs.
                        if (progress.isShowing())
                            progress.dismiss();

                        api.createSimpleErrorMessage(getContext(), errs.get(0));
                    }

                    @Override
                    public void onSuccess(String api, JSONObject resBody) {
                        // Both success overloads end in the same handling.
                        onSuccess(resBody);
                    }
                });
            }
        }
    }

    /**
     * Fetches the Facebook friends returned by the server and forwards them, with the two contact
     * lists, to goToNext; users and nonUsers may be null when the contact step found nothing.
     */
    private void loadFacebookContacts(final List<HoUser> users, final List<DeviceContact> nonUsers) {
        final Context context = getContext();
        if (!NetworkUtils.isOnline(context)) {
            if (progress.isShowing())
                progress.dismiss();

            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
        }
        else {
            api.facebookFriends(context, new ApiResponseHandler(){
                @Override
                public void onSuccess(JSONObject resBody) {
                    try {
                        JSONArray data = resBody.getJSONArray("data");
                        final List<HoUser> items = HoUser.GetListJson(data);

                        goToNext(users, nonUsers, items);
                    } catch (JSONException je) {
                        Log.e(FollowContactsFragment.class.getSimpleName(), "parsing json", je);
                        // A parse failure still moves on, just without a Facebook list.
                        goToNext(users, nonUsers, null);
                    }

                    // Dismissed only after goToNext has pushed the next screen, closing the
                    // progress that loadContacts opened.
                    if (progress.isShowing())
                        progress.dismiss();
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    if (progress.isShowing())
                        progress.dismiss();

                    api.createSimpleErrorMessage(getContext(), errs.get(0));
                }

                @Override
                public void onSuccess(String api, JSONObject j) {
                    onSuccess(j);
                }
            });
        }
    }

    /**
     * Picks one next screen by priority: matched members, then non-members to invite, then
     * Facebook friends, then suggestions, treating null and empty alike. Later lists ride along so
     * the chosen screen can continue the flow; e.g. no users, two nonUsers and four fbUsers push
     * InviteContactsFragment with those two lists.
     */
    private void goToNext(List<HoUser> users, List<DeviceContact> nonUsers, List<HoUser> fbUsers) {
        // push the first screen that has something to show
        if (users != null && users.size() > 0) {
            getSocialAfterLoginActivity().pushFragment(FollowContactsFragment.withArgs(users, nonUsers, fbUsers));
        }
        else if (nonUsers != null && nonUsers.size() > 0) {
            getSocialAfterLoginActivity().pushFragment(InviteContactsFragment.withArgs(nonUsers, fbUsers));
        }
        else if (fbUsers != null && fbUsers.size() > 0) {
            getSocialAfterLoginActivity().pushFragment(FollowFacebookContactsFragment.withArgs(fbUsers));
        }
        else {
            getSocialAfterLoginActivity().pushFragment(new FollowSuggestionContactsFragment());
        }
    }


    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        // A true answer from the helper starts the same load as the Continue button; any other
        // result goes to the superclass.
        if (permHelper.onRequestPermissionsResult(reqCode, perms, results))
            loadContacts();
        else
            super.onRequestPermissionsResult(reqCode, perms, results);
    }
    @Override
    public String gaScreenName() { return "Ask Contacts"; }
}

/*
 * Robolectric tests of the social screens. Each test logs in through loginAndOpen, finds list rows
 * by their visible text, clicks and waits on asynchronous results, then checks button labels,
 * header texts, recorded messages or started intents. Network outcomes are steered by stopping the
 * shared server, pointing the stored base URL elsewhere, or switching online off. The static
 * helpers at the end poll through AppTest.waitFor and scroll a ListView until the wanted row is
 * laid out, so they see only rows that are current children of the list.
 */
package cyrotec.behoppy;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cyrotec.behoppy.ui.AddFacebookFragment;
import cyrotec.behoppy.ui.AddFriendFragment;
import cyrotec.behoppy.ui.AddMobileContactFragment;
import cyrotec.behoppy.ui.BeerFragment;
import cyrotec.behoppy.ui.InviteAddMobileContact;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.MyFunctions;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18-J21: find and follow people, follow phone contacts and Facebook friends, invite friends. */
public class SocialTest extends AppTest {

    /**
     * Must match the app's texts exactly, since messages() results are compared with equals.
     */
    static final String OFFLINE = "Por favor, conecte-se na internet!";
    static final String FAILED = "Problemas ao se comunicar com o serviço, tente novamente mais tarde!";

    /** The phone's contacts: Bruno by phone, Carla by e-mail, Zé on no account. */
    public static class Contacts extends ContentProvider {
        /**
         * Every query gets the same six rows, whatever the URI, selection or order, so any
         * contacts lookup the app makes sees this data.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "data_id", "mimetype", "data1", "data2", "data3"});
            // Flat triples of contact id, mimetype suffix and value; "name", "phone_v2" and
            // "email_v2" form the ContactsContract structured name, phone and e-mail item types.
            String[] rows = {"1", "name", "Bruno", "1", "phone_v2", "(21) 99876-1234", "2", "name", "Carla",
                    "2", "email_v2", "carla.mendes@exemplo.com.br", "3", "name", "Zé Ninguém", "3", "phone_v2", "(11) 3333-0000"};
            // Steps three at a time: i=0 gives contact 1, data_id 0,
            // "vnd.android.cursor.item/name", "Bruno"; i=3 gives Bruno's phone with data_id 3, and
            // so on for six rows, with data2 fixed at 1 and data3 null.
            for (int i = 0; i < rows.length; i += 3) c.addRow(new Object[]{rows[i], i, "vnd.android.cursor.item/" + rows[i + 1], rows[i + 2], 1, null});
            return c;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below change nothing and
         * report nothing done.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void searchAndFollowAPersonThenOpenTheProfile() {
        MainActivity main = loginAndOpen(1);
        ListView suggest = view(main, R.id.lvSuggest);
        // Only waits until Bruno's suggestion row has been scrolled into view.
        row(this, suggest, "Bruno Lima");
        row(this, suggest, "Elisa Rocha").findViewById(R.id.btLastBeer).performClick();
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        // The beer screen loads its text asynchronously, so being on top is not enough.
        waitFor(() -> texts(beer.getView()).contains("Aroma cítrico e amargor firme."));
        main.onBackPressed();
        // Back must return to the search screen before the search field is used.
        waitForTop(main, AddFriendFragment.class);

        ((EditText) view(main, R.id.etSearch)).setText("bru");
        ListView results = view(main, R.id.lvSearch);
        assertEquals("Seguir", button(this, results, "Bruno Lima", R.id.btFollow));
        // A non-empty search hides the suggestion refresh; btClear brings it back in the next
        // test.
        assertEquals(View.GONE, view(main, R.id.lSuggestRefresh).getVisibility());
        row(this, results, "Bruno Lima").findViewById(R.id.btFollow).performClick();
        // The label changes only after the follow round trip, hence the wait.
        waitFor(() -> "Seguindo".equals(button(this, results, "Bruno Lima", R.id.btFollow)));

        tap(this, results, "Bruno Lima");
        // The follower count confirms that the follow reached the server, not just the button
        // label.
        waitFor(() -> top(main) instanceof ProfileFragment && "1 seguidor".equals(text(view(main, R.id.btFollowers))));
        assertEquals("Seguindo", text(view(main, R.id.btFollow)));
    }

    @Test
    public void searchFollowIsUndoneOnErrorAndRefusedOffline() {
        MainActivity main = loginAndOpen(1);
        ((EditText) view(main, R.id.etSearch)).setText("elisa");
        ListView results = view(main, R.id.lvSearch);
        View follow = row(this, results, "Elisa Rocha").findViewById(R.id.btFollow);
        // With the server down the follow request fails, which must put the label back.
        server.stop();
        follow.performClick();
        waitFor(() -> messages().contains(FAILED));
        // Lets the undo run after the failure message appears, before the label is read.
        settle();
        assertEquals("Seguir", button(this, results, "Elisa Rocha", R.id.btFollow));

        // Offline, the follow is refused with OFFLINE instead of FAILED.
        online(false);
        row(this, results, "Elisa Rocha").findViewById(R.id.btFollow).performClick();
        settle();
        assertEquals(OFFLINE, lastMessage());
        assertEquals("Seguir", button(this, results, "Elisa Rocha", R.id.btFollow));

        click(main, R.id.btClear);
        assertEquals(View.VISIBLE, view(main, R.id.lSuggestRefresh).getVisibility());
    }

    @Test
    public void phoneContactsOnBehoppyAreFollowedAndTheOthersInvited() throws Exception {
        // Registered under ContactsContract.AUTHORITY so the app's contact queries reach the
        // Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granted before opening, so the tap goes straight to the list instead of asking, as the
        // next test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = loginAndOpen(1);
        tap(this, view(main, R.id.lvSuggest), "Amigos dos seus contatos");
        waitForTop(main, AddMobileContactFragment.class);
        ListView list = view(main, R.id.lvItems);
        assertEquals("Seguindo", button(this, list, "Carla Mendes", R.id.btFollow));
        // Bruno and Carla have accounts; Zé matches none and so is counted out here and listed for
        // inviting.
        assertEquals("2 contatos seus estão no beHoppy", text(view(main, R.id.tvDetail)));
        row(this, list, "Bruno Lima").findViewById(R.id.btFollow).performClick();
        waitFor(() -> "Seguindo".equals(button(this, list, "Bruno Lima", R.id.btFollow)));

        // J21: the contacts that are on no account are invited one by one
        view(main, R.id.btInviteMore).performClick();
        waitForTop(main, InviteAddMobileContact.class);
        ListView invite = view(main, R.id.lvContacts);
        assertEquals(1, invite.getCount());
        // a failed invite is undone
        BackendServer gone = BackendServer.start();
        gone.stop();
        MyFunctions.writeUniversalString(context, "base_url:prod", gone.baseUrl());
        row(this, invite, "Zé Ninguém").findViewById(R.id.btInvite).performClick();
        waitFor(() -> messages().contains(FAILED));
        settle();
        assertEquals("Convidar", button(this, invite, "Zé Ninguém", R.id.btInvite));
        // Restoring the real base URL lets the same row's retry succeed.
        MyFunctions.writeUniversalString(context, "base_url:prod", server.baseUrl());
        row(this, invite, "Zé Ninguém").findViewById(R.id.btInvite).performClick();
        settle();
        assertEquals("Convidado", button(this, invite, "Zé Ninguém", R.id.btInvite));

        // an invited row stays invited and sends nothing more
        server.stop();
        Api.getInstance().messages.clear();
        row(this, invite, "Zé Ninguém").findViewById(R.id.btInvite).performClick();
        assertEquals("Convidado", button(this, invite, "Zé Ninguém", R.id.btInvite));
        settle();
        assertFalse(messages().contains(FAILED));
    }

    @Test
    public void contactsHeaderAsksForThePermissionFirst() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = loginAndOpen(1);
        tap(this, view(main, R.id.lvSuggest), "Encontrar amigos nos seus contatos");
        // Without the permission, tapping the header only requests it and leaves AddFriendFragment
        // on top.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        assertTrue(top(main) instanceof AddFriendFragment);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric records the request but never answers it, so the result is delivered by hand
        // after granting.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForTop(main, AddMobileContactFragment.class);
        row(this, view(main, R.id.lvItems), "Bruno Lima");
    }

    @Test
    public void facebookFriendsAreListedAndFollowed() {
        MainActivity main = loginAndOpen(1);
        tap(this, view(main, R.id.lvSuggest), "Facebook");
        waitForTop(main, AddFacebookFragment.class);
        ListView list = view(main, R.id.lvItems);
        assertEquals("Seguindo", button(this, list, "Carla Mendes", R.id.btFollow));
        assertEquals("2 amigos do Facebook estão no beHoppy", text(view(main, R.id.tvDetail)));
        row(this, list, "Bruno Lima").findViewById(R.id.btFollow).performClick();
        waitFor(() -> "Seguindo".equals(button(this, list, "Bruno Lima", R.id.btFollow)));
    }

    @Test
    public void inviteDialogSendsBySmsOrEmail() {
        MainActivity main = loginAndOpen(1);
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        // One ResolveInfo for "sms:" views makes the SMS choice resolvable; no mail handler is
        // registered, so e-mail falls back to the chooser.
        sms.activityInfo.packageName = sms.activityInfo.name = "sms";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), sms);

        Intent sent = invite(main, 0);
        assertEquals("sms:", sent.getDataString());
        assertTrue(sent.getStringExtra("sms_body").startsWith("Vem pro beHoppy!"));

        // no mail app: the share chooser takes the message
        sent = invite(main, 1);
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent share = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Convite para o beHoppy", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private Intent invite(MainActivity main, int item) {
        click(main, R.id.btInviteMore);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks both labels and the item count in one assertion.
        assertEquals("SMS E-mail 2", items.getAdapter().getItem(0) + " " + items.getAdapter().getItem(1) + " " + items.getCount());
        items.performItemClick(null, item, 0);
        // Runs the work posted by the item click so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    // ---- helpers (ProfileTest uses them too)

    static List<String> messages() {
        // Gathers the "message" extra of each Intent held in Api.getInstance().messages, in order.
        List<String> out = new ArrayList<>();
        for (Intent i : Api.getInstance().messages) out.add(i.getStringExtra("message"));
        return out;
    }

    /** The on-screen row of the list that shows the text; scrolls and waits for it. */
    static View row(AppTest t, final ListView list, final String text) {
        // Each failed poll moves the selection to one past the last visible row, wrapping to the
        // top: with 10 items and row 9 last visible, (9+1)%10 selects row 0.
        t.waitFor(() -> {
            boolean found = find(list, text) != null;
            if (!found && list.getCount() > 0) list.setSelection((list.getLastVisiblePosition() + 1) % list.getCount());
            return found;
        });
        return find(list, text);
    }

    static View find(ListView list, String text) {
        // Only laid-out children are searched, not adapter items that are off screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static void tap(AppTest t, ListView list, String text) {
        View v = row(t, list, text);
        // Position and id come from the row view, so the click reports the same item the list
        // shows.
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view in the row of the list that shows the text. */
    static String button(AppTest t, ListView list, String text, int id) {
        return text(row(t, list, text).findViewById(id));
    }

    static String text(View v) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) v).getText().toString();
    }
}

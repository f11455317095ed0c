/*
 * Robolectric tests of the account flows: Facebook login, failed login, skipping login and the
 * login gate for tabs and actions, first-login onboarding, and logout. Each test builds activities
 * with Robolectric, drives them through AppTest helpers such as login, click, openNext and
 * waitFor, and checks the result in the Api singleton's user, the stored user from
 * HoUser.GetMyUser and the stored api_key. Contacts is a content provider returning fixed rows,
 * registered under the contacts authority only by the onboarding test that reads them.
 * Asynchronous work is waited for by polling on visible texts or on the current fragment.
 */
package cyrotec.behoppy;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.batch.android.Batch;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.AskContactFragment;
import cyrotec.behoppy.ui.FollowContactsFragment;
import cyrotec.behoppy.ui.FollowFacebookContactsFragment;
import cyrotec.behoppy.ui.FollowSuggestionContactsFragment;
import cyrotec.behoppy.ui.InviteContactsFragment;
import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.PopularFragment;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.ui.ReportErrorFragment;
import cyrotec.behoppy.ui.SearchFragment;
import cyrotec.behoppy.ui.SocialAfterLoginActivity;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.MyFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J4: log in, skip and the login gate, onboarding, log out. */
public class AccountTest extends AppTest {

    /** The phone's contacts: Ana by e-mail, Zé is on no account. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Every argument is ignored and the same four rows come back; rows are grouped by
         * contact_id, and the mimetype says whether data1 is a name, an e-mail or a phone number.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            String name = "vnd.android.cursor.item/name";
            MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "data_id", "data1", "data2", "data3", "mimetype"});
            c.addRow(new Object[]{1, 1, "Ana", null, null, name});
            c.addRow(new Object[]{1, 2, "ana.souza@exemplo.com.br", 1, null, "vnd.android.cursor.item/email_v2"});
            c.addRow(new Object[]{2, 3, "Zé Ninguém", null, null, name});
            c.addRow(new Object[]{2, 4, "(11) 3333-0000", 1, null, "vnd.android.cursor.item/phone_v2"});
            return c;
        }

        /**
         * The write methods are inert; the tests only read from this provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void facebookLoginOfAReturningUserOpensTheMainScreen() {
        LoginActivity login = login("token-ana");
        // The logged-in user must land both in the Api singleton and in the stored user, together
        // with a non-empty api_key.
        assertEquals("Ana Souza", Api.getInstance().user.name);
        assertEquals("Ana Souza", HoUser.GetMyUser(context).name);
        assertFalse(MyFunctions.getUniversalString(context, "api_key").isEmpty());
        MainActivity main = openNext(login);
        assertTrue(main.carouselFragment.getVisibleFragment() instanceof PopularFragment);
        // Waits until the popular feed has loaded text into the main screen.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Serra Azul"));
    }

    @Test
    public void loginOfflineOrRefusedShowsTheMessageAndStaysOnTheLoginScreen() {
        // Built while still online; only the button press below happens offline.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        online(false);
        AccessToken.setCurrentAccessToken(new AccessToken("token-ana"));
        click(login, R.id.btnEntrarFacebook);
        String shown = texts(login.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Hm, alguma coisa deu errado...") && shown.contains("Por favor, conecte-se na internet!"));
        assertNull(Api.getInstance().user);
        // Closes the error message before the second attempt.
        click(login, R.id.btClose);

        // The stand-in refuses a blank Facebook token with {"result": [message]}
        online(true);
        AccessToken.setCurrentAccessToken(new AccessToken(" "));
        click(login, R.id.btnEntrarFacebook);
        waitFor(() -> texts(login.getWindow().getDecorView()).contains("Não foi possível entrar com o Facebook."));
        assertNull(Api.getInstance().user);
        // A refused login leaves no user and keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void skipEntersWithoutAccountAndGatedTabsOrActionsAskForLogin() {
        // Asks for tab 4, which the assertion below expects to fall back to tab 0 without an
        // account.
        Intent start = new Intent(context, LoginActivity.class).putExtra("tab", 4);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        click(login, R.id.btnPular);
        assertNull(Api.getInstance().user);
        MainActivity main = openNext(login);
        assertTrue("tab 4 falls back to 0", main.carouselFragment.getVisibleFragment() instanceof PopularFragment);

        // Gated tab: LoginActivity for that tab, the main screen closes
        tab(main, 4);
        // Opening a gated tab starts a login for that tab and finishes the main screen.
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(4, gate.getIntExtra("tab", 0));
        assertTrue(main.isFinishing());

        login = Robolectric.buildActivity(LoginActivity.class, gate).setup().get();
        click(login, R.id.btnPular);
        main = openNext(login);
        tab(main, 3);
        waitForTop(main, SearchFragment.class);
        // On the search tab, btAdd leads to the error-report screen checked next.
        view(main, R.id.btAdd).performClick();
        waitForTop(main, ReportErrorFragment.class);
        ((EditText) view(main, R.id.etComment)).setText("Cerveja Nova Weiss");
        view(main, R.id.btSend).performClick();

        // Gated action: LoginActivity with tab -1, which only finishes after the login
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(-1, ask.getIntExtra("tab", 0));
        assertFalse(main.isFinishing());
        // The token is set before the login screen is built so its Facebook button logs in at
        // once.
        AccessToken.setCurrentAccessToken(new AccessToken("token-ana"));
        LoginActivity asked = Robolectric.buildActivity(LoginActivity.class, ask).setup().get();
        click(asked, R.id.btnEntrarFacebook);
        waitFor(asked::isFinishing);
        // After logging in, this login screen only finishes and starts nothing, returning to the
        // still-open main screen.
        assertNull(shadowOf(asked).getNextStartedActivity());
        // The same send, now with an account, shows the moderation message.
        view(main, R.id.btSend).performClick();
        waitFor(() -> "Suas sugestões serão avaliadas pelo nosso moderador e incluídas no beHoppy assim que possível!".equals(headMessage()));
    }

    @Test
    public void firstLoginOnboardingFollowsContactsInvitesTheOthersAndFollowsFacebookFriends() {
        // The provider and the permission are both in place before onboarding starts, so the
        // contact step can read the fixed rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SocialAfterLoginActivity social = onboarding("token-bruno");
        click(social, R.id.btContinue);

        waitFor(() -> step(social) instanceof FollowContactsFragment);
        // The contact listed by e-mail is shown under the account's full name.
        assertTrue(texts(step(social).getView()).contains("Ana Souza"));
        click(social, R.id.btFollowAll);
        click(social, R.id.btFollowAll);
        waitFor(() -> step(social) instanceof InviteContactsFragment);
        // The contact with only a phone row lands in the invite step.
        assertTrue(texts(step(social).getView()).contains("Zé Ninguém"));
        click(social, R.id.btInviteAll);
        click(social, R.id.btInviteAll);
        waitFor(() -> step(social) instanceof FollowFacebookContactsFragment);
        String friends = texts(step(social).getView());
        assertTrue(friends, friends.contains("Ana Souza") && friends.contains("Diego Alves"));
        click(social, R.id.btFollowAll);
        click(social, R.id.btFollowAll);

        // Suggestions leave out the people Bruno now follows
        waitFor(() -> step(social) instanceof FollowSuggestionContactsFragment
                && texts(step(social).getView()).contains("Elisa Rocha"));
        String suggested = texts(step(social).getView());
        assertFalse(suggested, suggested.contains("Ana Souza") || suggested.contains("Diego Alves"));
        click(social, R.id.btSkip);
        assertTrue(social.isFinishing());
        openNext(social);
    }

    @Test
    public void onboardingWithoutContactsPermissionExplainsAndSkipOpensTheMainScreen() {
        SocialAfterLoginActivity social = onboarding("token-bruno");
        click(social, R.id.btContinue);
        // Without the permission, Continue asks for READ_CONTACTS; the denial is then delivered by
        // calling the result callback directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(social).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        social.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        String shown = texts(social.getWindow().getDecorView());
        assertTrue(shown, shown.contains("o beHoppy precisa de acesso aos seus") && shown.contains("Configurações"));
        // The denial keeps the flow on the ask-contact step.
        assertTrue(step(social) instanceof AskContactFragment);

        click(social, R.id.btSkip);
        assertTrue(social.isFinishing());
        openNext(social);
    }

    @Test
    public void logoutFromProfileSettingsForgetsTheUserAndReturnsToLogin() throws Exception {
        MainActivity main = loginAndOpen(4);
        waitForTop(main, ProfileFragment.class);
        View button = view(main, R.id.btSettings);
        // An ACTION_UP at -50 falls outside the button's bounds, so no dialog may appear; the
        // second press at (1, 1) stays inside and opens it.
        touch(button, MotionEvent.ACTION_DOWN, 1);
        touch(button, MotionEvent.ACTION_UP, -50); // released outside: no click
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        touch(button, MotionEvent.ACTION_DOWN, 1);
        touch(button, MotionEvent.ACTION_UP, 1);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = settings.getListView();
        // Lets the dialog lay out its list, so getChildAt(2) is a real row.
        settle();
        assertEquals("Sair", options.getAdapter().getItem(2).toString());
        options.performItemClick(options.getChildAt(2), 2, 2);

        assertNull(Api.getInstance().user);
        assertNull(HoUser.GetMyUser(context));
        // Logout empties the api_key rather than leaving the old value.
        assertEquals("", MyFunctions.getUniversalString(context, "api_key"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Batch.User keeps its attributes in a private static map, read here by reflection to
        // check that the islogged flag was set to false.
        Field attributes = Batch.User.class.getDeclaredField("attributes");
        attributes.setAccessible(true);
        assertEquals(false, ((Map<?, ?>) attributes.get(null)).get("islogged"));
    }

    private static void touch(View view, int action, float at) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; the same value
        // is used for x and y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0));
    }

    private SocialAfterLoginActivity onboarding(String token) {
        // A first login on this token starts the onboarding activity instead of the main screen.
        Intent next = shadowOf(login(token)).getNextStartedActivity();
        assertEquals(SocialAfterLoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SocialAfterLoginActivity.class, next).setup().get();
    }

    private static Fragment step(SocialAfterLoginActivity social) {
        // Onboarding steps are hosted directly in the activity's content view.
        return social.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}

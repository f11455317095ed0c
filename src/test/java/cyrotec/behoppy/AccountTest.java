package cyrotec.behoppy;

import android.content.Intent;

import org.junit.Test;

import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.SocialAfterLoginActivity;
import cyrotec.behoppy.utils.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J4: log in, skip, onboarding, log out. */
public class AccountTest extends AppTest {

    @Test
    public void facebookLoginOfAReturningUserOpensTheMainScreen() {
        LoginActivity login = login("token-ana");
        assertEquals("Ana Souza", Api.getInstance().user.name);
        MainActivity main = openNext(login);
        assertTrue(texts(main.getWindow().getDecorView()).length() > 0);
    }

    @Test
    public void skipOpensTheMainScreenWithoutAccount() {
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btnPular);
        assertNull(Api.getInstance().user);
        MainActivity main = openNext(login);
        assertTrue(main.carouselFragment.getVisibleFragment() instanceof cyrotec.behoppy.ui.PopularFragment);
    }

    @Test
    public void firstLoginOpensOnboarding() {
        LoginActivity login = login("token-bruno");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SocialAfterLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}

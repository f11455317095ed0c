/*
 * Exercises, under Robolectric, how the app routes push messages, deep links, queued in-app
 * messages, the hidden environment switch and API error replies. Pushes enter as a broadcast and
 * reach PushService through the push helper. In the background they become system notifications
 * whose content intent reopens MainActivity with a deep_link extra. With a main screen open they
 * land in Api.getInstance().messages and show as TSnackbar bars, which bars finds. Tests tap the
 * notification or bar, then wait for the fragment the link names, using the inherited login,
 * settle and waitFor helpers.
 */
package cyrotec.behoppy;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cyrotec.behoppy.ui.BeerFragment;
import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.ui.PushService;
import cyrotec.behoppy.ui.ScannerAfterFragment;
import cyrotec.behoppy.ui.ScannerWaitFragment;
import cyrotec.behoppy.ui.SearchFragment;
import cyrotec.behoppy.ui.SocialAfterLoginActivity;
import cyrotec.behoppy.ui.dialogs.BadgeDialog;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34-J37: push notifications, behoppy:// deep links, in-app messages, the environment switch. */
public class MessagesTest extends AppTest {

    /**
     * Beer JSON passed as the beer extra of a push or link; its name is what the opened beer and
     * scan screens are checked for.
     */
    static final String STOUT = "{\"id\":3,\"name\":\"Serra Azul Stout\",\"brand_id\":1,\"brand\":\"Serra Azul\"}";


    @Test
    public void pushInBackgroundIsANotificationWhoseTapOpensItsDeepLink() {
        ActivityController<MainActivity> running = openAna();
        // Pausing and stopping the main screen puts the app in the background, so the pushes that
        // follow become notifications rather than in-app bars.
        running.pause().stop();
        push("title", "Novidades", "msg", "Procure as IPAs", "deep_link", "behoppy://search/ipa");
        push("title", "Seu perfil", "msg", "Veja seu perfil", "deep_link", "behoppy://profile");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        // The order of the two notifications is not relied on: the one titled Novidades is picked
        // by title, and the other is whichever remains.
        Notification ipa = "Novidades".equals(shown.get(0).extras.getString(Notification.EXTRA_TITLE)) ? shown.get(0) : shown.get(1);
        Notification other = ipa == shown.get(0) ? shown.get(1) : shown.get(0);
        assertEquals("Procure as IPAs", ipa.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("behoppy://profile", shadowOf(other.contentIntent).getSavedIntent().getStringExtra("deep_link"));
        // Background pushes do not also queue an in-app message.
        assertTrue(Api.getInstance().messages.isEmpty());

        // The saved intent is what a tap would fire; building MainActivity from it plays the tap.
        Intent tap = shadowOf(ipa.contentIntent).getSavedIntent();
        assertEquals("behoppy://search/ipa", tap.getStringExtra("deep_link"));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        settle();
        // Opening the main screen from a notification clears every shown notification, including
        // the unrelated profile one.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        waitForTop(main, SearchFragment.class);
        // The search link's last path segment, ipa, is typed into the search field, and the
        // results include a matching beer.
        assertEquals("ipa", ((EditText) view(main, R.id.etBusca)).getText().toString());
        waitFor(() -> texts(top(main).getView()).contains("Cascade Ridge Double IPA"));
    }

    @Test
    public void pushInForegroundIsAnInAppMessageWhoseTapOpensItsDeepLink() {
        // A main screen closed earlier (e.g. by a log out) must not take the message
        openAna().pause().stop().destroy();
        MainActivity main = openAna().get();
        // The push carries the beer JSON alongside its link, and the beer screen later shows that
        // beer's name.
        push("title", "Nova cerveja", "msg", "Conheça a Serra Azul Stout", "deep_link", "behoppy://beer", "beer", STOUT);
        settle();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // In the foreground no system notification is posted, and exactly one bar appears on the
        // main screen opened last.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("shown on the open main screen", 1, bars(main).size());
        assertTrue(texts(bars(main).get(0)).contains("Conheça a Serra Azul Stout"));

        ((ViewGroup) bars(main).get(0)).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> texts(beer.getView()).contains("Serra Azul Stout"));
        // Following the link dismisses the bar and removes the message from the queue.
        assertTrue(bars(main).isEmpty());
        assertTrue(Api.getInstance().messages.isEmpty());
    }

    @Test
    public void deepLinksOpenTheProfileAndTheScanResults() {
        login("token-ana");
        // The profile link selects the profile page of the carousel rather than pushing a screen,
        // hence the check on getVisibleFragment.
        MainActivity main = openLink("behoppy://profile");
        waitFor(() -> main.carouselFragment.getVisibleFragment() instanceof ProfileFragment
                && texts(top(main).getView()).contains("Ana Souza"));

        String post = "{\"moment_id\":7,\"scan_status\":1}";
        // With a beer extra, a scan_success link opens the match screen for that beer.
        MainActivity scanned = openLink("behoppy://scan_success", "beer", STOUT, "post", post);
        ScannerAfterFragment match = waitForTop(scanned, ScannerAfterFragment.class);
        assertTrue(texts(match.getView()).contains("Serra Azul Stout"));

        // The same post without a beer extra gives the waiting screen and its not-a-beer text.
        MainActivity refused = openLink("behoppy://scan_success", "post", post);
        ScannerWaitFragment wait = waitForTop(refused, ScannerWaitFragment.class);
        assertTrue(texts(wait.getView()).contains("Nao é uma cerveja!"));
    }

    @Test
    public void messagesShowOneAtATimeBadgeFirstAndTheNextAfterDismissal() {
        // A new user's first tasted beer earns a badge and Hoppys
        LoginActivity login = login("token-novo");
        // The social screen is built from the intent the login screen started; skipping it leads
        // to the main screen.
        SocialAfterLoginActivity social = Robolectric.buildActivity(SocialAfterLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        click(social, R.id.btSkip);
        MainActivity main = openNext(social);
        ListView popular = view(main, R.id.listView);
        waitFor(() -> popular.getAdapter() != null && popular.getAdapter().getCount() > 2);
        // ListView children cover only the visible rows, so adapter position 1 is found at child
        // index 1 minus the first visible position.
        popular.performItemClick(popular.getChildAt(1 - popular.getFirstVisiblePosition()), 1, popular.getAdapter().getItemId(1));
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> beer.getView().findViewById(R.id.btJaBebi) != null);
        view(main, R.id.btJaBebi).performClick();

        // Marking the beer tasted yields two messages: the badge dialog shows first, and the
        // Hoppys bar is held back until the dialog closes.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BadgeDialog);
        Dialog badge = ShadowDialog.getLatestDialog();
        assertTrue(badge.isShowing());
        assertTrue(texts(badge.getWindow().getDecorView()).contains("Primeiro Gole"));
        assertTrue("the Hoppys wait for the badge", bars(main).isEmpty());
        badge.findViewById(R.id.btClose).performClick();
        settle();

        // The bar shown after the badge carries the Hoppys text and the tasted-event title.
        String coin = texts(bars(main).get(0));
        assertTrue(coin, coin.contains("+5 Hoppys") && coin.contains("Bebeu "));
        // Calling verifyMessages again while a bar is up must not show the same message twice.
        Api.getInstance().verifyMessages(main);
        settle();
        assertEquals("shown once", 1, bars(main).size());
        // Closing the bar with its own button empties the queue.
        bars(main).get(0).findViewById(R.id.btClose).performClick();
        settle();
        assertTrue(bars(main).isEmpty());
        assertTrue(Api.getInstance().messages.isEmpty());
    }

    @Test
    public void sixAlternatingCornerTapsSwitchToHomologAndBack() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView env = (TextView) login.findViewById(R.id.tvEnv);
        // A repeated side starts the count again
        taps(login, "LRLRLLRL");
        // Trace of the taps: L R L R L count one to five, and the second L in a row restarts at
        // one. The closing R L then end at three, so production is kept. The next R L R reach six
        // and switch.
        assertTrue(Api.getInstance().isProduction(context));
        taps(login, "RLRL");
        assertFalse(Api.getInstance().isProduction(context));
        // In homolog the corner label reads Ambiente Homolog at full opacity, and a new login
        // screen shows the same label, so the setting outlives the screen.
        assertEquals("Ambiente Homolog", env.getText().toString());
        assertEquals(1f, env.getAlpha(), 0f);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView label = (TextView) again.findViewById(R.id.tvEnv);
        assertEquals("Ambiente Homolog", label.getText().toString());
        // Seven taps holding six alternating ones switch back; the label is then emptied and made
        // fully transparent.
        taps(again, "RLRLRLR");
        assertTrue(Api.getInstance().isProduction(context));
        assertEquals("", label.getText().toString());
        assertEquals(0f, label.getAlpha(), 0f);
    }

    @Test
    public void errorRepliesGiveTheServerMessageOrAGenericOne() throws Exception {
        final List<String> got = new ArrayList<>();
        // Each error is recorded as status, a space and the first message, so one list shows both
        // what reached onError and in which order.
        ApiResponseHandler handler = new ApiResponseHandler() {
            @Override
            public void onError(int status, ArrayList<String> errs) {
                got.add(status + " " + errs.get(0));
            }
        };
        Header[] none = new Header[0];
        // A failure body with error.errmsg passes the server's first message along with the
        // reply's status.
        handler.onFailure(500, none, null, new JSONObject("{\"error\":{\"errmsg\":[\"Serviço em manutenção\"]}}"));
        // A 200 reply carrying error_message still counts as an error, reported with status -1.
        // Its event_notification entry is also queued as an in-app message, which is checked last.
        handler.onSuccess(200, none, new JSONObject("{\"error_message\":\"Cupom inválido\",\"event_notification\":[{\"id\":1,\"title_profile\":\"Avaliou\",\"hoppy_title_profile\":\"+10 Hoppys\"}]}"));
        // A failure whose body has no message gets the generic text.
        handler.onFailure(404, none, null, new JSONObject("{}"));
        // A reply that is not a JSON object: an image from the stand-in
        new AsyncHttpClient().get(server.baseUrl() + "/images/avatar.png", handler);
        // The image reply arrives asynchronously with status 200 and no JSON object, giving the
        // generic text; waiting for four entries covers it.
        waitFor(() -> got.size() == 4);
        String generic = "Problemas ao se comunicar com o serviço, tente novamente mais tarde!";
        assertEquals(Arrays.asList("500 Serviço em manutenção", "-1 Cupom inválido", "404 " + generic, "200 " + generic), got);
        assertEquals("+10 Hoppys", headMessage());
    }

    private ActivityController<MainActivity> openAna() {
        // Logs in with token-ana and builds the main screen from the intent the login screen
        // started. The controller is returned so callers can drive its lifecycle.
        Intent next = shadowOf(login("token-ana")).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return main;
    }

    /** A push as Batch delivers it: a broadcast to PushReceiver, which starts PushService. */
    private void push(String... extras) {
        // This is the action Google Cloud Messaging uses for incoming messages, so the app's push
        // receiver picks the broadcast up.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(push);
        settle();
        // Robolectric records started services without running them, so the test checks that the
        // target is PushService and runs its intent itself through handleIntent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(PushService.class, started).create().handleIntent();
    }

    /** The main screen opened by a notification carrying a deep link. */
    private MainActivity openLink(String link, String... extras) {
        // Builds the intent a notification tap would carry, with extras added in pairs as in push.
        Intent intent = new Intent(context, MainActivity.class).putExtra("deep_link", link);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    /** The in-app message bars on top of the screen. */
    private static List<View> bars(MainActivity main) {
        // Only direct children of the content view are scanned; a bar nested deeper would not be
        // counted.
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        List<View> bars = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TSnackbar.SnackbarLayout) {
                bars.add(content.getChildAt(i));
            }
        }
        return bars;
    }

    private void taps(LoginActivity login, String sides) {
        for (char side : sides.toCharArray()) {
            // Any character other than L taps the right corner.
            click(login, side == 'L' ? R.id.btLeft : R.id.btRight);
        }
    }
}

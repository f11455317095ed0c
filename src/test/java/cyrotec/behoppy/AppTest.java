package cyrotec.behoppy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.RootFragment;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh backend stand-in per test, the app pointed at it, and helpers that
 * drive the app's own screens and wait for the server's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // A new server for every test, so ratings, votes and reviews written by one test never
        // reach the next.
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        // Points the app at this test's server; written before any screen of the test is built.
        MyFunctions.writeUniversalString(context, "base_url:prod", server.baseUrl());
        // Api is a process-wide singleton: each test starts logged out with an empty queue.
        Api.getInstance().user = null;
        Api.getInstance().messages.clear();
        // Drops any Facebook token that login() set in an earlier test.
        AccessToken.setCurrentAccessToken(null);
        // Activities of earlier tests are never destroyed: each test gets its own broadcast manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (server replies arrive on it). */
    protected void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline: a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idle before checking, so replies posted from request threads have run.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Gives the request threads time to progress between checks.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition ends the wait at once as a failure; it is not
            // retried.
            throw new AssertionError(e);
        }
        fail("condition not reached in time");
    }

    /** Lets pending requests finish and their replies run. */
    protected void settle() {
        // About 30 × 20 ms = 600 ms of idling. A reply arriving later is not waited for; use
        // waitFor when a result must be seen.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen with the Facebook token of a seed user. */
    protected LoginActivity login(String token) {
        // The token string picks the seed user on the server side.
        AccessToken.setCurrentAccessToken(new AccessToken(token));
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btnEntrarFacebook);
        // The login screen finishes itself once the server has replied.
        waitFor(() -> login.isFinishing());
        return login;
    }

    /** Opens MainActivity as the activity would be started by the given one. */
    protected MainActivity openNext(Activity from) {
        // Robolectric removes the intent it returns, so a second call gets the next started
        // activity or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    /** Logs in as Ana (a returning seed user) and opens the main screen on the given tab. */
    protected MainActivity loginAndOpen(int tab) {
        LoginActivity login = login("token-ana");
        Intent next = shadowOf(login).getNextStartedActivity();
        // The "tab" extra picks the tab the main screen opens on.
        next.putExtra("tab", tab);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tab(MainActivity main, int n) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(n).select();
        settle();
    }

    /**
     * The network that was active before online(false), kept so online(true) can restore it. Until
     * online(false) has run it is null, and online(true) then leaves no network.
     */
    private NetworkInfo network;

    /** Takes the network away, or gives it back. */
    protected void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved only while a network is active, so a second online(false) does not overwrite it
        // with null.
        if (!on && manager.getActiveNetworkInfo() != null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    /** The deepest screen of the current tab. */
    protected RootFragment top(MainActivity main) {
        return main.carouselFragment.getVisibleFragment().getLastChild();
    }

    /** Finds a view by id on the screen on top of the current tab. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(MainActivity main, int id) {
        // Assumes the top fragment already has its view.
        View v = top(main).getView().findViewById(id);
        assertNotNull(v);
        return (T) v;
    }

    protected <T extends Fragment> T waitForTop(final MainActivity main, final Class<T> type) {
        waitFor(() -> type.isInstance(top(main)));
        return type.cast(top(main));
    }

    /** The texts of the visible views under a view, joined by new lines. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are GONE or INVISIBLE add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their labels and contents are included.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The newest message of the in-app queue, or null. */
    protected String lastMessage() {
        List<Intent> messages = Api.getInstance().messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getStringExtra("message");
    }

    /** Posts a form to the backend stand-in (with an api_key, or none) and returns the api_key of its reply. */
    protected String send(String path, String form, String key) throws Exception {
        return send(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), key);
    }

    protected String send(String path, String type, byte[] body, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (key != null) {
            c.setRequestProperty("api_key", key);
        }
        c.getOutputStream().write(body);
        // Any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
        // Null when the reply carries no api_key header.
        return c.getHeaderField("api_key");
    }

    /**
     * Before logging in, Ana gives 5 to eleven more beers from another device: 16 rated, 13
     * favorites, 11 more events this month. Returns that device's api_key.
     */
    protected String anaRatesElevenMoreBeers() throws Exception {
        // No key on /login; the key in the reply authorises the ratings that follow.
        String key = send("/login", "access_token=token-ana", null);
        for (long beer : new long[]{2, 4, 5, 7, 8, 9, 10, 11, 12, 14, 15}) {
            send("/beers/" + beer + "/rating", "score=5&comment=Boa", key);
        }
        return key;
    }

    /** Scrolls a list to its end offline (the next page fails there), then again online. */
    protected void scrollToEndOfflineThenOnline(AbsListView list) {
        online(false);
        // Offline, reaching the last row asks for the next page, and that request fails.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        online(true);
        // Online, the same jump asks for that page again.
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
    }

    /**
     * Asks a list for its next page as a scroll to its end does and, in the same turn, runs a
     * refresh; returns once the list's data has changed twice (the later page, then page 1).
     */
    protected void refreshWhileNextPageLoads(AbsListView list, Runnable refresh) {
        // An array, so the observer's callback can change the count.
        final int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        int rows = list.getAdapter().getCount();
        // Reports first = 0, visible = rows, total = rows. With 10 rows, 0 + 10 reaches 10, which
        // is what a scroll to the end reports.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, rows, rows);
        // Runs in the same main-looper turn, before the page request has had a reply.
        refresh.run();
        waitFor(() -> changes[0] >= 2);
    }

    /**
     * With page 1 of a list shown: a refresh run in the same turn as the request for page 2 (none
     * when null) leaves page 1 on the list; page 2, asked offline, comes at the next scroll online.
     */
    protected void pagesThrough(final ListView list, Runnable refresh, final int total) {
        // No footer means no page is loading; 10 rows is page 1.
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 10);
        settle();
        if (refresh != null) {
            String first = texts(list.getAdapter().getView(0, null, list));
            refreshWhileNextPageLoads(list, refresh);
            assertEquals(10, list.getAdapter().getCount());
            assertEquals(first, texts(list.getAdapter().getView(0, null, list)));
        }
        scrollToEndOfflineThenOnline(list);
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == total);
    }

    /** The message at the head of the in-app queue, or null. */
    protected String headMessage() {
        // The oldest message, where lastMessage() gives the newest.
        return Api.getInstance().messages.isEmpty() ? null : Api.getInstance().messages.get(0).getStringExtra("message");
    }
}

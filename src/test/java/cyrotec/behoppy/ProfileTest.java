/*
 * Runs the profile screens under Robolectric: the logged-in user's own profile on tab 4, another
 * user's profile reached from the followers list, the followers and following lists, the edit
 * screen, and the tasted, wanted, rated, reviewed and favorited beer lists. Tests open screens
 * with loginAndOpen and tap rows through SocialTest's row and tap helpers. Because screens load
 * from the server asynchronously, tests wait on visible text. Offline and failure cases use
 * online(false) and server.stop() and read the queued in-app messages. The helpers at the end dig
 * fragments and views out of ProfileBeerFragment's child fragments and nested layouts.
 */
package cyrotec.behoppy;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cyrotec.behoppy.ui.BeerFragment;
import cyrotec.behoppy.ui.EditarPerfilFragment;
import cyrotec.behoppy.ui.FavoritedFragment;
import cyrotec.behoppy.ui.FollowersFragment;
import cyrotec.behoppy.ui.FollowingFragment;
import cyrotec.behoppy.ui.FullscreenPhotoFragment;
import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.ProfileBeerFragment;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.ui.RatedFragment;
import cyrotec.behoppy.ui.ReviewedFragment;
import cyrotec.behoppy.ui.TastedFragment;
import cyrotec.behoppy.ui.WantedFragment;
import cyrotec.behoppy.utils.Api;

import static cyrotec.behoppy.SocialTest.FAILED;
import static cyrotec.behoppy.SocialTest.OFFLINE;
import static cyrotec.behoppy.SocialTest.find;
import static cyrotec.behoppy.SocialTest.messages;
import static cyrotec.behoppy.SocialTest.row;
import static cyrotec.behoppy.SocialTest.tap;
import static cyrotec.behoppy.SocialTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J26: my profile, another user's profile, followers and following, edit profile, beer lists. */
public class ProfileTest extends AppTest {

    @Test
    public void myProfileShowsCountsAndTimelineRowsOpenTheirScreens() {
        MainActivity main = loginAndOpen(4);
        // The followers count is waited on as the sign that the profile reply has arrived; the
        // other fields are then read at once.
        waitFor(() -> "4 seguidores".equals(text(view(main, R.id.btFollowers))));
        assertEquals("Ana Souza", text(view(main, R.id.tvName)));
        assertEquals("2 seguindo", text(view(main, R.id.btFollowing)));
        assertEquals("5", text(view(main, R.id.tvBeers)));
        assertEquals("6", text(view(main, R.id.tvBadges)));
        assertEquals("128", text(view(main, R.id.btRedeem)));
        assertEquals("Fã de IPAs e de boas conversas.", text(view(main, R.id.tvBio)));

        ListView events = view(main, R.id.lvEvents);
        // Timeline rows open their subjects: a wanted beer opens the beer screen, and a follow
        // event opens the follower's profile.
        tap(this, events, "Quer beber Cascade Ridge Double IPA");
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> texts(beer.getView()).contains("Para quem ama amargor."));
        // Back pops the beer screen and returns to the profile.
        main.onBackPressed();
        waitForTop(main, ProfileFragment.class);

        tap(this, events, "Felipe Castro começou a seguir você");
        waitForProfile(main, "Felipe Castro");
    }

    @Test
    public void myTimelinePagesToItsEndAndAScanOpensItsBeer() {
        MainActivity main = loginAndOpen(4);
        ListView events = view(main, R.id.lvEvents);
        // the oldest event is on the second page of ten; an empty third page ends the paging
        row(this, events, "Bebeu Serra Azul IPA");
        settle();
        events.setSelection(events.getCount() - 1);
        settle();
        // The adapter holds one row besides the events, so its count minus one is the event count:
        // two full pages of ten make twenty.
        assertEquals(20, events.getAdapter().getCount() - 1);

        tap(this, events, "Escaneou Serra Azul IPA");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> texts(beer.getView()).contains("Aroma cítrico e amargor firme."));
    }

    @Test
    public void myProfileOfflineKeepsTheStoredUserAndSaysSo() {
        MainActivity main = loginAndOpen(0);
        // Going offline after the first load means the profile tab shows the stored user and the
        // offline message, with no timeline events.
        online(false);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        waitForTop(main, ProfileFragment.class);
        settle();
        assertEquals("Ana Souza", text(view(main, R.id.tvName)));
        assertTrue(messages().contains(OFFLINE));
        assertEquals(0, ((ListView) view(main, R.id.lvEvents)).getAdapter().getCount() - 1);
    }

    @Test
    public void anotherUsersProfileFollowShowsTheTimelineAndPhotoOpensFullScreen() {
        MainActivity main = openElisa();
        // Before following, the profile shows one follower, one shared friend and no refresh
        // control.
        assertEquals("1 seguidor", text(view(main, R.id.btFollowers)));
        assertEquals("1 amigo em comum", text(view(main, R.id.tvSharedFollowers)));
        assertEquals(View.GONE, view(main, R.id.lRefresh).getVisibility());
        ((ViewGroup) view(main, R.id.lSharedFollowerProfiles)).getChildAt(0).performClick();
        waitForProfile(main, "Carla Mendes");
        main.onBackPressed();
        waitForProfile(main, "Elisa Rocha");
        int before = messages().size();
        view(main, R.id.btFollow).performClick();
        // "Seguindo" shows at once; the Hoppys of the reply tell that the reply has come, before
        // this screen is left (a reply after it leaves would find it detached).
        waitFor(() -> messages().size() > before);
        assertEquals("Seguindo", text(view(main, R.id.btFollow)));
        // After the follow, the refresh control shows.
        assertEquals(View.VISIBLE, view(main, R.id.lRefresh).getVisibility());

        // The full-screen photo hides the tab bar; closing it returns to the profile and shows the
        // bar again.
        view(main, R.id.ivProfile).performClick();
        waitForTop(main, FullscreenPhotoFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
        view(main, R.id.btClose).performClick();
        waitForTop(main, ProfileFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());

        // opened again, the profile comes from the server
        main.onBackPressed();
        tap(this, view(main, R.id.lvFollowers), "Elisa Rocha");
        // Reloaded from the server, the followers count has gone from one to two, and the button
        // still reads Seguindo.
        waitFor(() -> top(main) instanceof ProfileFragment && "2 seguidores".equals(text(view(main, R.id.btFollowers))));
        assertEquals("Seguindo", text(view(main, R.id.btFollow)));
    }

    @Test
    public void anotherUsersProfileFollowIsUndoneOnErrorAndRefusedOffline() {
        MainActivity main = openElisa();
        // With the server stopped the follow request fails: the button returns to Seguir and the
        // refresh control is hidden again.
        server.stop();
        view(main, R.id.btFollow).performClick();
        waitFor(() -> messages().contains(FAILED));
        settle();
        assertEquals("Seguir", text(view(main, R.id.btFollow)));
        assertEquals(View.GONE, view(main, R.id.lRefresh).getVisibility());

        // Offline, the follow is refused with the offline message and the button keeps Seguir.
        online(false);
        view(main, R.id.btFollow).performClick();
        settle();
        assertEquals(OFFLINE, lastMessage());
        assertEquals("Seguir", text(view(main, R.id.btFollow)));
    }

    @Test
    public void followingAProfileWithoutAccountAsksToLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Skipping login leaves no user, which is the case where following asks for an account.
        click(login, R.id.btnPular);
        MainActivity main = openNext(login);
        ListView popular = view(main, R.id.listView);
        waitFor(() -> popular.getChildCount() > 2);
        popular.performItemClick(popular.getChildAt(1), 1, popular.getItemIdAtPosition(1));
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        ListView list = view(main, R.id.listView);
        // a rating author's name opens the author's profile
        waitFor(() -> {
            list.setSelection(3);
            View name = clickable(list, R.id.tvName);
            if (name != null) name.performClick();
            return top(main) instanceof ProfileFragment;
        });
        // Following without an account finishes the main screen, starts the login screen and
        // leaves Api's user null.
        view(main, R.id.btFollow).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Api.getInstance().user);
    }

    @Test
    public void followingDropsAnUnfollowedUserAndFollowersListEnds() {
        MainActivity main = loginAndOpen(4);
        view(main, R.id.btFollowing).performClick();
        waitForTop(main, FollowingFragment.class);
        ListView following = view(main, R.id.lvFollowing);
        // Unfollowing from the following list drops the row, so two followed users become one.
        row(this, following, "Diego Alves").findViewById(R.id.btFollow).performClick();
        waitFor(() -> following.getAdapter().getCount() - 1 == 1);
        assertNull(find(following, "Diego Alves"));
        main.onBackPressed();

        view(main, R.id.btFollowers).performClick();
        waitForTop(main, FollowersFragment.class);
        ListView followers = view(main, R.id.lvFollowers);
        row(this, followers, "Felipe Castro");
        settle();
        // one page of four, then an empty page: no repeated rows and, offline, no further request
        assertEquals(4, followers.getAdapter().getCount() - 1);
        // Going offline and then scrolling to the end would queue an offline message if another
        // page were requested; none shows.
        online(false);
        followers.setSelection(4);
        settle();
        assertEquals(0, messages().size());
    }

    @Test
    public void editedBioShowsOnMyProfileAndAnInvalidEmailIsRefused() {
        MainActivity main = loginAndOpen(4);
        view(main, R.id.btSettings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitForTop(main, EditarPerfilFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());

        ((EditText) view(main, R.id.etEmail)).setText("ana@");
        // An address without a domain is refused with a message, and the edit screen stays on top.
        view(main, R.id.btSave).performClick();
        settle();
        assertEquals("Por favor, informe um e-mail válido! =)", lastMessage());
        assertTrue(top(main) instanceof EditarPerfilFragment);

        ((EditText) view(main, R.id.etEmail)).setText("ana@exemplo.com.br");
        ((EditText) view(main, R.id.etBio)).setText("Agora só stouts.");
        // Saving a valid form returns to the profile with the new bio; the name is kept and the
        // tab bar shows again.
        view(main, R.id.btSave).performClick();
        waitFor(() -> top(main) instanceof ProfileFragment && "Agora só stouts.".equals(text(view(main, R.id.tvBio))));
        assertEquals("Ana Souza", text(view(main, R.id.tvName)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void beerListsStripMovesThePagerAndARowOpensTheBeer() {
        MainActivity main = loginAndOpen(4);
        view(main, R.id.lBeers).performClick();
        ProfileBeerFragment lists = waitForTop(main, ProfileBeerFragment.class);
        View strip = view(main, R.id.listView);
        // The strip's text joins each cell's count and label with line breaks, four cells in
        // order.
        waitFor(() -> texts(strip).contains("5\nJá bebi\n2\nQuero beber\n5\nAvaliado\n1\nResenhado"));
        ViewPager pager = view(main, R.id.vp_pages);
        // The first row of the tasted page is waited for before the strip is used.
        row(this, page(lists, TastedFragment.class), "Cascade Ridge IPA");

        // Resenhado is the fourth cell, so the pager moves to index 3.
        cell(strip, "Resenhado").performClick();
        settle();
        assertEquals(3, pager.getCurrentItem());
        tap(this, page(lists, ReviewedFragment.class), "Serra Azul IPA");
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> texts(beer.getView()).contains("Aroma cítrico e amargor firme."));
    }

    @Test
    public void beerListsAskAFailedPageAgainAndARefreshDuringALaterPageEndsOnPageOne() throws Exception {
        // From another device Ana rates eleven more beers, and marks ten more tasted and wanted
        // and reviews them: each list then holds a full first page and a shorter second one.
        String key = anaRatesElevenMoreBeers();
        // Worked counts: the strip shows 5 tasted, 2 wanted, 5 rated and 1 reviewed. Ten more
        // beers make 15, 12 and 11, and eleven more ratings make 16. These are the totals passed
        // to pagesThrough below.
        for (int beer : new int[]{2, 4, 5, 8, 9, 10, 11, 12, 14, 15}) {
            for (String list : new String[]{"tasted", "wanted", "review"}) {
                send("/beers/" + beer + "/" + list, "review=Boa.", key);
            }
        }
        MainActivity main = loginAndOpen(4);
        view(main, R.id.lBeers).performClick();
        ProfileBeerFragment lists = waitForTop(main, ProfileBeerFragment.class);
        ViewPager pager = view(main, R.id.vp_pages);
        // pagesThrough gets each page's list, that fragment's callInitialBeers and the expected
        // total; the pager is moved before each list so its page is built.
        pagesThrough(page(lists, TastedFragment.class), child(lists, TastedFragment.class)::callInitialBeers, 15);
        pager.setCurrentItem(1);
        settle();
        pagesThrough(page(lists, WantedFragment.class), child(lists, WantedFragment.class)::callInitialBeers, 12);
        pager.setCurrentItem(2);
        settle();
        pagesThrough(page(lists, RatedFragment.class), child(lists, RatedFragment.class)::callInitialBeers, 16);
        pager.setCurrentItem(3);
        settle();
        pagesThrough(page(lists, ReviewedFragment.class), null, 11);

        // The favorited list has no pager page here, so it is built by hand with the user's id as
        // its idUser argument and pushed with goToFragment.
        FavoritedFragment favorited = new FavoritedFragment();
        Bundle args = new Bundle();
        args.putLong("idUser", Api.getInstance().user.objID);
        favorited.setArguments(args);
        lists.goToFragment(favorited);
        waitForTop(main, FavoritedFragment.class);
        pagesThrough(view(main, R.id.listView), favorited::callInitialBeers, 13);
    }

    /** Ana's followers list, then Elisa's profile (not followed, one friend in common). */
    private MainActivity openElisa() {
        MainActivity main = loginAndOpen(4);
        view(main, R.id.btFollowers).performClick();
        waitForTop(main, FollowersFragment.class);
        tap(this, view(main, R.id.lvFollowers), "Elisa Rocha");
        // The Seguir text shows that the not-yet-followed profile has loaded.
        waitFor(() -> top(main) instanceof ProfileFragment && "Seguir".equals(text(view(main, R.id.btFollow))));
        settle();
        return main;
    }

    private void waitForProfile(MainActivity main, String name) {
        // Waits until a profile is on top and shows the given name, which tells one profile screen
        // from another.
        waitFor(() -> top(main) instanceof ProfileFragment && name.equals(text(view(main, R.id.tvName))));
    }

    private static <T extends Fragment> T child(ProfileBeerFragment lists, Class<T> type) {
        // Searches the lists screen's child fragments, where the pager's pages are found; a type
        // that is not found fails the test with an AssertionError.
        for (Fragment f : lists.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type);
    }

    private static ListView page(ProfileBeerFragment lists, Class<? extends Fragment> type) {
        // The page fragment must already have a view; its list uses the id listView.
        return (ListView) child(lists, type).getView().findViewById(R.id.listView);
    }

    private static View cell(View strip, String text) {
        // Assumes the strip's first child holds a container whose first child is the row of cells;
        // cells are matched by the text they contain.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (texts(row.getChildAt(i)).contains(text)) return row.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    private static View clickable(ListView list, int id) {
        // Only rows currently laid out are searched; returns the first view with the id that has a
        // click listener, or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.hasOnClickListeners()) return v;
        }
        return null;
    }
}

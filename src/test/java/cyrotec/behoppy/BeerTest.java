/*
 * Tests of the beer screens drive the app through MainActivity and the lists of its tab screens,
 * then check what the rows show, which messages the app queued and, by reopening a page, what the
 * server kept. A receiver registered before each test copies every queued message intent into
 * `seen`, so `last()` still reads the newest message after the app has shown it. The helpers at
 * the end open a beer through the search tab, scroll lists to their end and fetch list rows by
 * position. The counts asserted, such as 11 rows on popular or 13 ratings on a beer page, come
 * from the server's seed data and from ratings the tests post first.
 */
package cyrotec.behoppy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.whinc.widget.ratingbar.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.ui.BeerFragment;
import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.PopularFragment;
import cyrotec.behoppy.ui.RateBeerFragment;
import cyrotec.behoppy.ui.ReportErrorFragment;
import cyrotec.behoppy.ui.ReviewBeerFragment;
import cyrotec.behoppy.ui.SearchFragment;
import cyrotec.behoppy.utils.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5-J13: popular, search, the beer page, tasted/wanted, ratings, reviews, votes, reports. */
public class BeerTest extends AppTest {

    /**
     * The message the app queues when a request is tried with no network; the offline test
     * compares `last()` against it.
     */
    private static final String OFFLINE = "Por favor, conecte-se na internet!";

    /** Every message the app queued to show, in order (the queue drops each one once shown). */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void watchMessages() {
        // The action must match the one the app broadcasts after it queues a message; a receiver
        // on any other action would leave `seen` empty and make the `isEmpty` check in the popular
        // test pass for the wrong reason.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The whole queue is scanned on each broadcast because several intents may be
                // queued before one broadcast arrives.
                for (Intent m : Api.getInstance().messages) {
                    // Intent does not override `equals`, so this compares object identity: a
                    // message seen on two broadcasts is stored once, while two different messages
                    // with the same text are both kept.
                    if (!seen.contains(m)) {
                        seen.add(m);
                    }
                }
            }
        }, new IntentFilter("message_receiver"));
    }

    /**
     * Page sizes trace as 1 header + 10 = 11, then 21 after page 2, 26 after a page 3 of five
     * beers, and 26 again after the empty page 4.
     */
    @Test
    public void popularPagesAtTheListEndStopsAfterTheEmptyPageAndOpensTheTappedBeer() {
        MainActivity main = loginAndOpen(0);
        final ListView list = view(main, R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 11); // header + page 1
        // Position 0 is the header row, so the first beer sits at position 1.
        HoBeer first = (HoBeer) list.getAdapter().getItem(1);
        // The list has not scrolled, so child index 1 is also adapter position 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitForTop(main, BeerFragment.class);
        settle();
        // Row 0 of the beer page's list holds the details, which name the beer that was tapped.
        assertTrue(texts(row(main, 0)).contains(first.name));
        main.onBackPressed();
        waitForTop(main, PopularFragment.class);
        for (int rows : new int[]{21, 26, 26}) { // pages 2, 3 and the empty page 4
            scrollToEnd(list);
            // The footer is the loading row; waiting for it to go away as well keeps a page still
            // in flight from matching the count.
            waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == rows);
        }
        // After the empty page nothing more is asked: with the server gone, no error comes up.
        server.stop();
        // Any new request here would fail against the stopped server and queue an error that the
        // receiver would record.
        scrollToEnd(list);
        assertTrue(seen.isEmpty());
    }

    /**
     * If the page 2 reply were appended after the reload, the list would hold 21 rows. Instead it
     * must hold 11 rows with the same first beer.
     */
    @Test
    public void popularReloadWhileALaterPageLoadsEndsOnPageOne() {
        MainActivity main = loginAndOpen(0);
        PopularFragment popular = waitForTop(main, PopularFragment.class);
        final ListView list = view(main, R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 11); // header + page 1
        String first = ((HoBeer) list.getAdapter().getItem(1)).name;
        refreshWhileNextPageLoads(list, popular::callInitialBeers);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(first, ((HoBeer) list.getAdapter().getItem(1)).name);
    }

    @Test
    public void searchRestartsAtPageOneOnTypingClearsAndOpensTheBeer() {
        MainActivity main = loginAndOpen(0);
        tab(main, 3);
        final ListView list = view(main, R.id.listView);
        // The search list has no header, so page 1 fills positions 0 to 9.
        waitFor(() -> list.getAdapter().getCount() == 10);
        // A refresh asked in the same turn as page 2 ends with page 1 alone on the list.
        String first = ((HoBeer) list.getAdapter().getItem(0)).name;
        refreshWhileNextPageLoads(list, ((SearchFragment) top(main))::callInitialBeers);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(first, ((HoBeer) list.getAdapter().getItem(0)).name);
        scrollToEnd(list);
        // Page 2 brings the total to 20 rows.
        waitFor(() -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 20);
        // Back at the top: a page-1 reply landing during another reply's smooth scroll can leave
        // Robolectric's scroller running frame after frame, and idle() never returns.
        list.setSelection(0);
        settle();
        // Each append changes the text and can start its own search, so replies for "s", "st" and
        // so on race with the reply for "stout".
        EditText field = view(main, R.id.etBusca);
        for (char c : "stout".toCharArray()) {
            field.append(String.valueOf(c)); // typed while the "s" request runs
        }
        waitFor(() -> list.getAdapter().getCount() == 5); // not appended to the 20 rows
        for (int i = 0; i < 5; i++) {
            // The pattern accepts any name ending in Stout or Porter, so these five rows must all
            // come from a filtered reply.
            assertTrue(((HoBeer) list.getAdapter().getItem(i)).name.matches(".*(Stout|Porter)"));
        }
        // Clearing empties the field, hides the clear button and brings back the unfiltered first
        // page of 10.
        tap(main, R.id.btClear);
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, view(main, R.id.btClear).getVisibility());
        waitFor(() -> list.getAdapter().getCount() == 10);
        settle();
        // `openBeer` needs the query to match exactly one beer.
        openBeer(main, "porter");
        assertTrue(texts(row(main, 0)).contains("Cascade Ridge Porter"));
    }

    @Test
    public void beerPageShowsDetailsTabsLoadsMoreAndBuys() throws Exception {
        // These ten ratings, plus the beer's earlier ones, make the page count 13. That is Ana's
        // own and twelve others, shown as a page of 10, then a page of 2.
        for (int i = 0; i < 10; i++) {
            rateAsNewUser("token-novo" + i, 1);
        }
        // The inner call logs in as token-novo0 again and returns that key. The review is exactly
        // 500 characters, the minimum the review screen asks for.
        send("/beers/1/review", "review=" + repeat('d', 500), send("/login", "access_token=token-novo0", null));
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul IPA");
        String detail = texts(row(main, 0));
        for (String s : new String[]{"Serra Azul IPA", "Serra Azul", "Avaliação (13)", "6,5%", "Brasil", "India Pale Ale", "60", "Aroma cítrico e amargor firme."}) {
            // Passing `s` as the message names the text that was missing when the check fails.
            assertTrue(s, detail.contains(s));
        }
        // The serving temperature is only shown once the details are expanded.
        assertFalse(detail.contains("6-8ºC"));
        row(main, 0).findViewById(R.id.tbExpanded).performClick();
        assertTrue(texts(row(main, 0)).contains("6-8ºC"));
        row(main, 0).findViewById(R.id.tvDescricao).performClick();
        assertEquals("Ler Menos", ((Button) row(main, 0).findViewById(R.id.btLerMaisDescricao)).getText().toString());
        // The buy button starts a VIEW intent on the beer's shop link.
        row(main, 0).findViewById(R.id.btComprar).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://emporio.example.com/serra-azul-ipa", buy.getDataString());

        // Ana's own rating sits in its row; the other 12 come 10 by page, then an empty page.
        ListView list = view(main, R.id.listView);
        // Four rows besides the ratings, the last of them holding the load-more button at position
        // 13, plus the first page of 10.
        assertEquals(4 + 10, list.getAdapter().getCount());
        assertEquals("VER MAIS AVALIAÇÕES", ((Button) row(main, 13).findViewById(R.id.btLoadMore)).getText().toString());
        row(main, 13).findViewById(R.id.btLoadMore).performClick();
        settle();
        // The second page adds the remaining two ratings: 4 + 12 = 16 rows, with the button now at
        // position 15.
        assertEquals(4 + 12, list.getAdapter().getCount());
        row(main, 15).findViewById(R.id.btLoadMore).performClick();
        settle();
        // A further load gets an empty page and leaves the count unchanged.
        assertEquals(4 + 12, list.getAdapter().getCount());

        // A row of Ana's own rating, recycled for another user's, no longer opens her editor.
        list.getAdapter().getView(3, row(main, 2), list).performClick();
        settle();
        assertTrue(top(main) instanceof BeerFragment);

        // The header button switches the list to reviews; row 2 then holds Ana's own review, shown
        // as "Você".
        row(main, 1).findViewById(R.id.btHeaderReview).performClick();
        View mine = row(main, 2);
        assertTrue(texts(mine).contains("Você"));
        assertTrue(texts(mine).contains("Servida no pint"));
        mine.findViewById(R.id.btLerMaisDescricao).performClick();
        assertEquals("Ler Menos", ((Button) row(main, 2).findViewById(R.id.btLerMaisDescricao)).getText().toString());
        // The same for her own review's row and another user's review.
        list.getAdapter().getView(3, row(main, 2), list).performClick();
        settle();
        assertTrue(top(main) instanceof BeerFragment);
    }

    @Test
    public void tastedAndWantedFlipAndTheServerKeepsThem() {
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul Pilsen");
        assertFalse(checked(main, R.id.btJaBebi));
        assertFalse(checked(main, R.id.btQuero));
        // The check shows right after the click, before any reply is processed.
        row(main, 0).findViewById(R.id.btJaBebi).performClick();
        assertTrue(checked(main, R.id.btJaBebi));
        // a press taken over by the list leaves no grey on the check icon
        Button tasted = (Button) row(main, 0).findViewById(R.id.btJaBebi);
        // A DOWN followed by a CANCEL is what the button gets when the list takes over a press for
        // a scroll.
        tasted.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tasted.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // This grey SRC_ATOP filter is the pressed look; after the cancel, the icon must not keep
        // it.
        assertNotEquals(new PorterDuffColorFilter(Color.argb(155, 185, 185, 185), PorterDuff.Mode.SRC_ATOP), tasted.getCompoundDrawables()[0].getColorFilter());
        row(main, 0).findViewById(R.id.btQuero).performClick();
        settle();
        assertTrue(checked(main, R.id.btJaBebi));
        assertTrue(checked(main, R.id.btQuero));
        main.onBackPressed();
        // Going back and searching again loads the page anew, so the checks reflect what the
        // server stored.
        openBeer(main, "Serra Azul Pilsen"); // a fresh page from the server
        assertTrue(checked(main, R.id.btJaBebi));
        assertTrue(checked(main, R.id.btQuero));
        // A second tap on "wanted" turns it off, and the reload shows "tasted" still on and
        // "wanted" off.
        row(main, 0).findViewById(R.id.btQuero).performClick();
        settle();
        main.onBackPressed();
        openBeer(main, "Serra Azul Pilsen");
        assertTrue(checked(main, R.id.btJaBebi));
        assertFalse(checked(main, R.id.btQuero));
    }

    @Test
    public void quickRatingChecksScoreAndLengthThenSavesTheScore() {
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul Pilsen");
        row(main, 0).findViewById(R.id.btRate).performClick();
        waitForTop(main, RateBeerFragment.class);
        ((EditText) view(main, R.id.etComment)).setText("Boa!");
        tap(main, R.id.btSend); // no stars: the same check as the full rating, nothing is sent
        settle();
        // The rating form's errors come as queued messages with a title, read here from `seen`.
        Intent error = last();
        assertEquals("Por favor, dê uma nota! =)", error.getStringExtra("message"));
        assertEquals("Falta pouco!", error.getStringExtra("title"));
        ((RatingBar) view(main, R.id.ratingGeneral)).setCount(3);
        ((EditText) view(main, R.id.etComment)).setText(repeat('a', 141));
        tap(main, R.id.btSend);
        settle();
        assertEquals("Por favor, preencha com o máximo de 140 caracteres =)", last().getStringExtra("message"));
        // After a failed check the form stays on top.
        assertTrue(top(main) instanceof RateBeerFragment);
        ((EditText) view(main, R.id.etComment)).setText("Boa!");
        tap(main, R.id.btSend);
        waitForTop(main, BeerFragment.class);
        settle();
        View detail = row(main, 0);
        assertEquals(3, ((RatingBar) detail.findViewById(R.id.myRating)).getCount());
        // Two ratings: Bruno's, already on this beer, and Ana's new one.
        assertTrue(texts(detail).contains("Avaliação (2)"));
        // Row 2 holds Ana's own rating with its comment.
        assertTrue(texts(row(main, 2)).contains("Boa!"));
    }

    @Test
    public void fullRatingChecksScoreLengthAndCounterThenSendsEveryScore() {
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul Pilsen");
        row(main, 0).findViewById(R.id.btRate).performClick();
        waitForTop(main, RateBeerFragment.class);
        EditText comment = view(main, R.id.etComment);
        TextView counter = view(main, R.id.tvNumber);
        assertEquals("140 caracteres restantes", counter.getText().toString());
        tap(main, R.id.btNext);
        assertEquals("Por favor, dê uma nota! =)", last().getStringExtra("message"));
        assertEquals("Falta pouco!", last().getStringExtra("title"));
        comment.setText(repeat('a', 141));
        // The counter shows 140 − 141 = −1 and does not stop at zero.
        assertEquals("-1 caracteres restantes", counter.getText().toString());
        ((RatingBar) view(main, R.id.ratingGeneral)).setCount(4);
        tap(main, R.id.btNext);
        assertEquals("Por favor, preencha com o máximo de 140 caracteres =)", last().getStringExtra("message"));
        // The second part of the form stays hidden while the first part fails its checks.
        assertEquals(View.GONE, view(main, R.id.flSecondView).getVisibility());
        comment.setText("Leve e limpa.");
        // "Leve e limpa." is 13 characters, so 140 − 13 = 127.
        assertEquals("127 caracteres restantes", counter.getText().toString());
        tap(main, R.id.btNext);
        assertEquals(View.VISIBLE, view(main, R.id.flSecondView).getVisibility());
        ((RatingBar) view(main, R.id.ratingAroma)).setCount(5);
        ((RatingBar) view(main, R.id.ratingCorpo)).setCount(2);
        // Aroma and body are scored, and flavor is left unset.
        tap(main, R.id.btSendFull);
        waitForTop(main, BeerFragment.class);
        settle();
        assertEquals(4, ((RatingBar) row(main, 0).findViewById(R.id.myRating)).getCount());
        row(main, 0).findViewById(R.id.tbExpanded).performClick();
        String detail = texts(row(main, 0));
        // One rating carries each of these scores. Flavor appears nowhere because the only rating
        // left it empty.
        assertTrue(detail.contains("Aroma (1)"));
        assertTrue(detail.contains("Corpo (1)"));
        assertFalse(detail.contains("Sabor (")); // not given
        row(main, 0).findViewById(R.id.btRate).performClick(); // editing shows the saved rating
        waitForTop(main, RateBeerFragment.class);
        assertEquals(4, ((RatingBar) view(main, R.id.ratingGeneral)).getCount());
        assertEquals(5, ((RatingBar) view(main, R.id.ratingAroma)).getCount());
        assertEquals("Leve e limpa.", ((EditText) view(main, R.id.etComment)).getText().toString());
    }

    @Test
    public void reviewChecksLengthAndCountsThenPostsIt() {
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul Pilsen");
        // On the reviews list, row 2 is the entry that opens Ana's review editor.
        row(main, 1).findViewById(R.id.btHeaderReview).performClick();
        ListView list = view(main, R.id.listView);
        list.performItemClick(row(main, 2), 2, 2);
        waitForTop(main, ReviewBeerFragment.class);
        EditText text = view(main, R.id.etComment);
        TextView counter = view(main, R.id.tvNumber);
        // The review counter counts toward a 500-character minimum, not down from a maximum.
        assertEquals("500 caracteres faltantes", counter.getText().toString());
        tap(main, R.id.btSend);
        assertEquals("Por favor, preencha o campo com sua sugestão! =)", last().getStringExtra("message"));
        // 499 characters is one short, and sending is refused.
        text.setText(repeat('b', 499));
        assertEquals("1 caracteres faltantes", counter.getText().toString());
        tap(main, R.id.btSend);
        assertEquals("Por favor, preencha com o mínimo de 500 caracteres =)", last().getStringExtra("message"));
        assertTrue(top(main) instanceof ReviewBeerFragment);
        // "Clara " is 6 characters, plus 494 gives exactly 500.
        text.setText("Clara " + repeat('c', 494));
        assertEquals("Suficiente para postar", counter.getText().toString());
        tap(main, R.id.btSend);
        waitForTop(main, BeerFragment.class);
        settle();
        assertEquals("Resenha realizada!", ShadowToast.getTextOfLatestToast());
        // The reviews header now counts one review, and row 2 shows its start.
        assertTrue(texts(row(main, 1)).contains("Resenhas (1)"));
        assertTrue(texts(row(main, 2)).contains("Clara ccc"));
        ((ListView) view(main, R.id.listView)).performItemClick(row(main, 2), 2, 2); // edit it
        waitForTop(main, ReviewBeerFragment.class);
        // Editing opens the form with the saved text.
        assertTrue(((EditText) view(main, R.id.etComment)).getText().toString().startsWith("Clara ccc"));
    }

    @Test
    public void upvotesOnRatingsAndReviewsCountAndStayOnTheServer() {
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul Stout"); // Carla rated and reviewed it
        // Row 3 on the ratings list is Carla's rating. Its count turns to 1 at once, before the
        // reply.
        row(main, 3).findViewById(R.id.btUpVote).performClick();
        assertEquals("1", ((TextView) row(main, 3).findViewById(R.id.tvUpVote)).getText().toString());
        settle();
        row(main, 1).findViewById(R.id.btHeaderReview).performClick();
        // On the reviews list, row 3 is Carla's review.
        row(main, 3).findViewById(R.id.btUpVote).performClick();
        settle();
        assertEquals("1", ((TextView) row(main, 3).findViewById(R.id.tvUpVote)).getText().toString());
        main.onBackPressed();
        openBeer(main, "Serra Azul Stout");
        // After a reload, the selected state and the count of 1 show that the server kept both
        // votes.
        assertTrue(row(main, 3).findViewById(R.id.btUpVote).isSelected());
        assertEquals("1", ((TextView) row(main, 3).findViewById(R.id.tvUpVote)).getText().toString());
        row(main, 1).findViewById(R.id.btHeaderReview).performClick();
        assertTrue(row(main, 3).findViewById(R.id.btUpVote).isSelected());
        assertEquals("1", ((TextView) row(main, 3).findViewById(R.id.tvUpVote)).getText().toString());
    }

    @Test
    public void reportErrorChecksTheTextThenThanks() {
        MainActivity main = loginAndOpen(0);
        openBeer(main, "Serra Azul Pilsen");
        ListView list = view(main, R.id.listView);
        // The report button sits in the list's last row.
        row(main, list.getAdapter().getCount() - 1).findViewById(R.id.btReportError).performClick();
        waitForTop(main, ReportErrorFragment.class);
        // The form names the beer it reports on.
        assertTrue(texts(top(main).getView()).contains("correção para Serra Azul Pilsen"));
        tap(main, R.id.btSend);
        assertEquals("Por favor, preencha o campo com sua sugestão! =)", last().getStringExtra("message"));
        ((EditText) view(main, R.id.etComment)).setText("O IBU é 15.");
        tap(main, R.id.btSend);
        waitForTop(main, BeerFragment.class);
        // Once the report is sent, the beer page is back on top and the thanks is the newest
        // message.
        assertEquals("Suas sugestões serão avaliadas pelo nosso moderador e incluídas no beHoppy assim que possível!", last().getStringExtra("message"));
    }

    @Test
    public void suggestNewBeerFromSearchSendsItAndReturns() {
        MainActivity main = loginAndOpen(0);
        tab(main, 3);
        // The add button on search opens the same report form, worded for a new beer, and sending
        // it returns to search.
        tap(main, R.id.btAdd);
        waitForTop(main, ReportErrorFragment.class);
        assertTrue(texts(top(main).getView()).contains("uma nova cerveja"));
        ((EditText) view(main, R.id.etComment)).setText("Falta a Serra Azul Weiss.");
        tap(main, R.id.btSend);
        waitForTop(main, SearchFragment.class);
        assertEquals("Suas sugestões serão avaliadas pelo nosso moderador e incluídas no beHoppy assim que possível!", last().getStringExtra("message"));
    }

    @Test
    public void withoutAccountBeerActionsOpenLoginAndBuyWithoutLinkDoesNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Skipping login continues without an account; `openNext` then opens MainActivity from the
        // intent this starts.
        click(login, R.id.btnPular);
        MainActivity main = openNext(login);
        openBeer(main, "Serra Azul Stout");
        assertTrue(texts(row(main, 0)).contains("Avaliação (2)")); // loaded as user 0
        // Each pair is a row position and a button id on that row; each tap must open login
        // instead of acting.
        int[][] gated = {{0, R.id.btJaBebi}, {0, R.id.btQuero}, {0, R.id.btRate}, {3, R.id.btUpVote}, {5, R.id.btReportError}};
        for (int[] tap : gated) {
            row(main, tap[0]).findViewById(tap[1]).performClick();
            settle();
            // This also takes the login intent out of the started list, so the next pass checks
            // only its own tap.
            assertLoginOpened(main);
        }
        // The gated tap did not mark the beer as tasted.
        assertFalse(checked(main, R.id.btJaBebi));
        ListView list = view(main, R.id.listView);
        list.performItemClick(row(main, 2), 2, 2); // the "rate it" prompt
        assertLoginOpened(main);
        row(main, 0).findViewById(R.id.btComprar).performClick();
        // On this beer, buy starts nothing at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        tap(main, R.id.btAdd);
        waitForTop(main, ReportErrorFragment.class);
        ((EditText) view(main, R.id.etComment)).setText("Falta uma cerveja.");
        tap(main, R.id.btSend);
        // The suggestion form lets the text be typed but asks for login when it is sent.
        assertLoginOpened(main);
    }

    @Test
    public void offlineOrUnreachableServerShowsTheMessageAndLosesNoPage() {
        MainActivity main = loginAndOpen(0);
        // A next page asked offline is asked again once online, on popular and on search.
        final ListView popular = view(main, R.id.listView);
        online(false);
        // Offline, the request for the next page queues the offline message instead of data.
        scrollToEnd(popular);
        assertEquals(OFFLINE, last().getStringExtra("message"));
        online(true);
        scrollToEnd(popular);
        waitFor(() -> popular.getFooterViewsCount() == 0 && popular.getAdapter().getCount() > 11);
        // Waiting for more than 11 rows and then asserting exactly 21 makes a page loaded twice,
        // or one lost, show up as a wrong count.
        assertEquals(21, popular.getAdapter().getCount());
        tab(main, 3);
        final ListView search = view(main, R.id.listView);
        waitFor(() -> search.getAdapter().getCount() == 10);
        online(false);
        scrollToEnd(search);
        online(true);
        scrollToEnd(search);
        waitFor(() -> search.getFooterViewsCount() == 0 && search.getAdapter().getCount() > 10);
        // Search gets the same treatment: page 2 comes after the second scroll online, giving 20
        // rows.
        assertEquals(20, search.getAdapter().getCount());

        openBeer(main, "Serra Azul Pilsen"); // not tasted; Bruno's rating in row 3
        online(false);
        // Messages already recorded are counted, so each offline tap must add exactly one more.
        int shown = seen.size();
        row(main, 0).findViewById(R.id.btJaBebi).performClick();
        settle();
        assertEquals(shown + 1, seen.size());
        assertEquals(OFFLINE, last().getStringExtra("message"));
        row(main, 3).findViewById(R.id.btUpVote).performClick();
        settle();
        assertEquals(shown + 2, seen.size());
        assertEquals(OFFLINE, last().getStringExtra("message"));
        assertFalse(checked(main, R.id.btJaBebi));
        // An empty count means no vote was recorded for Bruno's rating while offline.
        assertEquals("", ((TextView) row(main, 3).findViewById(R.id.tvUpVote)).getText().toString());
        online(true);
        // The device is online again, but with the server stopped the request fails. That queues
        // the communication error rather than the offline message.
        server.stop();
        row(main, 0).findViewById(R.id.btJaBebi).performClick();
        // The failure arrives asynchronously, so the test waits for it.
        waitFor(() -> "Problemas ao se comunicar com o serviço, tente novamente mais tarde!".equals(last().getStringExtra("message")));
    }

    // ---- helpers

    private void tap(MainActivity main, int id) {
        // `settle()` lets any request the click started finish and its reply run.
        view(main, id).performClick();
        settle();
    }

    /** Finds a beer on the search tab and opens its page. */
    private void openBeer(MainActivity main, String query) {
        tab(main, 3);
        final ListView list = view(main, R.id.listView);
        ((EditText) view(main, R.id.etBusca)).setText(query);
        // The query must match exactly one beer, and that row sits at position 0.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForTop(main, BeerFragment.class);
        settle();
    }

    private void scrollToEnd(ListView list) {
        // Going to the top first makes the jump to the last row a fresh scroll, even when the list
        // already sits at its end, so the scroll listener asks for the next page.
        list.setSelection(0);
        settle();
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
    }

    /** The row at a position of the list on top, scrolled into view. */
    private View row(MainActivity main, int position) {
        ListView list = view(main, R.id.listView);
        // Only rows in view exist as child views, so the list scrolls to the position first.
        list.setSelection(position);
        settle();
        // A child index counts from the first visible row. For example, position 13 with row 10
        // first visible is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tasted/wanted button is on when it shows its check icon. */
    private boolean checked(MainActivity main, int id) {
        // Index 0 of the compound drawables is the left icon; the button counts as on when that
        // icon is set.
        return ((Button) row(main, 0).findViewById(id)).getCompoundDrawables()[0] != null;
    }

    private Intent last() {
        // Null before any message was recorded.
        return seen.isEmpty() ? null : seen.get(seen.size() - 1);
    }

    private void assertLoginOpened(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen gets tab −1. A missing extra would read as the default 0 and fail here.
        assertEquals(-1, next.getIntExtra("tab", 0));
    }

    private static String repeat(char c, int n) {
        // The new array holds n '\0' characters, each replaced by `c`; for example, ('c', 3) gives
        // "ccc".
        return new String(new char[n]).replace('\0', c);
    }

    /** A rating made on the server by a new user (the server makes one for an unknown token). */
    private void rateAsNewUser(String token, long beer) throws Exception {
        // The api_key of the login reply is what authorizes the rating that follows.
        String key = send("/login", "access_token=" + token, null);
        send("/beers/" + beer + "/rating", "score=4&comment=Boa", key);
    }
}

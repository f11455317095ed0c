/*
 * Drives the rewards screens reached from the logged-in user's profile under Robolectric. These
 * cover the badge list and dialog, the ranking with its period chooser, the Saiba Mais level page,
 * the how-to-earn help, the monthly statement and its detail, and the redeem flow with its field
 * checks. Most tests start from profile(), which waits until the profile's rank button is
 * clickable, then move with tap, which clicks a view on the top screen and runs the main looper's
 * pending work. Dialogs are read through ShadowDialog's latest dialog. Errors are read through
 * lastMessageInFull, which formats the newest queued in-app message as type|title|message. Paging
 * tests lean on the inherited refreshWhileNextPageLoads and scrollToEndOfflineThenOnline helpers.
 */
package cyrotec.behoppy;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cyrotec.behoppy.bean.HoEvent;
import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.BadgeFragment;
import cyrotec.behoppy.ui.BadgeListFragment;
import cyrotec.behoppy.ui.DetalheExtratoFragment;
import cyrotec.behoppy.ui.DetalheExtratoListFragment;
import cyrotec.behoppy.ui.ExtratoFragment;
import cyrotec.behoppy.ui.GanharPontosFragment;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.ui.RankingFragment;
import cyrotec.behoppy.ui.RedeemFragment;
import cyrotec.behoppy.ui.SaibaMaisFragment;
import cyrotec.behoppy.utils.Api;
import it.sephiroth.android.library.widget.HListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28-J33: badges, ranking, Saiba Mais, how to earn Hoppys, statement, redeem. */
public class RewardsTest extends AppTest {

    /**
     * Must match the app's offline text exactly, since it is compared inside whole formatted
     * messages.
     */
    private static final String OFFLINE = "Por favor, conecte-se na internet!";

    @Test
    public void badgeStripMovesThePagerAndACellOpensTheBadgeDialog() {
        MainActivity main = profile();
        tap(main, R.id.lBadges);
        waitForTop(main, BadgeListFragment.class);
        HListView strip = view(main, R.id.listView);
        // The fourth strip cell is Social; clicking it moves the pager to index 3.
        assertEquals("Social", text(cell(strip, 3), R.id.tvTitle));
        cell(strip, 3).performClick();
        ViewPager pager = view(main, R.id.vp_pages);
        assertEquals(3, pager.getCurrentItem());
        // The strip's cells are handed back as convert views: only the selected one stays bold.
        for (int i = 0; i < strip.getAdapter().getCount(); i++)
            assertEquals(i == 3 ? Typeface.BOLD : Typeface.NORMAL, ((TextView) cell(strip, i)).getTypeface().getStyle());
        // The grid of the current page loads two badges; the second one opens the badge dialog.
        final GridView grid = (GridView) page(pager).getView().findViewById(R.id.listView);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        settle();
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        View badge = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String shown = dialogText();
        // The dialog shows the unearned badge with its rule and, for the related earned badge, its
        // text.
        assertTrue(shown, shown.contains("Turma Grande") && shown.contains("Ainda não conquistado!") && shown.contains("Siga 5 amigos."));
        assertTrue(shown, shown.contains("Sociável") && shown.contains("Você seguiu seu primeiro amigo."));
        // A Criado em label with nothing after it must not appear.
        assertFalse(shown, shown.contains("Criado em \n"));
        badge.findViewById(R.id.btClose).performClick();
        // Closing hides the dialog; the ranking button then opens the ranking.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(main, R.id.btRanking);
        waitForTop(main, RankingFragment.class);
    }

    @Test
    public void rankingPeriodSwitchReloadsAndARowOpensThatUsersProfile() {
        MainActivity main = profile();
        tap(main, R.id.btRank);
        waitForTop(main, RankingFragment.class);
        final ListView rows = view(main, R.id.listView);
        // Seven rows are the header plus six users: the header holds the period button, and users
        // start at row 1.
        waitFor(() -> rows.getAdapter().getCount() == 7);
        settle();
        assertEquals("Últimos 365 dias", text(rows.getChildAt(0), R.id.btRanking));
        assertEquals("Ana Souza", text(rows.getChildAt(1), R.id.tvName));

        rows.getChildAt(0).findViewById(R.id.btRanking).performClick();
        // The chooser's third item switches to the last 24 hours and reloads, so a different user
        // leads with 10 hoppys.
        AlertDialog choose = dialog();
        assertTrue(texts(choose.getWindow().getDecorView()).contains("Ordenar por:"));
        choose.getListView().performItemClick(null, 2, 2);
        waitFor(() -> rows.getChildCount() > 1 && "Elisa Rocha".equals(text(rows.getChildAt(1), R.id.tvName)));
        assertEquals("Últimas 24 horas", text(rows.getChildAt(0), R.id.btRanking));
        assertEquals("10 hoppys", text(rows.getChildAt(1), R.id.tvHoppy));

        // The header row opens nothing; a user row opens that user's profile.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(top(main) instanceof RankingFragment);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        final ProfileFragment other = waitForTop(main, ProfileFragment.class);
        waitFor(() -> texts(other.getView()).contains("Sommelière de cervejas."));
        assertTrue(texts(other.getView()).contains("Elisa Rocha"));
    }

    @Test
    @Config(qualifiers = "h440dp") // the badge grid's third row is off the screen: its next page waits for a scroll
    public void rankingBadgesAndStatementAskAFailedPageAgainAndARefreshDuringALaterPageEndsOnPageOne() throws Exception {
        anaRatesElevenMoreBeers();
        for (int i = 0; i < 5; i++) {
            send("/login", "access_token=token-novo" + i, null); // 11 users: the ranking has a second page
        }
        MainActivity main = profile();
        tap(main, R.id.btRank);
        RankingFragment ranking = waitForTop(main, RankingFragment.class);
        final ListView rows = view(main, R.id.listView);
        waitFor(() -> rows.getFooterViewsCount() == 0 && rows.getAdapter().getCount() == 11); // header + 10
        // The leading user's name is kept to check that a refresh during the next page's load ends
        // back on page one.
        String first = ((HoUser) rows.getAdapter().getItem(1)).name;
        refreshWhileNextPageLoads(rows, ranking::callInitialPage);
        assertEquals(0, rows.getFooterViewsCount());
        assertEquals(11, rows.getAdapter().getCount());
        assertEquals(first, ((HoUser) rows.getAdapter().getItem(1)).name);
        // After scrolling to the end offline and coming back online, the second page adds the
        // eleventh user, giving twelve rows with the header.
        scrollToEndOfflineThenOnline(rows);
        waitFor(() -> rows.getFooterViewsCount() == 0 && rows.getAdapter().getCount() == 12);

        tap(main, R.id.btBadges);
        waitForTop(main, BadgeListFragment.class);
        BadgeFragment badges = (BadgeFragment) page(view(main, R.id.vp_pages));
        final GridView grid = (GridView) badges.getView().findViewById(R.id.listView);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        settle();
        // The count shown before the refresh must still be the count after it.
        int shown = grid.getAdapter().getCount();
        refreshWhileNextPageLoads(grid, badges::callInitialBeers); // the next page is empty
        assertEquals(shown, grid.getAdapter().getCount());
        main.onBackPressed();
        waitForTop(main, RankingFragment.class);

        tap(main, R.id.btExtrato);
        waitForTop(main, ExtratoFragment.class);
        final ListView months = view(main, R.id.listView);
        waitFor(() -> months.getAdapter().getCount() > 0);
        settle();
        months.performItemClick(months.getChildAt(0), 0, 0); // this month
        waitForTop(main, DetalheExtratoListFragment.class);
        DetalheExtratoFragment detail = (DetalheExtratoFragment) page(view(main, R.id.vp_pages));
        final ListView events = (ListView) detail.getView().findViewById(R.id.listView);
        // This month holds a full first page of ten events; the newest is kept to show that the
        // refresh ends on page one again.
        waitFor(() -> events.getFooterViewsCount() == 0 && events.getAdapter().getCount() == 10);
        long newest = ((HoEvent) events.getAdapter().getItem(0)).objID;
        refreshWhileNextPageLoads(events, detail::callInitialBeers);
        assertEquals(10, events.getAdapter().getCount());
        assertEquals(newest, ((HoEvent) events.getAdapter().getItem(0)).objID);
        scrollToEndOfflineThenOnline(events);
        // More than ten events after the online retry means the second page arrived.
        waitFor(() -> events.getFooterViewsCount() == 0 && events.getAdapter().getCount() > 10);
    }

    @Test
    public void saibaMaisShowsTheLevelTileAndItsButtonsOpenTheirScreens() {
        MainActivity main = profile();
        SaibaMaisFragment saiba = saibaMais(main);
        // Only the level tile at index 1 of the four is visible for this level.
        assertEquals("Meio Copo", text(saiba.getView(), R.id.tvLevel));
        int[] tiles = {R.id.slLevel1, R.id.slLevel2, R.id.slLevel3, R.id.slLevel4};
        for (int i = 0; i < 4; i++)
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, saiba.getView().findViewById(tiles[i]).getVisibility());
        // With the 128 Hoppys shown on the profile, 122 more make 250.
        assertEquals("Faltam 122 Hoppys para o próximo nível.", text(saiba.getView(), R.id.tvNext));

        // Each button pushes its screen, and back returns to Saiba Mais before the next button is
        // tapped.
        tap(main, R.id.btRanking);
        waitForTop(main, RankingFragment.class);
        main.onBackPressed();
        tap(main, R.id.btBadges);
        waitForTop(main, BadgeListFragment.class);
        main.onBackPressed();
        tap(main, R.id.btComoGanhar);
        waitForTop(main, GanharPontosFragment.class);
    }

    @Test
    public void ganharPontosShowsTheHelpWithoutTheTabBar() {
        MainActivity main = profile();
        tap(main, R.id.btRank);
        waitForTop(main, RankingFragment.class);
        tap(main, R.id.btInfo);
        final GanharPontosFragment help = waitForTop(main, GanharPontosFragment.class);
        // The help text loads asynchronously and includes the Hoppys for rating a beer.
        waitFor(() -> text(help.getView(), R.id.tvDescricao).contains("Como ganhar Hoppys"));
        assertTrue(text(help.getView(), R.id.tvDescricao).contains("Avaliar uma cerveja: 10 Hoppys"));
        // The help hides the tab bar; going back to the ranking shows it again.
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
        main.onBackPressed();
        settle();
        assertTrue(top(main) instanceof RankingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void ganharPontosOfflineAsksToRetryAndLoadsOnceOnline() {
        MainActivity main = profile();
        saibaMais(main);
        // Offline, opening the help queues the offline error with no title and shows a retry
        // dialog.
        online(false);
        tap(main, R.id.btComoGanhar);
        final GanharPontosFragment help = waitForTop(main, GanharPontosFragment.class);
        AlertDialog retry = dialog();
        assertEquals("error|null|" + OFFLINE, lastMessageInFull());
        String shown = texts(retry.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Atenção!") && shown.contains("Precisamos de internet para obtermos este conteúdo!"));
        // Retrying while still offline closes that dialog and opens a new one, hence
        // assertNotSame.
        press(retry, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(retry, dialog());

        online(true);
        // Once online, the retry loads the help and no dialog stays up.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(help.getView(), R.id.tvDescricao).contains("Como ganhar Hoppys"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ganharPontosServerFailureOffersToLeave() {
        MainActivity main = profile();
        saibaMais(main);
        // With the server stopped, the failure queues the generic message. The dialog's negative
        // button then leaves the help, back to Saiba Mais with the tab bar.
        server.stop();
        tap(main, R.id.btComoGanhar);
        waitForTop(main, GanharPontosFragment.class);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("error|null|Problemas ao se comunicar com o serviço, tente novamente mais tarde!", lastMessageInFull());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertTrue(top(main) instanceof SaibaMaisFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void statementMonthOpensTheDetailOnThatMonth() {
        MainActivity main = profile();
        final ExtratoFragment extrato = extrato(main);
        // 128 Hoppys convert to R$ 6,40, five centavos each, the same rate that makes 100 Hoppys
        // worth R$ 5,00 on the redeem form.
        assertEquals("R$ 6,40", text(extrato.getView(), R.id.tvHoppyConverted));
        final ListView months = view(main, R.id.listView);
        waitFor(() -> months.getAdapter().getCount() >= 3);
        settle();
        // Tapping the second month opens the detail screen on the matching pager page. It is
        // titled with that month's Hoppys, and the page's statement argument is that month.
        HoStatement tapped = (HoStatement) months.getAdapter().getItem(1);
        months.performItemClick(months.getChildAt(1), 1, 1);
        waitForTop(main, DetalheExtratoListFragment.class);
        ViewPager pager = view(main, R.id.vp_pages);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(String.valueOf(tapped.hoppys), text(top(main).getView(), R.id.tvTitle));
        final DetalheExtratoFragment page = (DetalheExtratoFragment) page(pager);
        assertEquals(tapped.month, ((HoStatement) page.getArguments().getParcelable("statement")).month);
        final ListView rows = (ListView) page.getView().findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        settle();
        // The first event row shows the event's titleProfile, which must not be empty.
        HoEvent event = (HoEvent) rows.getAdapter().getItem(0);
        assertFalse(event.titleProfile.isEmpty());
        assertEquals(event.titleProfile, text(rows.getChildAt(0), R.id.tvTitle));

        HoStatement first = (HoStatement) months.getAdapter().getItem(0);
        // With the detail screen on top, the listView id now names its HListView month strip. Its
        // first cell moves the pager back to page 0 and the title to the first month's Hoppys.
        cell((HListView) view(main, R.id.listView), 0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(String.valueOf(first.hoppys), text(top(main).getView(), R.id.tvTitle));
    }

    @Test
    public void statementOfflineShowsPlaceholdersAndRefusesToRedeem() {
        MainActivity main = profile();
        tap(main, R.id.btRank);
        waitForTop(main, RankingFragment.class);
        settle();
        // Going offline only after the ranking has loaded, the statement shows - for the balance
        // and queues the offline error, and redeem is refused with a dialog.
        online(false);
        tap(main, R.id.btExtrato);
        ExtratoFragment extrato = waitForTop(main, ExtratoFragment.class);
        assertEquals("-", text(extrato.getView(), R.id.tvHoppy));
        assertEquals("error|null|" + OFFLINE, lastMessageInFull());
        tap(main, R.id.btRedeem);
        assertTrue(dialogText().contains("No momento não estamos resgatando."));
    }

    @Test
    public void redeemBelowTheMinimumShowsTheServersReason() {
        // This user's balance is below the minimum, so redeem shows the server's reason and no
        // Prosseguir option.
        Intent next = shadowOf(login("token-felipe")).getNextStartedActivity();
        next.putExtra("tab", 4);
        MainActivity main = loaded(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        extrato(main);
        tap(main, R.id.btRedeem);
        String shown = dialogText();
        assertTrue(shown, shown.contains("Você precisa de pelo menos 100 Hoppys para resgatar.") && !shown.contains("Prosseguir"));
    }

    @Test
    public void validRedeemLowersTheBalanceAndShowsSuccess() {
        MainActivity main = profile();
        extrato(main);
        tap(main, R.id.btRedeem);
        // The negative button of the redeem warning opens the store sign-up page in a browser; the
        // positive one, through openRedeem, opens the form.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals("http://emporio.example.com/cadastro", browser.getDataString());
        RedeemFragment redeem = openRedeem(main);
        edit(main, R.id.etRedeem, "100");
        // 100 Hoppys at five centavos each make R$ 5,00.
        assertEquals("Total: R$ 5,00", text(redeem.getView(), R.id.tvLimit));
        edit(main, R.id.etStoreLogin, "ana@emporio.com.br");
        edit(main, R.id.etCpf, "52998224725");
        // The CPF field is masked in the usual 000.000.000-00 form while typed.
        assertEquals("529.982.247-25", text(redeem.getView(), R.id.etCpf));
        tap(main, R.id.btRedeem);
        waitFor(() -> dialogText().contains("Sucesso!"));
        // The balance drops from 128 to 28, both on the form and in Api's user, and the statement
        // shows it once the success dialog is accepted.
        assertEquals("28", text(redeem.getView(), R.id.tvBalance));
        assertEquals(28, Api.getInstance().user.countHoppys);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        final ExtratoFragment extrato = waitForTop(main, ExtratoFragment.class);
        waitFor(() -> "28".equals(text(extrato.getView(), R.id.tvHoppy)));
    }

    @Test
    public void redeemLeftBeforeTheReplyKeepsTheNewBalance() {
        Intent next = shadowOf(login("token-ana")).getNextStartedActivity();
        next.putExtra("tab", 4);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = loaded(screen.get());
        extrato(main);
        tap(main, R.id.btRedeem);
        openRedeem(main);
        edit(main, R.id.etRedeem, "100");
        edit(main, R.id.etStoreLogin, "ana@emporio.com.br");
        edit(main, R.id.etCpf, "52998224725");
        view(main, R.id.btRedeem).performClick();
        screen.pause().stop().destroy(); // the screen is closed before the reply arrives
        // Api's user gets the new balance even though the screen that sent the request is gone.
        waitFor(() -> Api.getInstance().user.countHoppys == 28);
    }

    @Test
    public void redeemChecksEachFieldWithItsOwnMessageAndSendsNothing() {
        MainActivity main = profile();
        extrato(main);
        tap(main, R.id.btRedeem);
        openRedeem(main);
        String amount = "error|Valor inválido|";
        // Checks run in order: amount missing, amount outside 100 to 1.000, amount above the 128
        // balance, then the e-mail, then the CPF. Each refusal queues an error titled for its
        // field.
        assertEquals(amount + "Por favor, informe quantos hoppys deseja resgatar.", submit(main, "", "", ""));
        assertEquals(amount + "O resgate deve ser entre 100 e 1.000 hoppys.", submit(main, "99", "", ""));
        assertEquals(amount + "Você possui apenas 128 hoppys.", submit(main, "129", "", ""));
        String email = "error|E-mail inválido|Informe o e-mail da sua conta no Empório da Cerveja.";
        assertEquals(email, submit(main, "100", "", ""));
        // An address without @ is treated like an empty one.
        assertEquals(email, submit(main, "100", "ana.emporio.com.br", ""));
        String cpf = "error|CPF inválido|Por favor, informe um CPF válido.";
        assertEquals(cpf, submit(main, "100", "ana@emporio.com.br", ""));
        // A CPF off by its last check digit and one made of a single repeated digit are both
        // refused.
        assertEquals(cpf, submit(main, "100", "ana@emporio.com.br", "52998224724"));
        assertEquals(cpf, submit(main, "100", "ana@emporio.com.br", "11111111111"));

        online(false);
        // A valid form sent offline is refused with the untitled offline error.
        assertEquals("error|null|" + OFFLINE, submit(main, "100", "ana@emporio.com.br", "52998224725"));
        online(true);
        server.stop();
        // With the server stopped, the request fails with the generic text and the balance stays
        // at 128.
        submit(main, "100", "ana@emporio.com.br", "52998224725");
        waitFor(() -> lastMessageInFull().endsWith("tente novamente mais tarde!"));
        assertEquals(128, Api.getInstance().user.countHoppys);
    }

    // ---- helpers

    /** Ana's own profile (tab 4), loaded. */
    private MainActivity profile() {
        return loaded(loginAndOpen(4));
    }

    private MainActivity loaded(final MainActivity main) {
        // The rank button becoming clickable is the sign that the profile has finished loading.
        waitFor(() -> top(main) instanceof ProfileFragment && view(main, R.id.btRank).isClickable());
        return main;
    }

    private SaibaMaisFragment saibaMais(MainActivity main) {
        tap(main, R.id.btSettings);
        // The second settings item opens Saiba Mais.
        dialog().getListView().performItemClick(null, 1, 1);
        return waitForTop(main, SaibaMaisFragment.class);
    }

    private ExtratoFragment extrato(MainActivity main) {
        tap(main, R.id.btRedeem);
        final ExtratoFragment extrato = waitForTop(main, ExtratoFragment.class);
        // The balance shows - until the statement loads.
        waitFor(() -> !"-".equals(text(extrato.getView(), R.id.tvHoppy)));
        settle();
        return extrato;
    }

    /** Accepts the "Atenção!" dialog of the statement's redeem button. */
    private RedeemFragment openRedeem(MainActivity main) {
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        return waitForTop(main, RedeemFragment.class);
    }

    /** Fills the redeem form, taps Resgatar and returns the newest queued message. */
    private String submit(MainActivity main, String amount, String login, String cpf) {
        edit(main, R.id.etRedeem, amount);
        edit(main, R.id.etStoreLogin, login);
        edit(main, R.id.etCpf, cpf);
        tap(main, R.id.btRedeem);
        return lastMessageInFull();
    }

    /** Taps a button of the screen on top (ids repeat across the tabs' screens). */
    private void tap(MainActivity main, int id) {
        view(main, id).performClick();
        // Idling the main looper runs work the click posted, so callers can check the result at
        // once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void edit(MainActivity main, int id, String value) {
        ((EditText) view(main, id)).setText(value);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View cell(HListView strip, int i) {
        // Assumes the strip's nesting: the first child, then its first child, then cell i.
        return ((ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getChildAt(i);
    }

    private static android.support.v4.app.Fragment page(ViewPager pager) {
        // Asks the pager's adapter for the item at the current position.
        return (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** type|title|message of the newest in-app message. */
    private static String lastMessageInFull() {
        List<Intent> queue = Api.getInstance().messages;
        // Fails with an index error when no message is queued; a null title prints as null, as in
        // error|null|...
        Intent m = queue.get(queue.size() - 1);
        return m.getStringExtra("type") + "|" + m.getStringExtra("title") + "|" + m.getStringExtra("message");
    }
}

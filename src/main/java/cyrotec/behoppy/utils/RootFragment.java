/*
 * Base fragment for tab screens, giving each a stack of pushed screens held by its child fragment
 * manager in the container built by wrapFragmentMainLayout. The goTo methods pack their arguments
 * into a Bundle and call goToFragment, which replaces the container's content and records a
 * back-stack entry; goBack pops the parent's stack, the one this fragment was pushed on.
 * getLastChild follows the pushed screens down to the deepest one, which didAppear reports to
 * analytics. Tab-level moves go through the CarouselFragment held by MainActivity. A subclass must
 * return its view wrapped by wrapFragmentMainLayout before anything is pushed on it, or the
 * container id is not found.
 */
package cyrotec.behoppy.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.bean.HoBadgeCategory;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoCotation;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.bean.HoRating;
import cyrotec.behoppy.bean.HoReview;
import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.BadgeListFragment;
import cyrotec.behoppy.ui.BeerFragment;
import cyrotec.behoppy.ui.DetalheExtratoListFragment;
import cyrotec.behoppy.ui.EditarPerfilFragment;
import cyrotec.behoppy.ui.ExtratoFragment;
import cyrotec.behoppy.ui.GanharPontosFragment;
import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.ProfileBeerFragment;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.ui.RankingFragment;
import cyrotec.behoppy.ui.RateBeerFragment;
import cyrotec.behoppy.ui.RedeemFragment;
import cyrotec.behoppy.ui.ReportErrorFragment;
import cyrotec.behoppy.ui.ReviewBeerFragment;
import cyrotec.behoppy.ui.SaibaMaisFragment;
import cyrotec.behoppy.ui.ScannerAfterFragment;
import cyrotec.behoppy.ui.ScannerAnswerNoFragment;
import cyrotec.behoppy.ui.ScannerWaitFragment;
import cyrotec.behoppy.ui.dialogs.BadgeListDialog;

/**
 * Base of every screen inside a tab. Each fragment keeps the screens pushed on it in its own child
 * fragment manager, inside the view with id fragment_mainLayout.
 */
public class RootFragment extends Fragment implements OnBackPressListener, AnalyticsUtil.GaScreen {

    protected View convertView;

    /**
     * Generic so the typed fragment comes back for chaining; the arguments are replaced by a
     * Bundle holding only "user".
     */
    public static <T extends Fragment> T withArgsUser(T fragment, HoUser user) {
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pushed screens are added to this FrameLayout on top of the wrapped view, which stays
     * underneath.
     */
    public View wrapFragmentMainLayout(View view) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(R.id.fragment_mainLayout);
        frameLayout.addView(view);
        return frameLayout;
    }

    @Override
    public boolean onBackPressed() {
        return new BackPressImpl(this).onBackPressed();
    }

    @Override
    public RootFragment getLastChild() {
        // With root A having pushed B and B having pushed C, A.getLastChild() returns C; a
        // fragment that is not added returns itself without touching its child manager.
        Fragment child = isAdded() ? getChildFragmentManager().findFragmentById(R.id.fragment_mainLayout) : null;
        return child instanceof RootFragment ? ((RootFragment) child).getLastChild() : this;
    }

    @Override
    public String gaScreenName() {
        // No screen name by default; subclasses return their own.
        return null;
    }

    public void didAppear() {
        // Reports the deepest pushed screen, not this tab root.
        if (isAdded())
            AnalyticsUtil.trackScreen(getLastChild());
    }

    public void didDisappear() {
    }

    public void openAlbum() {
    }

    private CarouselFragment carousel() {
        // Null when hosted by any other activity; showTab ignores the call in that case.
        return getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).carouselFragment : null;
    }

    public void showTab(boolean show) {
        CarouselFragment carousel = carousel();
        if (carousel != null)
            carousel.showTab(show);
    }

    public RootFragment getVisibleFragment() {
        return carousel().getVisibleFragment();
    }

    //Pilha
    public void goToFragment(RootFragment fragment) {
        if (isAdded()) {
            // Replacing with a back-stack entry lets a pop restore the previous screen;
            // commitAllowingStateLoss lets the push run even after state was saved, at the cost of
            // the push not being restored.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_mainLayout, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            AnalyticsUtil.trackScreen(fragment);
        }
    }

    private void goToFragment(RootFragment fragment, Bundle args) {
        // Arguments go in before the transaction, as a fragment cannot take new arguments once
        // attached.
        fragment.setArguments(args);
        goToFragment(fragment);
    }

    public void goBack() {
        Fragment parent = getParentFragment();
        if (parent instanceof RootFragment && parent.isAdded()) {
            // popBackStackImmediate runs synchronously, so the parent's onResume and the tracking
            // below see this screen already removed.
            parent.getChildFragmentManager().popBackStackImmediate();
            parent.onResume();
            AnalyticsUtil.trackScreen((RootFragment) parent);
        }
    }

    public void goBackAndBackToTab() {
        // Read before goBack so the tab switch runs after this screen is popped.
        CarouselFragment carousel = carousel();
        goBack();
        carousel.backToTab();
    }

    public void goBackToRootAndGoBackToTab() {
        CarouselFragment carousel = carousel();
        // previewTabToGo is read before popping, as popTabRootAndGoToTab may change the carousel's
        // state.
        int tab = carousel.previewTabToGo;
        carousel.popTabRootAndGoToTab(carousel.pager.getCurrentItem(), tab);
    }

    public void goBackScanAndGoToSearch() {
        // Tab indexes follow ViewPagerAdapter: 2 is the scan tab and 3 the search tab.
        carousel().popTabRootAndGoToTab(2, 3);
    }

    public void goBackAndGoToBeer(HoBeer beer) {
        carousel().popRootAndGoToBeer(beer);
    }

    // O fragment de baixo recebe o clique do album depois de voltar
    public void goBackAndClickAlbum() {
        // Captured before goBack, since once popped this fragment may no longer report a parent.
        Fragment parent = getParentFragment();
        goBack();
        if (parent instanceof RootFragment)
            ((RootFragment) parent).openAlbum();
    }

    public void goToTabRoot(int tab) {
        carousel().popToTabRoot(tab);
    }

    public void goToSearch() {
        carousel().goToSearchDeepLink();
    }

    public void goToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // A tab of -1 marks a login asked for by an action; the account test checks that the main
        // screen stays open and the login screen finishes after logging in.
        intent.putExtra("tab", -1);
        startActivity(intent);
    }

    //Cervejas
    public void goToBeer(HoBeer beer) {
        // A null beer pushes nothing.
        if (beer != null) {
            Bundle args = new Bundle();
            args.putParcelable("beer", beer);
            goToFragment(new BeerFragment(), args);
        }
    }

    public void goToRating(HoBeer beer, HoRating rating) {
        Bundle args = new Bundle();
        args.putParcelable("beer", beer);
        args.putParcelable("rating", rating);
        goToFragment(new RateBeerFragment(), args);
    }

    public void goToReview(HoBeer beer, HoReview review) {
        Bundle args = new Bundle();
        args.putParcelable("beer", beer);
        args.putParcelable("review", review);
        goToFragment(new ReviewBeerFragment(), args);
    }

    public void goToReportError(HoBeer beer) {
        Bundle args = new Bundle();
        args.putParcelable("beer", beer);
        goToFragment(new ReportErrorFragment(), args);
    }

    // Sugestao de cerveja nova: a tela de erro com uma cerveja de id 0
    public void goToSuggest() {
        // A fresh HoBeer with only its name set.
        HoBeer beer = new HoBeer();
        beer.name = "uma nova cerveja";
        goToReportError(beer);
    }

    //Perfil
    public void goToUserProfile(HoUser user) {
        goToFragment(withArgsUser(new ProfileFragment(), user));
    }

    public void goToProfileBeer(HoUser user) {
        goToFragment(withArgsUser(new ProfileBeerFragment(), user));
    }

    public void goToRanking(HoUser user) {
        goToFragment(withArgsUser(new RankingFragment(), user));
    }

    public void goToSaibaMais(HoUser user) {
        goToFragment(withArgsUser(new SaibaMaisFragment(), user));
    }

    public void goToEditarPerfil() {
        goToFragment(new EditarPerfilFragment());
    }

    public void goToBadges(HoUser user) {
        // Copied so the fallback category is never added to the user's own list; user itself must
        // not be null.
        ArrayList<HoBadgeCategory> categories = new ArrayList<>();
        if (user.listCategories != null)
            categories.addAll(user.listCategories);
        // Sem categorias, uma unica pagina "Todas"
        if (categories.isEmpty())
            categories.add(HoBadgeCategory.GetObjectJson(new JSONObject()));

        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelableArrayList("badgeCategories", categories);
        // The badge screen always opens on the first category page.
        args.putInt("selectedPosition", 0);
        goToFragment(new BadgeListFragment(), args);
    }

    public void goToBadgesDialog(ArrayList<HoBadge> badges, int position) {
        // Final so the click listener can dismiss this same dialog.
        final BadgeListDialog dialog = new BadgeListDialog(getContext());
        dialog.carregarBadges(badges, position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).show();
    }

    //Hoppys
    public void goToExtrato(HoUser user, HoCotation cotation) {
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelable("cotation", cotation);
        goToFragment(new ExtratoFragment(), args);
    }

    public void goToDetalheExtrato(HoUser user, ArrayList<HoStatement> statements, int position) {
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelableArrayList("statements", statements);
        // position picks which statement the detail screen opens on.
        args.putInt("selectedPosition", position);
        goToFragment(new DetalheExtratoListFragment(), args);
    }

    public void goToRedeem(HoUser user, HoCotation cotation) {
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelable("cotation", cotation);
        goToFragment(new RedeemFragment(), args);
    }

    public void goToGanharPontos() {
        goToFragment(new GanharPontosFragment());
    }

    //Scan
    public void goToScanSuccess(HoBeer beer, HoPost post) {
        Bundle args = new Bundle();
        args.putParcelable("beer", beer);
        args.putParcelable("post", post);
        goToFragment(new ScannerAfterFragment(), args);
    }

    public void goToScanError(HoPost post, boolean fromScan) {
        // Opens the waiting screen; fromScan tells it whether the post came straight from a scan.
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putBoolean("fromScan", fromScan);
        goToFragment(new ScannerWaitFragment(), args);
    }

    public void goToScanAnswerNo(HoPost post, boolean fromScan) {
        Bundle args = new Bundle();
        args.putParcelable("post", post);
        args.putBoolean("fromScan", fromScan);
        goToFragment(new ScannerAnswerNoFragment(), args);
    }

    public void shareImage(Bitmap image) {
        // insertImage stores the bitmap in the device's media store and returns a content URI
        // string, so the shared image also stays in the gallery.
        String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), image, "beHoppy", null);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        startActivity(Intent.createChooser(intent, "Compartilhar"));
    }
}

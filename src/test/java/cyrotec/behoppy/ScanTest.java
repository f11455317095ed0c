/*
 * Robolectric tests of the scan tab and of the profile's scanned-photo list, each driving the real
 * MainActivity after a login. Photos reach the scanner only through the album path: pickPhoto taps
 * the album button and answerAlbum answers the pending GET_CONTENT request with bytes registered
 * under a content URI, so the stub backend either matches a known label image or refuses the
 * photo. Tests then tap through the result, answer-no and wait screens and check which fragment
 * ends on top. On the scanned list, sheet taps a row and reads the options of the latest
 * AlertDialog, and choose must follow it because it acts on that same dialog. openScan presets the
 * tutorial flag and permissions before login so the tab opens straight on the scanner.
 */
package cyrotec.behoppy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.ui.BeerFragment;
import cyrotec.behoppy.ui.MainActivity;
import cyrotec.behoppy.ui.NoPermissionFragment;
import cyrotec.behoppy.ui.PopularFragment;
import cyrotec.behoppy.ui.ProfileBeerFragment;
import cyrotec.behoppy.ui.ScanFragment;
import cyrotec.behoppy.ui.ScanTutorialFragment;
import cyrotec.behoppy.ui.ScannedFragment;
import cyrotec.behoppy.ui.ScannerAfterFragment;
import cyrotec.behoppy.ui.ScannerAnswerNoFragment;
import cyrotec.behoppy.ui.ScannerWaitFragment;
import cyrotec.behoppy.ui.SearchFragment;
import cyrotec.behoppy.ui.adapters.ScanAdapter;
import cyrotec.behoppy.utils.ScanUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14-J16: scan a label, the scan result screens, my scanned photos. */
public class ScanTest extends AppTest {

    /**
     * The three permissions are granted or denied together, both by the helpers and by tests that
     * change the grant state midway through a flow.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void firstScanShowsTheTutorialAsksPermissionsPreviewsAndMatchesAKnownLabelFromTheAlbum() {
        MainActivity main = loginAndOpen(0);
        tab(main, 2);
        waitForTop(main, ScanTutorialFragment.class);
        // back from the unseen tutorial leaves the tab; the next visit shows it again
        main.onBackPressed();
        settle();
        assertTrue(top(main) instanceof PopularFragment);
        tab(main, 2);
        waitForTop(main, ScanTutorialFragment.class);
        // Two Continue taps get through the tutorial; only after them is a permission request
        // expected on the activity shadow.
        view(main, R.id.btContinue).performClick();
        view(main, R.id.btContinue).performClick();
        settle();
        // The requested permissions come back as an array, so list() wraps it to check membership.
        assertTrue(list(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        answerPermissions(main, true);
        ScanFragment scan = (ScanFragment) top(main);
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
        SurfaceView preview = view(main, R.id.svCamera);
        // The fake surface holder does not create a surface by itself here, so each registered
        // callback is called by hand to let the fragment open and start its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is read from the fragment's private field, kept so that its release can be
        // checked after the result screen opens.
        Camera camera = camera(scan);
        assertTrue(shadowOf(camera).isPreviewing());

        // Label 1 is a stub backend image that the backend matches to a known beer, so the flow
        // ends on the match screen.
        pickPhoto(main, label(1));
        ScannerAfterFragment after = waitForTop(main, ScannerAfterFragment.class);
        assertTrue(texts(after.getView()).contains("Serra Azul IPA"));
        // the result screen covers the preview: the camera is let go
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void refusedPermissionsOpenNoPermissionUntilTheyAreGranted() {
        // With the tutorial marked as seen, the tab goes directly to the permission request, which
        // is then refused.
        ScanUtils.editShowedTutorial(context, true);
        MainActivity main = loginAndOpen(0);
        tab(main, 2);
        answerPermissions(main, false);
        waitForTop(main, NoPermissionFragment.class);
        // Ok while still refused leaves the scan tab
        view(main, R.id.btContinue).performClick();
        settle();
        assertTrue(main.carouselFragment.getVisibleFragment() instanceof PopularFragment);

        // Asked once already: the next visit shows NoPermissionFragment at once; granted, Ok opens the scanner
        tab(main, 2);
        waitForTop(main, NoPermissionFragment.class);
        // Permissions are granted on the application shadow without answering any request, so only
        // the Ok tap makes the screen check them again.
        shadowOf((Application) context).grantPermissions(PERMISSIONS);
        view(main, R.id.btContinue).performClick();
        settle();
        assertTrue(top(main) instanceof ScanFragment);
    }

    @Test
    public void aCapturedPhotoIsUploadedAndRefusalsShowTheirMessage() {
        MainActivity main = openScan();
        // the camera shadow takes an empty picture, which the server refuses
        view(main, R.id.btCapture).performClick();
        waitFor(() -> "Envie uma foto.".equals(lastMessage()));
        assertTrue(top(main) instanceof ScanFragment);

        // With the connection off, the album pick gets the connection message and the scanner
        // stays on top.
        online(false);
        pickPhoto(main, label(1));
        assertEquals("Por favor, conecte-se na internet!", lastMessage());
        // close leaves the tab and its camera
        view(main, R.id.btClose).performClick();
        settle();
        assertTrue(top(main) instanceof PopularFragment);
        // After close, the scan tab root is still present but its camera field is null.
        assertNull(camera(scanTab(main)));
    }

    @Test
    public void matchCloseReturnsToThePreviousTabAndYesOpensTheBeerPage() {
        MainActivity main = openScan();
        pickPhoto(main, label(1));
        waitForTop(main, ScannerAfterFragment.class);
        view(main, R.id.btClose).performClick();
        settle();
        assertTrue(top(main) instanceof PopularFragment);

        tab(main, 2);
        pickPhoto(main, label(1));
        waitForTop(main, ScannerAfterFragment.class);
        view(main, R.id.btYes).performClick();
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> texts(beer.getView()).contains("Serra Azul IPA"));
        // The beer page is pushed over the scan tab, so the carousel still shows that tab
        // underneath.
        assertTrue(main.carouselFragment.getVisibleFragment() instanceof ScanFragment);
    }

    @Test
    public void answeringNoSendsVerificationAndAnswerNoRedoesSearchesOrCloses() {
        MainActivity main = openScan();
        pickPhoto(main, label(1));
        waitForTop(main, ScannerAfterFragment.class);
        online(false);
        view(main, R.id.btNotBeer).performClick();
        assertEquals("Por favor, conecte-se na internet!", lastMessage());
        assertTrue(top(main) instanceof ScannerAfterFragment);
        online(true);
        view(main, R.id.btNotBeer).performClick();
        waitForTop(main, ScannerAnswerNoFragment.class);
        view(main, R.id.btRedo).performClick();
        settle();
        assertTrue(top(main) instanceof ScanFragment);

        // Each round uses a different label so every answer-no path starts from a fresh match.
        pickPhoto(main, label(2));
        waitForTop(main, ScannerAfterFragment.class);
        view(main, R.id.btDontKnow).performClick();
        waitForTop(main, ScannerAnswerNoFragment.class);
        view(main, R.id.btSearch).performClick();
        settle();
        assertTrue(top(main) instanceof SearchFragment);

        // back on the scanner from the search tab: close returns there and empties the scan tab
        tab(main, 2);
        pickPhoto(main, label(3));
        waitForTop(main, ScannerAfterFragment.class);
        view(main, R.id.btNotBeer).performClick();
        waitForTop(main, ScannerAnswerNoFragment.class);
        view(main, R.id.btClose).performClick();
        settle();
        assertTrue(top(main) instanceof SearchFragment);
        // Closing from the answer-no screen pops every entry of the scan tab's own back stack,
        // leaving its count at zero.
        assertEquals(0, scanTab(main).getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void anUnknownPhotoWaitsAndTheWaitScreenGoesBackReopensTheAlbumOrCloses() {
        MainActivity main = openScan();
        // Bytes that match no label image lead to the wait screen instead of a match.
        pickPhoto(main, "foto qualquer".getBytes());
        ScannerWaitFragment wait = waitForTop(main, ScannerWaitFragment.class);
        assertTrue(texts(wait.getView()).contains("Hm, aguarde um pouco..."));
        view(main, R.id.btBack).performClick();
        settle();
        assertTrue(top(main) instanceof ScanFragment);

        pickPhoto(main, "outra foto".getBytes());
        waitForTop(main, ScannerWaitFragment.class);
        view(main, R.id.btAlbum).performClick();
        settle();
        assertTrue(top(main) instanceof ScanFragment);
        // The album button on the wait screen returns to the scanner and already starts the album
        // request, so it is answered here without another tap.
        answerAlbum(main, "mais uma foto".getBytes());
        waitForTop(main, ScannerWaitFragment.class);
        view(main, R.id.btCloseBottom).performClick();
        settle();
        assertTrue(top(main) instanceof PopularFragment);
    }

    @Test
    public void myScannedPhotosOfferTheBeerAndTheFullScreenPhoto() {
        MainActivity main = loginAndOpen(4);
        ScannedFragment scanned = openScanned(main);
        // The owner's sheet holds four options, and their positions are the indexes choose uses
        // below: 0 delete, 1 beer, 2 analysis, 3 photo.
        assertEquals(list("Apagar", "Ver Cerveja", "Enviar para Análise", "Ver Foto"), sheet(scanned, 0));
        choose(3);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals("com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity", gallery.getComponent().getClassName());
        // The photo URL is built from the stub server's base URL, so it follows whatever port the
        // server was given.
        assertEquals(list(server.baseUrl() + "/images/beer1.png"), gallery.getStringArrayListExtra("images"));
        assertEquals(0, gallery.getIntExtra("position", -1));

        // A scanned beer's row, recycled for a post from elsewhere, keeps none of its texts.
        HoPost other = new HoPost();
        other.source = "app";
        ListView list = rows(scanned);
        ScanAdapter adapter = new ScanAdapter(main, new ArrayList<>(Arrays.asList((HoPost) list.getAdapter().getItem(0), other)));
        assertEquals("\n\n", texts(adapter.getView(1, adapter.getView(0, null, list), list)));

        // choose closed the previous dialog, so the sheet is opened again before picking the beer
        // option.
        sheet(scanned, 0);
        choose(1);
        BeerFragment beer = waitForTop(main, BeerFragment.class);
        waitFor(() -> texts(beer.getView()).contains("Serra Azul IPA"));
    }

    @Test
    public void sendingForAnalysisMarksThePhotoPendingAndDeletingRemovesIt() {
        MainActivity main = loginAndOpen(4);
        ScannedFragment scanned = openScanned(main);
        online(false);
        sheet(scanned, 0);
        // Option 0 is delete; offline, it shows the connection message and the row stays.
        choose(0);
        assertEquals("Por favor, conecte-se na internet!", lastMessage());
        assertEquals(1, rows(scanned).getAdapter().getCount());
        online(true);
        sheet(scanned, 0);
        choose(2);
        waitFor(() -> "Foto enviada para verificação com sucesso!".equals(lastMessage()));
        // Once sent for analysis the sheet drops to two options, so index 0 is still delete when
        // it is chosen below.
        assertEquals(list("Apagar", "Ver Foto"), sheet(scanned, 0));
        // reloaded, the server keeps the new status
        scanned.callInitialBeers();
        settle();
        assertEquals(list("Apagar", "Ver Foto"), sheet(scanned, 0));

        choose(0);
        waitFor(() -> "Foto apagada com sucesso!".equals(lastMessage()));
        assertEquals(0, rows(scanned).getAdapter().getCount());
        scanned.callInitialBeers();
        settle();
        assertEquals(0, rows(scanned).getAdapter().getCount());
    }

    @Test
    public void myScannedPhotosAskAFailedPageAgainAndARefreshDuringAPageShowsPageOne() throws Exception {
        // From another device Ana scans eleven more labels: twelve photos, pages of ten.
        String key = send("/login", "access_token=token-ana", null);
        // Beers 2 to 12 are eleven uploads; with the photo the account already has, that makes
        // twelve, one page of ten and a second page of two.
        for (int beer = 2; beer <= 12; beer++) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body's delimiter must match the boundary given in the content type, "part".
            body.write("--part\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            body.write(label(beer));
            body.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
            send("/scan", "multipart/form-data; boundary=part", body.toByteArray(), key);
        }
        ScannedFragment scanned = openScanned(loginAndOpen(4));
        // The rows are paged through with the fragment's reload as the refresh action and twelve
        // as the expected total.
        pagesThrough(rows(scanned), scanned::callInitialBeers, 12);
    }

    @Test
    public void photosOfSomeoneElseOnlyOfferTheBeerAndThePhoto() {
        MainActivity main = loginAndOpen(4);
        view(main, R.id.btFollowing).performClick();
        waitFor(() -> texts(top(main).getView()).contains("Carla Mendes"));
        ListView following = view(main, R.id.lvFollowing);
        // Only rows currently laid out are searched, and the matching one is clicked with its own
        // position.
        for (int i = 0; i < following.getChildCount(); i++) {
            if (texts(following.getChildAt(i)).contains("Carla Mendes")) {
                following.performItemClick(following.getChildAt(i), i, 0);
            }
        }
        // Waits until the followed user's profile, which also has a beer-list button, has replaced
        // the following list.
        waitFor(() -> texts(top(main).getView()).contains("Carla Mendes") && top(main).getView().findViewById(R.id.lBeers) != null);
        ScannedFragment scanned = openScanned(main);
        assertEquals(list("Ver Cerveja", "Ver Foto"), sheet(scanned, 0));
    }


    /**
     * Reflection failures become an AssertionError so the test fails plainly rather than declaring
     * a checked exception.
     */
    private static Camera camera(ScanFragment scan) {
        try {
            Field field = ScanFragment.class.getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(scan);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The root of the scan tab, visible or not. */
    private static ScanFragment scanTab(MainActivity main) {
        // The fragment is looked up among the carousel's children instead of on top, so it is
        // found even when another tab or screen covers it.
        for (Fragment f : main.carouselFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ScanFragment) {
                return (ScanFragment) f;
            }
        }
        throw new AssertionError("no scan tab");
    }

    /** Ana on the scan tab, tutorial seen and permissions granted. */
    private MainActivity openScan() {
        // Both presets must come before login so the very first visit to the tab opens the
        // scanner.
        ScanUtils.editShowedTutorial(context, true);
        shadowOf((Application) context).grantPermissions(PERMISSIONS);
        MainActivity main = loginAndOpen(0);
        tab(main, 2);
        assertTrue(top(main) instanceof ScanFragment);
        return main;
    }

    private void answerPermissions(MainActivity main, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The results array starts as zeros, which equal PERMISSION_GRANTED; denial fills it with
        // -1, PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf((Application) context).grantPermissions(PERMISSIONS);
        } else {
            shadowOf((Application) context).denyPermissions(PERMISSIONS);
            Arrays.fill(results, -1);
        }
        // The results are delivered straight to the activity as the system dialog would deliver
        // them, then the main looper is settled.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    private static byte[] label(int beer) {
        try {
            // The path is relative to the working directory; a missing file fails the test with an
            // AssertionError.
            return Files.readAllBytes(Paths.get("stubs/backend/images/beer" + beer + ".png"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the album button of the scanner and picks the photo. */
    private void pickPhoto(MainActivity main, byte[] photo) {
        view(main, R.id.btAlbum).performClick();
        answerAlbum(main, photo);
    }

    private void answerAlbum(MainActivity main, byte[] photo) {
        // Takes the next activity started for result and requires it to be the content picker.
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The URI ends in the photo's length, for example a 13-byte photo gives .../media/13.
        Uri uri = Uri.parse("content://media/external/images/media/" + photo.length);
        // The content resolver shadow returns these bytes when the fragment opens that URI.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** Profile, beer lists, then the "Escaneado" page. */
    private ScannedFragment openScanned(MainActivity main) {
        view(main, R.id.lBeers).performClick();
        ProfileBeerFragment beers = waitForTop(main, ProfileBeerFragment.class);
        tapText(beers.getView(), "Escaneado");
        settle();
        ScannedFragment scanned = null;
        // The page is found among the profile fragment's own children after the tab tap.
        for (Fragment f : beers.getChildFragmentManager().getFragments()) {
            if (f instanceof ScannedFragment) {
                scanned = (ScannedFragment) f;
            }
        }
        final ScannedFragment page = scanned;
        // Waits for at least one row so callers can tap row 0 at once.
        waitFor(() -> rows(page).getAdapter().getCount() > 0);
        return page;
    }

    /** Clicks the nearest clickable holder of the text. */
    private static boolean tapText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The label itself may not be clickable, so the walk climbs parents until one has a
            // click listener.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search that stops at the first tap made.
                if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ListView rows(ScannedFragment scanned) {
        return (ListView) scanned.getView().findViewById(R.id.listView);
    }

    /** Taps a row and returns the options of the action sheet it opens. */
    private List<String> sheet(ScannedFragment scanned, int row) {
        ListView list = rows(scanned);
        // The row index is used both as the visible child and as the adapter position.
        list.performItemClick(list.getChildAt(row), row, 0);
        settle();
        // The sheet is the latest support AlertDialog, and each adapter item is read through
        // toString.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            out.add(options.getAdapter().getItem(i).toString());
        }
        return out;
    }

    private void choose(int option) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        settle();
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}

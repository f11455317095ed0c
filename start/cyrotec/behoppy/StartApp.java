/*
 * Runs as a single Robolectric test that boots the app against a live local backend. The base URL
 * is saved before the activity is built, so LoginActivity reads it from the start. After the main
 * looper is idled, the visible view tree is printed and rendered with native graphics into a PNG,
 * and the server is stopped whatever happens.
 */
package cyrotec.behoppy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cyrotec.behoppy.ui.LoginActivity;
import cyrotec.behoppy.utils.MyFunctions;
import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Pstart test): starts the backend stand-in on a free port, points the
 * app at it, launches LoginActivity under Robolectric, prints the texts on screen and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            // Must precede buildActivity; written afterwards, the first requests would go to the
            // default URL.
            MyFunctions.writeUniversalString(RuntimeEnvironment.getApplication(), "base_url:prod", server.baseUrl());
            System.out.println("Backend stand-in at " + server.baseUrl());

            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Runs the tasks that setup posted, so the printed texts and image show the settled
            // screen.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            printTexts(root);

            // Uses the laid-out size of the decor view; Bitmap.createBitmap throws if either size
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // Stops the server even when launching or writing the image fails.
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank fields print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

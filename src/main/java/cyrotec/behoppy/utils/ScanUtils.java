/*
 * Stores and reads a flag that records whether the scan tutorial has been shown, kept under the
 * key showedScanTutorial in the private "universal" SharedPreferences file.
 */
package cyrotec.behoppy.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ScanUtils {
    public static void editShowedTutorial(Context context, Boolean showed) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "universal", Context.MODE_PRIVATE);
        // showed must not be null, because putBoolean takes a primitive. commit writes
        // synchronously on the calling thread.
        sharedPref.edit().putBoolean("showedScanTutorial", showed).commit();
    }

    public static boolean showedTutorial(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "universal", Context.MODE_PRIVATE);

        // Defaults to false when the flag has never been written.
        return sharedPref.getBoolean("showedScanTutorial", false);
    }
}

/*
 * Checks and requests the camera and external-storage runtime permissions, and keeps related flags
 * in the shared "universal" preferences. Checks and requests apply only when needsPermission is
 * true, which is from API 23 up. On older versions hasPermission reports every permission as
 * granted and the ask methods do nothing. The ask methods hand the request to the fragment, and
 * its onRequestPermissionsResult later receives the outcome under the given request code.
 */
package cyrotec.behoppy.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.util.Arrays;

public class PermissionUtil {
    /**
     * haveAskedForPermissions reads this flag back and gives false until it is first written.
     */
    public static void editHaveAskedForPermissions(Context ctx, Boolean state) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("universal", Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("haveAsk", state).commit();
    }

    public static boolean haveAskedForPermissions(Context ctx) {
        return ctx.getSharedPreferences("universal", Context.MODE_PRIVATE).getBoolean("haveAsk", false);
    }

    /**
     * Uses the same list and key as MyFunctions.isFirstTimeUser, so the two share one record of
     * seen emails: the first call for an email appends it and returns true, and later calls return
     * false.
     */
    public static boolean isFirstTimeUser(
            final Activity activity, final String userEmail) {
        boolean resp = false;
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("universal", Context.MODE_PRIVATE);

        String lastUsers = sharedPref.getString("last_user_tutorial","");
        // Same whole-entry test as MyFunctions.isFirstTimeUser.
        if (!Arrays.asList(lastUsers.split(",")).contains(userEmail)) {
            if(lastUsers.isEmpty()){
                sharedPref.edit().putString("last_user_tutorial",userEmail).commit();
            }
            else {
                sharedPref.edit().putString("last_user_tutorial",lastUsers+","+userEmail).commit();}
            resp = true;
        }

        return resp;
    }

    public static boolean needsPermission() {
        // LOLLIPOP_MR1 is API 22, so this is true from API 23, where runtime permissions exist.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * True only when all three permissions are granted; a single denial makes it false.
     */
    public static boolean hasAllPermissions(Context context) {
        final boolean hasStorageRead = hasPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE);
        final boolean hasStorageWrite = hasPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final boolean hasCamera = hasPermission(context, Manifest.permission.CAMERA);
        return hasStorageRead && hasStorageWrite && hasCamera;
    }

    public static boolean hasStoragePermission(Context context) {
      final boolean hasStorageRead = hasPermission(
        context, Manifest.permission.READ_EXTERNAL_STORAGE
      );
      final boolean hasStorageWrite = hasPermission(
        context, Manifest.permission.WRITE_EXTERNAL_STORAGE
      );
      return hasStorageRead && hasStorageWrite;
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    private static boolean hasPermission(Context context, String name) {
        boolean result = true;
        if (needsPermission()) {
            // checkSelfPermission exists only from API 23, which the needsPermission check
            // ensures.
            int status = context.checkSelfPermission(name);
            result = status == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public static boolean canAskForCAll(Fragment fragment) {
        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return canAskForPermission(fragment,perms);
    }

    public static boolean canAskForCamera(Fragment fragment) {
        String[] perms = {Manifest.permission.CAMERA};
        return canAskForPermission(fragment,perms);
    }

    public static boolean canAskForExternalStorage(Fragment fragment) {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return canAskForPermission(fragment,perms);
    }

    /**
     * True only if a rationale should be shown for every listed permission, and an empty array
     * gives true. shouldShowRequestPermissionRationale is false both before a first request and
     * after the user chose not to be asked again, so false here does not tell those apart.
     */
    public static boolean canAskForPermission(Fragment fragment, String[] perms) {
        boolean canAskPerm = true;
        for (String perm : perms) {
            if (!fragment.shouldShowRequestPermissionRationale(perm)) {
                canAskPerm = false;
            }
        }

        return canAskPerm;
    }

    /**
     * All three go in one request, so a single result callback covers them.
     */
    public static void askAllPermission(Fragment fragment, int permsRequestCode) {
        if (needsPermission()) {
            final String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            fragment.requestPermissions(perms, permsRequestCode);
        }
    }

    public static void askCameraPermission(Fragment fragment, int permsRequestCode) {
        if (needsPermission()) {
            final String[] perms = {
                    Manifest.permission.CAMERA
            };
            fragment.requestPermissions(perms, permsRequestCode);
        }
    }

    public static void askStoragePermission(Fragment fragment, int permsRequestCode) {
        if (needsPermission()) {
            final String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            fragment.requestPermissions(perms, permsRequestCode);
        }
    }
}

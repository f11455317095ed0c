/*
 * Manages one Android runtime permission on behalf of an Activity or a support Fragment, and shows
 * Snackbar prompts built from that permission's group label. The constructor looks up the
 * PermissionInfo straight away and derives a request code. checkPermission either reports the
 * permission as granted, shows a rationale Snackbar whose button asks again, or sends the system
 * request directly. The host must pass its onRequestPermissionsResult call on to this helper's
 * method of the same name, which matches the request code and, on denial, shows a Snackbar whose
 * button opens the app's settings page. ActivityOrFragment hides whether requests go through
 * ActivityCompat or the Fragment itself.
 */
package cyrotec.behoppy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

/**
 * Each instance serves one permission. The Context, Snackbar anchor layout and string resources
 * are fixed at construction.
 */
public class RuntimePermissionHelper {
    private final Context context;
    private final ActivityOrFragment activityOrFragment;
    @StringRes
    private final int deniedPromptResId;
    @StringRes
    private final int helpPromptResId;
    @StringRes
    private final int settingsButtonResId;
    private final View layout;
    private final PermissionInfo permInfo;
    /**
     * Derived from the permission name, so it is the same for every helper built for the same
     * permission string.
     */
    private final int reqCode;

    public RuntimePermissionHelper(android.app.Activity activity, String permission, @StringRes int deniedPromptResId,
                                   @StringRes int helpPromptResId, @StringRes int settingsButtonResId, View layout) {
        this(new ActivityOrFragment.ForActivity(activity), permission, deniedPromptResId, helpPromptResId,
                settingsButtonResId, layout);
    }

    public RuntimePermissionHelper(Fragment fragment, String permission, @StringRes int deniedPromptResId,
                                   @StringRes int helpPromptResId, @StringRes int settingsButtonResId, View layout) {
        this(new ActivityOrFragment.ForFragment(fragment), permission, deniedPromptResId, helpPromptResId,
                settingsButtonResId, layout);
    }

    private RuntimePermissionHelper(ActivityOrFragment activityOrFragment, String permission,
                                    @StringRes int deniedPromptResId, @StringRes int helpPromptResId,
                                    @StringRes int settingsButtonResId, View layout) {
        this.activityOrFragment = activityOrFragment;
        // The context is resolved here and then used right away by permInfo, so a fragment passed
        // in must already be attached.
        this.context = activityOrFragment.getContext();
        this.deniedPromptResId = deniedPromptResId;
        this.helpPromptResId = helpPromptResId;
        this.settingsButtonResId = settingsButtonResId;
        this.layout = layout;
        // Throws a RuntimeException when the permission name is unknown to the PackageManager, so
        // an invalid name fails at construction rather than on a later check.
        this.permInfo = permInfo(permission);
        // Keeps only the low 8 bits of the name's hash, giving a code in the range 0 to 255.
        this.reqCode = permission.hashCode() & 0x00FF;
    }

    /**
     * Returns true only when the permission is already granted. A false result means a prompt or
     * request is now pending, and the outcome arrives later through onRequestPermissionsResult.
     */
    public boolean checkPermission() {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(context, permInfo.name)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once, so an explanation is shown
            // before asking again.
            if (activityOrFragment.shouldShowRequestPermissionRationale(permInfo.name)) {
                showDownloadPermissionHelpToast();
            } else {
                // No explanation needed; request the permission
                activityOrFragment.requestPermissions(new String[]{permInfo.name}, reqCode);
            }
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * Returns true only when the code is this helper's, at least one permission came back and
     * every result is GRANTED. An empty perms array, as for an interrupted request, yields false
     * with no Snackbar. Codes that belong to other requests yield false silently.
     */
    public boolean onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] results) {
        boolean permAcquired = false;
        if (reqCode == this.reqCode) {
            if (perms.length >= 1) {
                permAcquired = true;
                for (int result : results) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permAcquired = false;
                        // The denial Snackbar is shown once, at the first non-granted result, and
                        // the loop then stops.
                        showDownloadPermissionDeniedToast();
                        break;
                    }
                }
            }
        }
        return permAcquired;
    }

    /*
     * Shows prompt after first denial
     * */
    private void showDownloadPermissionHelpToast() {
        CharSequence msg = permissionPromptText(helpPromptResId, permInfo.group);
        Snackbar.make(layout, msg, Snackbar.LENGTH_LONG)
                .setAction(settingsButtonResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for the permission again with the same code, so the answer still
                        // reaches onRequestPermissionsResult.
                        activityOrFragment.requestPermissions(new String[]{permInfo.name}, reqCode);
                    }
                }).show();
    }

    /*
     * Shows prompt after a denied request
     * */
    private void showDownloadPermissionDeniedToast() {
        CharSequence msg = permissionPromptText(deniedPromptResId, permInfo.group);
        Snackbar.make(layout, msg, Snackbar.LENGTH_LONG)
                .setAction(settingsButtonResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the user to system settings, because after a denial the dialog may
                        // not be shown again.
                        context.startActivity(appSettingsIntent(context));
                    }
                }).show();
    }

    /**
     * Builds the prompt as styled text. The resource's first format argument is filled with the
     * literal ^1, and expandTemplate then puts the bold group label in that place while keeping
     * its span. For example, "Allow %1$s" becomes "Allow ^1", and then "Allow " followed by the
     * label in bold.
     */
    private CharSequence permissionPromptText(@StringRes int resId, String permGroup) {
        CharSequence permLabel = permGroupInfoLabel(permInfo);
        SpannableString s = SpannableString.valueOf(permLabel);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.expandTemplate(context.getResources().getString(resId, "^1"), s);
    }

    private PermissionInfo permInfo(String key) {
        PermissionInfo pi;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPermissionInfo(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("loading permission name '" + key + "'", e);
        }
        return pi;
    }

    /**
     * Returns the localized label of the permission's group. A group name the PackageManager does
     * not know raises a RuntimeException.
     */
    private CharSequence permGroupInfoLabel(PermissionInfo permInfo) {
        CharSequence label;
        try {
            PackageManager pm = context.getPackageManager();
            PermissionGroupInfo pgi = pm.getPermissionGroupInfo(permInfo.group, 0);
            label = pgi.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("loading permission group name '" + permInfo.group + "'", e);
        }
        return label;
    }

    private static Intent appSettingsIntent(Context context) {
        // Builds a package: URI for this app, which opens the app's own details screen in system
        // settings.
        return new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    /**
     * Lets the helper share its logic between activities and fragments. ForFragment calls the
     * Fragment's own methods, so the results are delivered to that fragment's
     * onRequestPermissionsResult. ForActivity goes through ActivityCompat.
     */
    private interface ActivityOrFragment {
        void requestPermissions(String[] permissionName, int reqCode);

        boolean shouldShowRequestPermissionRationale(String permissionName);

        Context getContext();

        class ForFragment implements ActivityOrFragment {
            private final Fragment frag;


            private ForFragment(Fragment frag) {
                this.frag = frag;
            }

            public Context getContext() {
                return frag.getContext();
            }

            public boolean shouldShowRequestPermissionRationale(String permissionName) {
                return frag.shouldShowRequestPermissionRationale(permissionName);
            }

            public void requestPermissions(String[] permissionNames, int reqCode) {
                frag.requestPermissions(permissionNames, reqCode);
            }
        }

        class ForActivity implements ActivityOrFragment {
            private final Activity act;

            private ForActivity(Activity act) {
                this.act = act;
            }

            public Context getContext() {
                // An Activity is itself a Context.
                return act;
            }

            public boolean shouldShowRequestPermissionRationale(String permissionName) {
                return ActivityCompat.shouldShowRequestPermissionRationale(act, permissionName);
            }

            public void requestPermissions(String[] permissionNames, int reqCode) {
                ActivityCompat.requestPermissions(act, permissionNames, reqCode);
            }
        }
    }
}

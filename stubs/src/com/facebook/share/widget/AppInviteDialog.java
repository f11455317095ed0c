package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.share.model.AppInviteContent;

// Stand-in for the Facebook SDK's AppInviteDialog: there is no Facebook app on the device, so the
// dialog can never be shown.
public class AppInviteDialog {

    public static boolean canShow() {
        return false;
    }

    public static void show(Fragment fragment, AppInviteContent content) {
    }
}

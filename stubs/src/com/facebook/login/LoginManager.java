package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

// Stand-in for the Facebook SDK's LoginManager: a plain sign-in that succeeds with the current
// AccessToken when one has been set and is cancelled otherwise. It answers at once.
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * CallbackManager is ignored here; the SDK delivers results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback == null) {
            return;
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
    }
}

package com.facebook;

import android.content.Intent;

// Stand-in for the Facebook SDK's CallbackManager: the stand-in login answers at once, so no
// activity result ever carries a Facebook reply.
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

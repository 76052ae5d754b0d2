// Stand-in for Facebook SDK's CallbackManager: hands activity results to the SDK's login.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    /**
     * Returns nothing here, while the SDK's version returns whether a callback handled the result.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
                }
            };
        }
    }
}

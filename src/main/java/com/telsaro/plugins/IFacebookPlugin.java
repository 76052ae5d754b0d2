/*
 * Declares the activity-result and destroy hooks an implementation must accept from its host.
 */
package com.telsaro.plugins;

import android.content.Intent;

/**
 * What AppActivity hands the Facebook plugin besides the page's calls.
 */
public interface IFacebookPlugin {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}

/*
 * Registers six more plugins on top of those that AppActivity sets up, constructing each one and
 * storing it in its field inside the same call that registers it. Activity results pass through
 * the parent chain before reaching androidSocial. onStart and onResume are forwarded to the plugin
 * held in yooKassa.
 */
package com.telsaro.android;

import android.content.Intent;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.AppLovinPlugin;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;
import com.telsaro.plugins.ReviewPlugin;
import com.telsaro.yandexads.YandexAdsPlugin;

public abstract class AndroidAppActivity extends AppActivity {
    private PurchasesPlugin purchases;
    private YooKassaPlugin yooKassa;
    private AndroidSocialPlugin androidSocial;
    private ReviewPlugin review;
    private YandexAdsPlugin yandexAds;
    private AppLovinPlugin appLovin;

    @Override
    protected void initPlugins() {
        // The parent's plugins are created and registered first, so this list adds to theirs.
        super.initPlugins();
        makePluginCallable("PurchasesPlugin", purchases = new PurchasesPlugin(webView, this));
        makePluginCallable("YooKassaPlugin", yooKassa = new YooKassaPlugin(webView, this));
        makePluginCallable("AndroidSocialPlugin", androidSocial = new AndroidSocialPlugin(webView, this));
        makePluginCallable("YandexAdsPlugin", yandexAds = new YandexAdsPlugin(webView, this));
        makePluginCallable("ReviewPlugin", review = new ReviewPlugin(webView, this));
        makePluginCallable("AppLovinPlugin", appLovin = new AppLovinPlugin(webView, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result reaches the parent's plugins before androidSocial, which acts only on its own
        // sign-in request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (androidSocial != null) {
            androidSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This check, and the one in onStart, skip the call while the field is still unassigned.
        if (yooKassa != null) {
            yooKassa.onMainActivityResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (yooKassa != null) {
            yooKassa.onMainActivityStart();
        }
    }
}

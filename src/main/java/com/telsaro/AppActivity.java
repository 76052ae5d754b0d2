/*
 * Extends the base activity by building a set of web-view plugins, each given the same web view
 * and this activity, and registering seven of them by name through makePluginCallable. The consent
 * plugin is built but not registered, so it is reached only through the two consent methods at the
 * bottom. Activity results go to the base class first, then to the plugins held in facebook and
 * messages. On destroy the facebook plugin is released before the base teardown, and exceptions
 * are recorded both by the base class and by Firebase Crashlytics.
 */
package com.telsaro;

import android.content.Intent;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.facebook.FacebookPlugin;
import com.telsaro.plugins.AdMobPlugin;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.AdverstingPlugin;
import com.telsaro.plugins.ConsentPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.GDPRPlugin;
import com.telsaro.plugins.IFacebookPlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AppActivity extends BaseAppActivity {
    private static final String TAG = AppActivity.class.getSimpleName();

    private AdMobPlugin adMob;
    private GDPRPlugin gdpr;
    private AdverstingPlugin advertising;
    private FirebasePlugin firebase;
    private MessagesPlugin messages;
    private IFacebookPlugin facebook;
    protected AdjustPlugin adjust;

    private ConsentPlugin consentPlugin;

    @Override
    protected void initPlugins() {
        // The base plugins are set up first, and each plugin below receives webView as it stands
        // at this point.
        super.initPlugins();
        consentPlugin = new ConsentPlugin(webView, this);
        facebook = new FacebookPlugin(webView, this);
        adjust = new AdjustPlugin(webView, this);
        firebase = new FirebasePlugin(webView, this);
        messages = new MessagesPlugin(webView, this);
        advertising = new AdverstingPlugin(webView, this);
        adMob = new AdMobPlugin(webView, this);
        gdpr = new GDPRPlugin(webView, this);

        // The facebook field is typed as the IFacebookPlugin interface, so it is cast to
        // AndroidWebViewPlugin to fit makePluginCallable; the string is the name the plugin is
        // registered under.
        makePluginCallable("FacebookPlugin", (AndroidWebViewPlugin) facebook);
        makePluginCallable("FirebasePlugin", firebase);
        makePluginCallable("AdMobPlugin", adMob);
        makePluginCallable("GDPRPlugin", gdpr);
        makePluginCallable("AdverstingPlugin", advertising);
        makePluginCallable("AdjustPlugin", adjust);
        makePluginCallable("MessagesPlugin", messages);
    }

    @Override
    public void recordException(Throwable e) {
        super.recordException(e);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + ", resultCode - " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The null checks cover results that arrive before initPlugins has assigned these fields
        // or, for facebook, after onDestroy has cleared it.
        if (facebook != null) {
            facebook.onActivityResult(requestCode, resultCode, data);
        }
        if (messages != null) {
            messages.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (facebook != null) {
            facebook.onDestroy();
            // Clearing the field makes a later onActivityResult skip the destroyed plugin.
            facebook = null;
        }

        super.onDestroy();
    }

    /**
     * Both consent methods use consentPlugin without a null check, so they need initPlugins to
     * have run first.
     */
    public void registerConsentUpdateListener(ConsentPlugin.ConsentUpdateListener listener) {
        consentPlugin.registerConsentUpdateListener(listener);
    }

    public void onConsentUpdate() {
        consentPlugin.onConsentUpdate();
    }
}

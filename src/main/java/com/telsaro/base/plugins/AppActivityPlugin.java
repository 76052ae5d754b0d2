/*
 * Answers page requests about the app and the device: app settings, recent console output, and
 * closing the app. Each answer goes back as a JSON object under the caller's callback id.
 */
package com.telsaro.base.plugins;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppActivityPlugin extends AndroidWebViewPlugin {

    private static final String TAG = AppActivityPlugin.class.getSimpleName();

    public AppActivityPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * finishAffinity finishes this task's activities, then System.exit(0) ends the process, so no
     * code after this call runs.
     */
    public void closeApplication() {
        activity.finishAffinity();
        System.exit(0);
    }

    /**
     * Joins the lines with " - " into a single string, e.g. "a" and "b" become "a - b", sent back
     * as consoleMessages.
     */
    public void getLastConsoleMessages(String callbackId) {
        Iterable<String> lines = activity.getLastConsoleMessages();
        String message = TextUtils.join(" - ", lines);
        JSONObject result = Utils.jsonOf("consoleMessages", message);
        callJSCallback(callbackId, AndroidWebViewPlugin.CODE_SUCCEED, result);
    }

    public void getAppSettings(String callbackId) {
        Map<String, Object> val = new HashMap<>();
        val.put("deviceName", getDeviceName());
        val.put("deviceVersion", getAndroidVersion());
        val.put("defaultLanguage", getDefaultLanguage());
        val.put("audioPluginAvailable", activity.isAudioPluginAvailable());
        val.put("idfa", activity.getIdfa());
        callJSCallback(callbackId, AndroidWebViewPlugin.CODE_SUCCEED, Utils.convertMapToJson(val));
    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it, compared
     * case-insensitively. Manufacturer "abc" with model "ABC-1" gives "ABC-1"; "abc" with model
     * "X1" gives "abc X1".
     */
    private String getDeviceName() {
        Locale locale = Locale.getDefault();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(locale).startsWith(manufacturer.toLowerCase(locale))) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Only the language code, e.g. en, with no region.
     */
    private String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }
}

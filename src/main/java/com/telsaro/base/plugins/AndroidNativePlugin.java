/*
 * Routes JavaScript calls into the registered plugins by reflection and tracks which calls are
 * waiting for a result. The page calls callNative with a Plugin.method name and a JSON string. The
 * name must be on the supported list, the plugin must be registered under its prefix with
 * addPlugin, and two flags in the JSON select the Java signature. When a call asks for a callback,
 * the method name itself becomes the callback id. That id is kept in jsCallbacks until
 * _callJsCallback delivers one result and removes it.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNativePlugin extends AndroidWebViewPlugin {

    private static final String TAG = AndroidNativePlugin.class.getSimpleName();

    /**
     * Calls to these plugins skip the debug log line in callNative; they are still dispatched
     * normally.
     */
    private final List<String> silentPlugins = Arrays.asList("LocalStoragePlugin", "AudioPlugin");
    /**
     * Only names listed here can be invoked from the page; any other name is reported as an
     * exception and not dispatched. Each entry must also match a method declared on the registered
     * plugin class, with the signature that the JS flags imply.
     */
    private final List<String> supported = Arrays.asList(
            "AppActivityPlugin.getAppSettings",
            "AppActivityPlugin.closeApplication",

            "AdMobPlugin.init",
            "AdMobPlugin.cache",
            "AdMobPlugin.show",

            "YandexAdsPlugin.init",
            "YandexAdsPlugin.cache",
            "YandexAdsPlugin.show",

            "PurchasesPlugin.connect",
            "PurchasesPlugin.loadProducts",
            "PurchasesPlugin.loadSubscriptions",
            "PurchasesPlugin.purchase",
            "PurchasesPlugin.loadSubscriptionsTokens",
            "PurchasesPlugin.purchase",
            "PurchasesPlugin.restore",
            "PurchasesPlugin.consumePurchase",

            "LocalStoragePlugin.initialize",
            "LocalStoragePlugin.setItem",
            "LocalStoragePlugin.removeItem",
            "LocalStoragePlugin.clear",

            "ReviewPlugin.requestReview",
            "AudioPlugin.sendBatch",
            "AdverstingPlugin.getInstallReferrer",
            "MessagesPlugin.inviteFriends",
            "AdjustPlugin.logPurchase",
            "AdjustPlugin.logEvent",
            "AdjustPlugin.logAdRevenue",
            "AndroidSocialPlugin.refresh",
            "AndroidSocialPlugin.login",
            "AndroidSocialPlugin.aboutMe",
            "LocalPushesPlugin.askPermissions",
            "LocalPushesPlugin.sendPush",
            "LocalPushesPlugin.cancelPush",
            "YooKassaPlugin.openWidget",

            "FirebasePlugin.sendBatch",
            "AppActivityPlugin.getLastConsoleMessages",

            "FacebookPlugin.init",
            "FacebookPlugin.logPurchase",
            "FacebookPlugin.logEventsBatch",
            "FacebookPlugin.login",
            "FacebookPlugin.api",
            "GDPRPlugin.askPermission",
            "AppLovinPlugin.askPermission",
            "AppLovinPlugin.init",
            "AppLovinPlugin.cache",
            "AppLovinPlugin.show",
            "AppLovinPlugin.resetConsentFlow",
            "AppLovinPlugin.showMediationDebugger"
    );

    /**
     * Keyed by the part of the method name before the dot, e.g. LocalPushesPlugin. A later
     * addPlugin with the same name replaces the earlier plugin.
     */
    private final Map<String, AndroidWebViewPlugin> plugins = new HashMap<>();
    /**
     * Pending callbacks, keyed by full method name, so at most one is tracked per method. A second
     * call made before the first result shares the same entry.
     */
    private final Map<String, Boolean> jsCallbacks = new HashMap<>();

    public AndroidNativePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void addPlugin(String name, AndroidWebViewPlugin plugin) {
        plugins.put(name, plugin);
    }

    /**
     * Delivers a result only for an id that is still pending. The entry is removed before posting,
     * so each id is answered once; any later result for it becomes a page exception instead.
     */
    public void _callJsCallback(String callbackIndex, int code, Object result) {
        if (jsCallbacks.get(callbackIndex) == null) {
            onNativeException("Unexpected callback call: " + callbackIndex);
            return;
        }
        jsCallbacks.remove(callbackIndex);
        onNativeResult(callbackIndex, code, result);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callNative(String fullMethodName, String json) throws JSONException {
        if (!supported.contains(fullMethodName)) {
            onNativeException("Unsupported callNative - " + fullMethodName);
            return;
        }
        JSONObject args = new JSONObject(json);
        String[] methodNameParts = TextUtils.split(fullMethodName, "\\.");
        String pluginName = methodNameParts[0];
        String methodName = methodNameParts[1];

        if (!silentPlugins.contains(pluginName)) {
            Log.d(TAG, "callNative " + fullMethodName + " - " + json);
        }
        // Both flags must be present in the JSON, because getBoolean throws JSONException
        // otherwise. They are removed so the plugin receives only its own arguments.
        boolean hasArguments = args.getBoolean("_hasOptions");
        boolean hasCallback = args.getBoolean("_hasCallback");
        args.remove("_hasOptions");
        args.remove("_hasCallback");

        AndroidWebViewPlugin plugin = plugins.get(pluginName);
        Class<?> pluginClass = plugin.getClass();

        // The plugin method signature is (JSONObject?, String?) depending on the flags sent from JS
        List<Class<?>> paramsClasses = new ArrayList<>();
        List<Object> paramsValues = new ArrayList<>();

        // Parameter order is fixed: the JSONObject first, then the callback id. E.g. sendPush with
        // only _hasOptions resolves sendPush(JSONObject), and askPermissions with only
        // _hasCallback resolves askPermissions(String). With neither flag, a no-argument method
        // such as closeApplication is resolved.
        if (hasArguments) {
            paramsClasses.add(JSONObject.class);
            paramsValues.add(args);
        }
        if (hasCallback) {
            paramsClasses.add(String.class);
            paramsValues.add(fullMethodName);
            // Registered before invoking, so a plugin that answers synchronously finds the entry,
            // and so does the failure path below.
            jsCallbacks.put(fullMethodName, true);
        }
        Class<?>[] paramsClassesArray = new Class[paramsClasses.size()];
        paramsClasses.toArray(paramsClassesArray);

        try {
            // getDeclaredMethod finds only methods declared on the plugin's own class, not
            // inherited ones. invoke also needs the method to be accessible from here.
            Method method = pluginClass.getDeclaredMethod(methodName, paramsClassesArray);
            method.invoke(plugin, paramsValues.toArray());
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            String errorMessage = "Error callNative " + fullMethodName + ": " + e;
            // When the plugin method itself threw, its full stack trace replaces the wrapper text.
            // Each whitespace character, newlines included, becomes a space, so the trace travels
            // as one line.
            if (e instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) e).getTargetException();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                targetException.printStackTrace(pw);
                errorMessage = "Error callNative " + fullMethodName + ": " + sw.toString().replaceAll("\\s", " ");
            }

            // Sends CODE_FAILED under the same id, so a page waiting on this call gets an answer.
            if (hasCallback) {
                callJSCallback(fullMethodName, AndroidWebViewPlugin.CODE_FAILED);
            }
            onNativeException(errorMessage);
            activity.recordException(e);
            Log.e(TAG, "Error callNative", e);
        }
    }

}

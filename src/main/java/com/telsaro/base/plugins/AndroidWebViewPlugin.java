/*
 * Base class of the plugins. It keeps the WebView and the activity, forwards threading and script
 * posting to the activity, and builds the JavaScript snippets that carry results, events and
 * errors to the page. Each payload is URL-encoded before it is placed between double quotes, so
 * quotes or newlines in it cannot end the string early.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AndroidWebViewPlugin {

    private static final String TAG = AndroidWebViewPlugin.class.getSimpleName();

    /**
     * Status codes passed as the second argument of telsaro.platform.callCallback.
     */
    public static int CODE_SUCCEED = 0;
    public static int CODE_FAILED = 1;
    public static int CODE_CANCELLED = 2;
    public static int CODE_PENDING = 3;

    protected final WebView webView;
    protected final BaseAppActivity activity;

    protected AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    protected void postJavascriptActive(String js) {
        activity.postJavascriptActive(js);
    }

    protected void postJavascript(String js) {
        activity.postJavascript(js);
    }

    protected void runOnMainThread(Runnable runnable) {
        activity.runOnMainThread(runnable);
    }

    /**
     * URL-encodes text placed inside a quoted JS string, keeping spaces as %20 rather than "+".
     * E.g. "a b" → "a+b" → "a%20b"; a literal "+" is "%2B" by then. Null or empty input is
     * returned unchanged.
     */
    protected String encode(String paramValue) {
        if (TextUtils.isEmpty(paramValue))
            return paramValue;
        try {
            paramValue = URLEncoder.encode(paramValue, "UTF-8");
            paramValue = paramValue.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "encode error", e);
        }
        return paramValue;
    }

    protected boolean isDebug() {
        return activity.getAppConfig().isDebug();
    }

    /**
     * All three overloads hand off to the activity's _callJsCallback. The shorter forms default to
     * CODE_SUCCEED and a null result.
     */
    public void callJSCallback(String jsCallbackIndex) {
        activity._callJsCallback(jsCallbackIndex, CODE_SUCCEED, null);
    }
    public void callJSCallback(String jsCallbackIndex, int code) {
        activity._callJsCallback(jsCallbackIndex, code, null);
    }
    public void callJSCallback(String jsCallbackIndex, int code, Object result) {
        activity._callJsCallback(jsCallbackIndex, code, result);
    }

    /**
     * For code 0 and result {"a":1}, this posts telsaro.platform.callCallback("X.y",
     * 0,"%7B%22a%22%3A1%7D"). A null result is sent as "{}". Only the result is encoded;
     * callbackIndex is inserted as is, so it must not contain a double quote.
     */
    public void onNativeResult(String callbackIndex, int code, Object result) {
        Log.d(TAG, "onResult " + callbackIndex + " - " + code + " - " + result);
        if (result == null)
            result = "{}";
        String jsOnResult = "telsaro.platform.callCallback(\"" + callbackIndex + "\", " + code + ",\"" + encode(result.toString()) + "\")";
        postJavascript(jsOnResult);
    }

    /**
     * Sends the message, prefixed with "onNativeException: " and encoded, to the page's async
     * error path.
     */
    public void onNativeException(String message) {
        String jsOnResult = "onNativeException: " + message;
        Log.d(TAG, jsOnResult);
        String jsResult = "telsaro.throwAsync(\"" + encode(jsOnResult) + "\")";
        postJavascript(jsResult);
    }

    /**
     * Sends an object with group and message fields. group is inserted unencoded, so it must not
     * contain a double quote.
     */
    public void onNativeException(String group, String line) {
        String jsResult = "telsaro.throwAsync({ group: \"" + group + "\", message: \"" + encode(line) + "\" })";
        postJavascript(jsResult);
    }

    public void onNativeEvent(String eventName) {
        onNativeEvent(eventName, null);
    }

    /**
     * data is sent as its toString, or as "{}" when null, URL-encoded after the event name.
     * eventName is inserted unencoded.
     */
    public void onNativeEvent(String eventName, Object data) {
        Log.d(TAG, "onNativeEvent " + eventName + " - " + data);
        if (data == null)
            data = "{}";
        String jsEvent = "telsaro.platform.nativeEvent(\"" + eventName + "\", \"" + encode(data.toString()) + "\")";
        postJavascript(jsEvent);
    }
}

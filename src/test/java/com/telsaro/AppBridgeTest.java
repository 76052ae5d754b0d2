/*
 * Drives the app-level bridge methods and local storage through BridgeTestBase.call, which hands
 * the page's JSON to callNative and returns each snippet the app then evaluates in the page.
 * Answers come back as callCallback snippets that result() unwraps into JSON, so every test checks
 * the callback id and status code before reading any field. Local storage is checked across a full
 * destroy and a fresh startApp. Failures are checked as throwAsync snippets plus one more recorded
 * Crashlytics entry.
 */
package com.telsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.Permission;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AppBridgeTest extends BridgeTestBase {

    /**
     * Strips the callCallback wrapper and parses the JSON between it and the last two characters,
     * the closing quote and parenthesis. For example, a snippet with the prefix for id X and code
     * 0 that ends in {"a":1}") yields {"a":1}. A different id or code fails the test, with the
     * whole snippet as the message.
     */
    private static JSONObject result(String snippet, String callbackId, int code) throws Exception {
        String prefix = "telsaro.platform.callCallback(\"" + callbackId + "\", " + code + ",\"";
        assertTrue(snippet, snippet.startsWith(prefix));
        return new JSONObject(snippet.substring(prefix.length(), snippet.length() - 2));
    }

    @Test
    public void getAppSettingsDescribesTheDevice() throws Exception {
        List<String> js = call("AppActivityPlugin.getAppSettings", null, true);
        JSONObject settings = result(js.get(0), "AppActivityPlugin.getAppSettings", 0);
        assertEquals(android.os.Build.VERSION.RELEASE, settings.getString("deviceVersion"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), settings.getString("defaultLanguage"));
        assertTrue(settings.getBoolean("audioPluginAvailable"));
        assertFalse(settings.getString("deviceName").isEmpty());
        assertEquals(36, settings.getString("idfa").length());
    }

    @Test
    public void getLastConsoleMessagesJoinsWhatThePageLogged() throws Exception {
        for (String line : new String[] {"a", "b c"}) {
            // Feeds two messages through the WebView's WebChromeClient, as the page would log
            // them; the answer joins them with " - " in arrival order.
            shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(line, "index.html", 1, ConsoleMessage.MessageLevel.LOG));
        }
        List<String> js = call("AppActivityPlugin.getLastConsoleMessages", null, true);
        assertEquals("a - b c", result(js.get(0), "AppActivityPlugin.getLastConsoleMessages", 0).getString("consoleMessages"));
    }

    @Test
    public void closeApplicationFinishesAndExits() {
        // Installs a SecurityManager so System.exit can be observed: checkPermission allows
        // everything else, while checkExit records the status and throws, so the exit does not end
        // the test JVM.
        SecurityManager previous = System.getSecurityManager();
        // A single-element array lets the anonymous class write the status; -1 stays if exit is
        // never called.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit blocked by the test");
            }
        });
        try {
            call("AppActivityPlugin.closeApplication", null, false);
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void localStorageKeepsEntriesAcrossActivities() throws Exception {
        // Key a is written twice and b is removed, so the expected data keeps only the last value
        // of a, and the value with a space comes back intact.
        call("LocalStoragePlugin.setItem", "{\"key\":\"a\",\"value\":\"1\"}", false);
        call("LocalStoragePlugin.setItem", "{\"key\":\"b\",\"value\":\"2\"}", false);
        call("LocalStoragePlugin.setItem", "{\"key\":\"a\",\"value\":\"3\"}", false);
        call("LocalStoragePlugin.setItem", "{\"key\":\"c\",\"value\":\"x y\"}", false);
        call("LocalStoragePlugin.removeItem", "{\"key\":\"b\"}", false);
        // Tears down the activity and starts a new one, so the entries must come from storage
        // rather than from the first activity's memory.
        controller.pause().stop().destroy();
        startApp();

        List<String> js = call("LocalStoragePlugin.initialize", null, true);
        JSONObject data = result(js.get(0), "LocalStoragePlugin.initialize", 0).getJSONObject("data");
        assertEquals("{\"a\":\"3\",\"c\":\"x y\"}", data.toString());

        call("LocalStoragePlugin.clear", null, false);
        js = call("LocalStoragePlugin.initialize", null, true);
        assertEquals(0, result(js.get(0), "LocalStoragePlugin.initialize", 0).getJSONObject("data").length());
    }

    @Test
    public void unsupportedOrMissingMethodsReachThePageAsErrors() throws Exception {
        // An unknown method name never reaches a callback; the page gets only a throwAsync naming
        // it.
        List<String> js = call("AppActivityPlugin.exit", null, false);
        assertEquals(List.of("telsaro.throwAsync(\"onNativeException: Unsupported callNative - AppActivityPlugin.exit\")"), js);

        int recorded = FirebaseCrashlytics.getInstance().recorded.size();
        // With options present, the call fails with NoSuchMethodException. The page first gets
        // callback code 1, then a throwAsync snippet, and exactly one more entry is recorded.
        js = call("AppActivityPlugin.getAppSettings", "{}", true);
        result(js.get(0), "AppActivityPlugin.getAppSettings", 1);
        assertTrue(js.get(1), js.get(1).startsWith("telsaro.throwAsync(\"onNativeException: Error callNative AppActivityPlugin.getAppSettings: java.lang.NoSuchMethodException"));
        assertEquals(recorded + 1, FirebaseCrashlytics.getInstance().recorded.size());
    }
}

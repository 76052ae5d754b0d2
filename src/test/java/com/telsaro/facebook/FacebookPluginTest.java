/*
 * Covers FacebookPlugin's login, init, Graph API and app-event calls through the bridge. The
 * GraphRequest responder decides what every Graph call returns, and respond() makes it echo the
 * request as method, path and params, which is why SIGNED_IN expects that text as instantUserID.
 * finishLogin answers the login screen the plugin opened. answer() checks for exactly one
 * callCallback snippet with the expected code and turns its JSON into a map. signOut resets the
 * static login and responder after each test.
 */
package com.telsaro.facebook;

import static com.telsaro.base.Utils.convertJsonToMap;
import static com.telsaro.base.Utils.jsonOf;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.telsaro.BridgeTestBase;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class FacebookPluginTest extends BridgeTestBase {
    private static final String LOGIN = "{\"permissions\":\"email,friends\"}";
    /**
     * This is the answer after a completed login with respond("instant_game_player_id") set: the
     * player id is the echoed GET on /me with an empty Bundle.
     */
    private static final Map<String, String> SIGNED_IN = Map.of("accessToken", "t", "userID", "u", "graphDomain", "gaming",
            "instantUserID", "GET /me?fields=instant_game_player_id Bundle[{}]");

    @After
    public void signOut() {
        LoginManager.getInstance().logOut();
        GraphRequest.setResponder(null);
    }

    // The Graph service answers field with the request it got.
    private static void respond(String field) {
        // For example, respond("id") followed by a GET on /s with n=7 answers {"id":"GET /s
        // Bundle[{n=7}]"}.
        GraphRequest.setResponder((path, method, params) -> jsonOf(field, method + " " + path + " " + params));
    }

    // The user finishes the login screen; the result reaches the activity.
    private List<String> finishLogin() {
        // Answers the screen the plugin started for result with RESULT_OK and a login result for
        // token t and user u.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                LoginManager.loginScreenResult("t", "u", "a"));
        return posted();
    }

    private Map<String, String> answer(List<String> js, String method, int code) throws Exception {
        String head = "telsaro.platform.callCallback(\"FacebookPlugin." + method + "\", " + code + ",\"";
        assertTrue("" + js, js.size() == 1 && js.get(0).startsWith(head));
        // Parses the JSON between the header and the closing two characters into a map.
        return convertJsonToMap(new JSONObject(js.get(0).substring(head.length(), js.get(0).length() - 2)));
    }

    @Test
    public void initAnswersTokenData() throws Exception {
        // Before any login, init still answers code 0 with nothing in it.
        assertEquals(Map.of(), answer(call("FacebookPlugin.init", null, true), "init", 0));
        call("FacebookPlugin.login", LOGIN, true);
        // offline: no player id
        assertFalse(answer(finishLogin(), "login", 1).containsKey("instantUserID"));
        // The token from that login survives: once Graph answers, init alone returns the full
        // signed-in map.
        respond("instant_game_player_id");
        assertEquals(SIGNED_IN, answer(call("FacebookPlugin.init", null, true), "init", 0));
    }

    @Test
    public void loginResultReachesCallbackManager() throws Exception {
        respond("instant_game_player_id");
        // login posts nothing until the screen returns; the permissions string is split into a
        // list extra on the screen's intent.
        assertEquals(asList(), call("FacebookPlugin.login", LOGIN, true));
        assertEquals(asList("email", "friends"), shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));
        assertEquals(SIGNED_IN, answer(finishLogin(), "login", 0));
        // more permissions for a signed-in user
        call("FacebookPlugin.login", LOGIN, true);
        // A login while already signed in still opens the screen and answers the same map.
        assertEquals(SIGNED_IN, answer(finishLogin(), "login", 0));
    }

    @Test
    public void cancelledLoginAnswers() throws Exception {
        call("FacebookPlugin.login", LOGIN, true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled screen answers code 1 with an empty map.
        assertEquals(Map.of(), answer(posted(), "login", 1));
    }

    @Test
    public void apiSendsRequestAndAnswers() throws Exception {
        String options = "{\"apiMethod\":\"/s\",\"httpMethod\":\"%s\",\"params\":{\"n\":7}}", get = String.format(options, "GET");
        // Without a responder, the API call answers code 1.
        answer(call("FacebookPlugin.api", get, true), "api", 1);
        respond("id");
        for (String m : asList("GET", "POST", "DELETE")) {
            // Each HTTP method, the path and the params reach the Graph request unchanged.
            assertEquals(m + " /s Bundle[{n=7}]", answer(call("FacebookPlugin.api", String.format(options, m), true), "api", 0).get("id"));
        }
        // A Graph answer holding an error object answers code 1.
        GraphRequest.setResponder((p, m, b) -> jsonOf("error", jsonOf("code", 190)));
        answer(call("FacebookPlugin.api", get, true), "api", 1);
    }

    @Test
    public void appEventsReachLogger() {
        call("FacebookPlugin.logPurchase", "{\"price\":1.5,\"currency\":\"USD\"}", false);
        // A currency that is not valid logs nothing, which is why only three entries appear.
        call("FacebookPlugin.logPurchase", "{\"price\":1,\"currency\":\"bad\"}", false);
        call("FacebookPlugin.logEventsBatch", "{\"events\":[{\"name\":\"a\",\"params\":{\"value\":3,\"n\":5}},{\"name\":\"b\"}]}", false);
        // value is taken out of params as the amount; an event without it logs 1.0 with an empty
        // Bundle.
        assertEquals(asList("purchase 1.5 USD", "a 3.0 Bundle[{n=5}]", "b 1.0 Bundle[{}]"), AppEventsLogger.events);
    }

    @Test
    public void destroyStopsTokenTracker() {
        call("FacebookPlugin.login", LOGIN, true);
        // Destroys the activity while the login screen is still open.
        controller.pause().stop().destroy();
        // A login result arriving after destroy posts nothing to the page.
        CallbackManager.Factory.create().onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, LoginManager.loginScreenResult("t", "u", "a"));
        assertEquals(asList(), posted());
    }
}

/*
 * Checks AndroidSocialPlugin's Google sign-in flow. login opens a sign-in screen for result, and
 * the helper answers it with a picked account or a cancel before draining the posted snippets.
 * Refresh and aboutMe then read the signed-in user, including after startApp builds a new
 * activity.
 */
package com.telsaro.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.telsaro.BridgeTestBase;

import java.util.List;

import org.junit.Test;

public class AndroidSocialPluginTest extends BridgeTestBase {
    private static final String ANSWER = "telsaro.platform.callCallback(\"AndroidSocialPlugin.";
    private static final String U1 = "{\"userId\":\"u1\",\"accessToken\":\"id-token:your-web-client-id:u1\"}";

    // Answers the sign-in screen login started: the user picks id, or cancels when id is null.
    private List<String> login(String id) throws Exception {
        call("AndroidSocialPlugin.login", null, true);
        // Takes the intent that login started for result; the same intent is fed back, so the
        // result matches that request.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, id == null ? null
                : GoogleSignIn.pickAccount(activity, screen, id, id + "@mail.test", "Ann Lee", "https://photo.test/" + id));
        return posted();
    }

    @Test
    public void loginAnswersThePickedUserAndFailsWhenCancelled() throws Exception {
        // A cancelled screen answers code 1 with an empty object; a picked account answers code 0
        // with its user id and token.
        assertEquals(List.of(ANSWER + "login\", 1,\"{}\")"), login(null));
        assertEquals(List.of(ANSWER + "login\", 0,\"" + U1 + "\")"), login("u1"));
    }

    @Test
    public void refreshAnswersTheSignedInUserAfterARestart() throws Exception {
        // Before any sign-in, refresh still succeeds, with empty userId and accessToken.
        assertEquals(List.of(ANSWER + "refresh\", 0,\"{\"userId\":\"\",\"accessToken\":\"\"}\")"),
                call("AndroidSocialPlugin.refresh", null, true));
        login("u1");
        // A fresh activity must still find the signed-in user.
        startApp();
        assertEquals(List.of(ANSWER + "refresh\", 0,\"" + U1 + "\")"), call("AndroidSocialPlugin.refresh", null, true));
    }

    @Test
    public void aboutMeDescribesTheSignedInUser() throws Exception {
        assertEquals(List.of(ANSWER + "aboutMe\", 0,\"{}\")"), call("AndroidSocialPlugin.aboutMe", null, true));
        login("u1");
        // The display name fills both first_name and name, and JSONObject escapes each slash of
        // the photo URL as \/.
        assertEquals(List.of(ANSWER + "aboutMe\", 0,\"{\"id\":\"u1\",\"email\":\"u1@mail.test\",\"first_name\":\"Ann Lee\","
                + "\"name\":\"Ann Lee\",\"picture\":{\"data\":{\"url\":\"https:\\/\\/photo.test\\/u1\"}}}\")"),
                call("AndroidSocialPlugin.aboutMe", null, true));
    }
}

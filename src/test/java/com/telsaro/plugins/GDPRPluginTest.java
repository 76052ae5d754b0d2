/*
 * Checks that the consent dialog answers a pending askPermission call with the user's choice, and
 * that a consent listener registered on the activity hears every answer, whether agree or decline.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telsaro.BridgeTestBase;
import com.telsaro.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GDPRPluginTest extends BridgeTestBase {

    @Test
    public void askPermissionAnswersAgreeAndDecline() {
        int[] heard = {0};
        activity.registerConsentUpdateListener(() -> heard[0]++);
        for (boolean agree : new boolean[] {true, false}) {
            // The call itself returns nothing; the answer comes only when a dialog button is
            // clicked.
            assertEquals(List.of(), call("GDPRPlugin.askPermission", null, true));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.gdpr_message), shadowOf(dialog).getMessage().toString());
            dialog.getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Both choices answer with code 0; only the consent value in the JSON differs.
            assertEquals(List.of("telsaro.platform.callCallback(\"GDPRPlugin.askPermission\", 0,\"{\"consent\":" + agree + "}\")"), posted());
            // heard counts across both rounds, so it reads 1 after agreeing and 2 after declining.
            assertEquals(agree ? 1 : 2, heard[0]);
        }
    }
}

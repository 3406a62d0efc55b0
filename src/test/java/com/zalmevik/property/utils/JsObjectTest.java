/*
 * Tests the JsObject bridge that the host exposes to the page. openCall shows a confirm dialog,
 * and accepting it either starts a phone call, shows a format error, or asks for the call
 * permission. callJS starts a call to a fixed number without any dialog.
 */
package com.zalmevik.property.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import com.zalmevik.property.host.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JsObjectTest {

    /**
     * Calls openCall, runs pending main-thread work so the dialog appears, and returns it after
     * checking its positive button label.
     */
    private AlertDialog openCall(JsObject page, String number) {
        page.openCall(number);
        CordovaHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        return dialog;
    }

    @Test
    public void thePageCallsANumberThroughJsObject() {
        CordovaHost host = new CordovaHost();
        // The bridge object is read from the web view's registered JavaScript interfaces under the
        // name JsObject.
        JsObject page = (JsObject) shadowOf(host.webView).getJavascriptInterface("JsObject");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        openCall(page, "13800138000").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CordovaHost.idle();
        Intent call = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());

        // A number with a dash is refused with a toast, and no activity starts.
        openCall(page, "138-0013").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CordovaHost.idle();
        assertEquals("号码格式不对", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // callJS needs no dialog: the call starts at once.
        page.callJS();
        assertEquals("tel:10086", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noCallWithoutThePermission() {
        CordovaHost host = new CordovaHost();
        JsObject page = (JsObject) shadowOf(host.webView).getJavascriptInterface("JsObject");
        AlertDialog dialog = openCall(page, "10010");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CordovaHost.idle();
        page.callJS();
        // the permission is asked for, and nothing is called
        for (Intent started = shadowOf(host.activity).getNextStartedActivity(); started != null;
                started = shadowOf(host.activity).getNextStartedActivity()) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The negative button closes the dialog.
        openCall(page, "10010").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CordovaHost.idle();
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}

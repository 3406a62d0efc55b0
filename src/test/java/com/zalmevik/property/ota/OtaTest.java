/*
 * Robolectric tests of the Ota plugin against a local version stub, with a fresh stub and host for
 * each test. Helpers store the stub's address with changeNetworkStatus before asking for a
 * version, and open the update dialog by polling until an AlertDialog shows. They treat an
 * ACTION_VIEW intent as the sign that an install started. Permissions and the install setting are
 * granted through shadows to choose which prompts the plugin meets.
 */
package com.zalmevik.property.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalmevik.property.host.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.VersionService;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    private static final String PACKAGE = "com.zalmevik.property";
    private VersionService service;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        service = new VersionService(0);
        host = new CordovaHost();
        // FileProvider keeps its roots in a static: each test starts as a fresh process would
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Waits up to 10 s for answers to this call and returns the last one, or null when none came.
     */
    private CordovaHost.Answer call(String action, String args) {
        String id = host.exec("Ota", action, args);
        List<CordovaHost.Answer> answers = host.await(id, 10000);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private CordovaHost.Answer hasNewVersion(String appUrl) {
        // Sends the address as a JSON object without waiting for its answer; the plugin stores it,
        // and the following hasNewVersion uses it.
        host.exec("Ota", "changeNetworkStatus", "{\"appUrl\":\"" + appUrl + "\"}");
        return call("hasNewVersion", "[]");
    }

    @Test
    public void hasNewVersionFindsANewerVersionAtTheStoredAddress() {
        // The stub offers version 2 of this package; the check succeeds and the address is
        // persisted in the appUrl preferences.
        service.add(PACKAGE, 2, "fixes", 0, new byte[] {1, 2, 3});
        CordovaHost.Answer answer = hasNewVersion(service.url());
        assertTrue(answer.ok);
        assertEquals(service.url(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("appUrl", 0).getString("appUrl", null));
    }

    @Test
    public void hasNewVersionRefusesWhatIsNotNewer() {
        // In three cases the plugin answers with the same message: nothing offered, version 1, and
        // version 3 added with 1 as its fourth argument. The last case is also checked to be a
        // failure.
        assertEquals("没有新版本", hasNewVersion(service.url()).message);
        service.add(PACKAGE, 1, "same", 0, new byte[] {1});
        assertEquals("没有新版本", hasNewVersion(service.url()).message);
        service.add(PACKAGE, 3, "disabled", 1, new byte[] {1});
        CordovaHost.Answer disabled = hasNewVersion(service.url());
        assertFalse(disabled.ok);
        assertEquals("没有新版本", disabled.message);
    }

    @Test
    public void hasNewVersionReportsUnreadableAnswersAndAServiceDown() throws Exception {
        // Pointing the address at the apk path makes the reply the raw bytes "not json". The
        // plugin cannot read them and answers with a retry message.
        service.add(PACKAGE, 2, "fixes", 0, "not json".getBytes());
        String apkUrl = service.url().replace("/version", "/apk/" + PACKAGE + "/2.apk");
        assertEquals("检测失败，请稍后重试！", hasNewVersion(apkUrl).message);
        service.stop();
        // With the stub stopped the request cannot connect; "onnect" matches the error text
        // whether or not it starts with a capital.
        CordovaHost.Answer down = hasNewVersion(service.url());
        assertFalse(down.ok);
        assertTrue(down.message, down.message.contains("onnect"));
    }

    private AlertDialog otaDialog() {
        // Each call adds version 5 with four bytes of 7 as the apk, and stores the stub's address
        // before starting ota.
        service.add(PACKAGE, 5, "new", 0, new byte[] {7, 7, 7, 7});
        host.exec("Ota", "changeNetworkStatus", "{\"appUrl\":\"" + service.url() + "\"}");
        host.exec("Ota", "ota", "[]");
        long end = System.currentTimeMillis() + 10000;
        // Polls the host until the latest dialog is a showing AlertDialog or 10 s pass, then
        // asserts that it shows.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                && System.currentTimeMillis() < end) {
            host.poll();
            CordovaHost.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本安装提示", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals("下次再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        return dialog;
    }

    /**
     * Drains started activities until an ACTION_VIEW intent appears or 10 s pass. Other intents
     * are dropped, and null means none arrived.
     */
    private Intent awaitStartedActivity() {
        long end = System.currentTimeMillis() + 10000;
        Intent intent = null;
        while (intent == null && System.currentTimeMillis() < end) {
            host.poll();
            intent = shadowOf(host.activity).getNextStartedActivity();
            if (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
                intent = null;
            }
            CordovaHost.sleep(20);
        }
        return intent;
    }

    @Test
    public void otaDownloadsTheNewVersionAndStartsItsInstall() throws Exception {
        // Storage permissions and the right to request installs are granted up front, so the flow
        // meets no prompt or settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog dialog = otaDialog();
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = awaitStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install points at a content URI of the app's file provider, not at a plain file
        // path.
        assertEquals(PACKAGE + ".provider", install.getData().getAuthority());
        // The downloaded wy.apk in the app's own external files directory holds exactly the bytes
        // served, and nothing was written to the external storage root.
        assertArrayEquals(new byte[] {7, 7, 7, 7},
                Files.readAllBytes(new File(host.activity.getExternalFilesDir(null), "wy.apk").toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "wy.apk").exists());
        // The last dialog is the download progress dialog, which is closed once the download is
        // done.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        assertFalse(progress.isShowing());
    }

    @Test
    public void otaAsksForWhatItMayNotDo() {
        AlertDialog dialog = otaDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.poll();
        // Without grants, accepting the update first asks for read and then write storage.
        ShadowActivity.PermissionsRequest storage = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                storage.requestedPermissions);

        // the host granted storage as a user would: the download goes on; installs are not allowed yet
        long end = System.currentTimeMillis() + 10000;
        // Started-for-result intents other than the unknown-sources settings are skipped until
        // that one appears or 10 s pass.
        ShadowActivity.IntentForResult settings = null;
        while (settings == null && System.currentTimeMillis() < end) {
            host.poll();
            settings = shadowOf(host.activity).getNextStartedActivityForResult();
            if (settings != null && !Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings.intent.getAction())) {
                settings = null;
            }
            CordovaHost.sleep(20);
        }
        // The settings screen is opened for this package with request code 888.
        assertEquals(888, settings.requestCode);
        assertEquals("package:" + PACKAGE, settings.intent.getDataString());
        // No install may start while installs are not allowed.
        for (Intent started = shadowOf(host.activity).getNextStartedActivity(); started != null;
                started = shadowOf(host.activity).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
        // the user allows them in the settings and comes back
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, even a canceled result resumes the flow, and the install
        // intent follows.
        shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(awaitStartedActivity());

        // A new dialog for the same offer; its negative button closes it with no further action.
        AlertDialog later = otaDialog();
        later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.poll();
        assertFalse(later.isShowing());
    }

    @Test
    public void getStbHeightAnswersTheDisplayHeight() {
        // The answer is the display height in pixels as a decimal string.
        CordovaHost.Answer answer = call("getStbHeight", "[]");
        assertNotNull(answer);
        assertTrue(answer.ok);
        assertEquals(String.valueOf(RuntimeEnvironment.getApplication().getResources()
                .getDisplayMetrics().heightPixels), answer.message);
    }
}

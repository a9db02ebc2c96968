/*
 * Drives the settings tab of MainActivity and the screens it opens, under Robolectric against the
 * test server: cache clearing, password change, about, version check, feedback and the update
 * download service. Most tests go through tapSetting, which logs in, builds MainActivity, switches
 * to the settings tab and clicks one row of setting_modules1 by index, so each test depends on the
 * rows keeping the order clear cache, password, about, version, feedback. Robolectric does not
 * launch the activities that a click starts. The tests therefore check the started class, build
 * that activity themselves and keep driving it. The login, shows, waitFor, waitForStarted and call
 * helpers, and the server field, come from AppTest.
 */
package com.brilarix.animalfororg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.UpdateServicebak;
import com.brilarix.animalfororg.shell.AboutUsActivity;
import com.brilarix.animalfororg.shell.ChangepwdActivity;
import com.brilarix.animalfororg.shell.FeedbackActivity;
import com.brilarix.animalfororg.shell.MainActivity;
import com.github.johnpersano.supertoasts.SuperToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

public class SettingsTest extends AppTest {
    /**
     * Set by tapSetting and read afterwards by the tests that tap a row.
     */
    private MainActivity main;

    /** Opens the settings tab and taps its row. */
    private void tapSetting(int row) throws Exception {
        // The token goes into the static ApplicationEx.api_token before the activity is built, so
        // the calls the screens make carry a valid login.
        ApplicationEx.api_token = login("fangyi01", "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_setting).performClick();
        // Lets work posted to the main looper by the tab click run before the row is looked up and
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) main.findViewById(R.id.setting_modules1)).getChildAt(row).performClick();
    }

    @Test
    public void clearCacheShowsProgressThenSuccess() throws Exception {
        // Row 0 is clear cache; the progress toast must be up as soon as the click returns.
        tapSetting(0);
        assertTrue(shows(main, "清理中..."));
        // Advances the paused main looper's clock by 3 seconds so delayed posts run; only then
        // does the success toast replace the progress one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shows(main, "清理成功"));
        assertFalse(shows(main, "清理中..."));
    }

    /**
     * Fills the old, new and confirm fields and clicks commit; all validation happens on that
     * click, so each call re-checks every field.
     */
    private static void fill(ChangepwdActivity activity, String old, String fresh, String again) {
        ((EditText) activity.findViewById(R.id.old_password)).setText(old);
        ((EditText) activity.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) activity.findViewById(R.id.renew_password)).setText(again);
        activity.findViewById(R.id.changepwd_commit).performClick();
    }

    /**
     * Logs in straight over HTTP, bypassing the app, and returns the server's errorCode; the tests
     * treat "0" as accepted and "1" as refused.
     */
    private String loginCode(String password) throws Exception {
        return call(new Request.Builder().url(server.url() + "/phone/login").post(new FormBody.Builder()
                .add("username", "fangyi01").add("password", password).build())).getString("errorCode");
    }

    @Test
    public void changePasswordChangesItOnTheServer() throws Exception {
        tapSetting(1);
        // Only the started class is checked; the intent itself is not reused.
        assertEquals(ChangepwdActivity.class.getName(), waitForStarted(main));
        // A fresh ChangepwdActivity is built because Robolectric only records the start and
        // launches nothing.
        ChangepwdActivity activity = Robolectric.buildActivity(ChangepwdActivity.class).setup().get();
        fill(activity, "123456", "654321", "654321");
        // The activity finishes only after the server accepts the change, so this waits for the
        // network round trip.
        waitFor(activity::isFinishing);
        // Afterwards the new password logs in and the old one is refused, which proves the change
        // reached the server.
        assertEquals("0", loginCode("654321"));
        assertEquals("1", loginCode("123456"));
    }

    /** An input method that is active, as on a device after typing, while no view holds focus. */
    @Implements(InputMethodManager.class)
    public static class ActiveInputMethod extends ShadowInputMethodManager {
        /**
         * Reports every isActive() call as true, so code in the activity that checks for an active
         * input method takes that branch even though no view is focused.
         */
        @Implementation
        @Override
        protected boolean isActive() {
            return true;
        }
    }

    @Test
    @Config(shadows = ActiveInputMethod.class)
    public void changePasswordChecksInOrderAndRefusesAWrongOldOne() throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        ChangepwdActivity activity = Robolectric.buildActivity(ChangepwdActivity.class).setup().get();
        // Each row holds old, new and confirm text plus the toast expected. Each row fills in the
        // field that the row before it left wrong, so the rows walk the checks in the order the
        // activity makes them. For example, 5 characters is one short of the minimum of 6, and 21
        // characters is one past the maximum of 20.
        String[][] cases = {
                {"", "", "", "请输入原密码！"},
                {"123456", "", "", "请输入新密码！"},
                {"123456", "12345", "", "密码长度至少6个字符,最多20个字符！"},
                {"123456", "123456789012345678901", "", "密码长度至少6个字符,最多20个字符！"},
                {"123456", "654321", "", "请输入确认新密码！"},
                {"123456", "654321", "654320", "两次输入的密码不一致！"}};
        for (String[] c : cases) {
            fill(activity, c[0], c[1], c[2]);
            assertTrue(c[3], shows(activity, c[3]));
            // Clears the toast so the next shows() cannot match the one from this row.
            SuperToast.cancelAllSuperToasts();
        }
        // A wrong old password passes every local check. The server refuses it, so the screen
        // stays open and the old password still logs in.
        fill(activity, "000000", "654321", "654321");
        waitFor(() -> shows(activity, "密码修改失败！"));
        assertFalse(activity.isFinishing());
        assertEquals("0", loginCode("123456"));
        // A failed call ends the progress toast.
        ApplicationEx.host = server.url() + "/gone";
        // With the host pointing under /gone the call fails, so the test waits for the saving
        // toast to go away rather than for a message, and checks that the screen stays.
        fill(activity, "123456", "654321", "654321");
        waitFor(() -> !shows(activity, "保存中..."));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutUsShowsNameAndVersion() throws Exception {
        tapSetting(2);
        // Row 2 starts the about screen; that same intent is passed to buildActivity so the screen
        // gets what the settings tab sent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), intent.getComponent().getClassName());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        assertTrue(shows(about, "动物防疫"));
        // The version text is expected to show the app's versionName, 1.0 in these tests.
        assertTrue(shows(about, "版本 1.0"));
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // Row 3 checks the server's version; at the app's 1.0 a newer one is expected, so the
        // update dialog must appear.
        tapSetting(3);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        // The positive button should open the download URL in a viewer; idle lets the click's
        // posted work start that intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/app/download", view.getDataString());
    }

    @Test
    public void sameOrOlderVersionIsLatest() throws Exception {
        // versionName is static and read at tap time, so raising it to 1.1 makes the server's
        // version count as not newer.
        ApplicationEx.versionName = "1.1";
        tapSetting(3);
        waitFor(() -> shows(main, "您已经是最新版本!"));
        SuperToast.cancelAllSuperToasts();
        // Versions compare part by part: 1.1.0 is 1.1.
        ApplicationEx.versionName = "1.1.0";
        ((ViewGroup) main.findViewById(R.id.setting_modules1)).getChildAt(3).performClick();
        // Waits for the same latest-version toast for "1.1.0" as for "1.1", so a trailing zero
        // part must not count as newer.
        waitFor(() -> shows(main, "您已经是最新版本!"));
        // Neither check may have opened the update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * type is a radio button id; 0 leaves every type unchecked to hit the missing-type check.
     */
    private static void send(FeedbackActivity activity, int type, String text) {
        if (type != 0) {
            ((RadioButton) activity.findViewById(type)).setChecked(true);
        }
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(text);
        activity.findViewById(R.id.feedback_commit).performClick();
    }

    @Test
    public void feedbackIsSentAndKept() throws Exception {
        tapSetting(4);
        assertEquals(FeedbackActivity.class.getName(), waitForStarted(main));
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The second radio button is expected to reach the server as type "1", and the app's
        // versionName as version.
        send(activity, R.id.feedback_radio2, "希望能按村筛选");
        waitFor(activity::isFinishing);
        assertEquals("希望能按村筛选", server.feedback.get(0).get("content"));
        assertEquals("1", server.feedback.get(0).get("type"));
        assertEquals("1.0", server.feedback.get(0).get("version"));
    }

    @Test
    public void feedbackRefusesNoTypeAndBlankText() throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // No type checked, so this must be refused before any text check or network call.
        send(activity, 0, "内容");
        assertTrue(shows(activity, "请选择问题类型"));
        SuperToast.cancelAllSuperToasts();
        // Text of spaces only must count as blank, so the check has to trim.
        send(activity, R.id.feedback_radio1, "   ");
        assertTrue(shows(activity, "请填写内容"));
        SuperToast.cancelAllSuperToasts();
        // A failed call ends the progress toast and keeps the screen.
        ApplicationEx.host = server.url() + "/gone";
        send(activity, R.id.feedback_radio1, "内容");
        waitFor(() -> !shows(activity, "保存中..."));
        assertFalse(activity.isFinishing());
        // Neither the refused sends nor the failed call may have recorded feedback on the server.
        assertTrue(server.feedback.isEmpty());
    }

    @Test
    public void updateServiceEnqueuesTheDownloadAndDiscardsABadPackage() throws Exception {
        Context context = ApplicationEx.cont;
        // The service works in the app's external "update" folder; the leftover file lets the test
        // see that a start clears it.
        File folder = context.getExternalFilesDir("update");
        File stale = new File(folder, "stale.apk");
        // createNewFile returns true only if the file did not exist, so the folder starts in a
        // known state.
        assertTrue(stale.createNewFile());
        // create() then onStartCommand with flags 0 and start id 1.
        ServiceController<UpdateServicebak> service = Robolectric.buildService(UpdateServicebak.class).create().startCommand(0, 1);
        assertFalse(stale.exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The service keeps the DownloadManager id in default preferences under "downloadId"; -1
        // means none was stored.
        long id = prefs.getLong("downloadId", -1);
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(server.url() + "/app/download", shadowOf(request).getUri().toString());
        File apk = new File(folder, "update.apk");
        // Compares URI paths so the destination must be update.apk in the same folder that was
        // cleared.
        assertEquals(apk.toURI().getPath(), shadowOf(request).getDestination().getPath());

        // The download completes with the server's file, which is no package of this app.
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(server.url() + "/app/download").build()).execute()) {
            // Writes the server's bytes where DownloadManager would, as if the download had
            // finished.
            Files.write(apk.toPath(), response.body().bytes());
        }
        // Started again, the service keeps the stored download's file.
        service.startCommand(0, 2);
        assertTrue(apk.exists());
        assertEquals(id, prefs.getLong("downloadId", -1));
        // Marks the request done in the shadow, then sends the completion broadcast with that id,
        // as the platform would.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the service's receiver, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must forget the id, remove the download and start no install screen,
        // because the file is not a package of this app.
        assertFalse(prefs.contains("downloadId"));
        assertNull(shadowOf(downloads).getRequest(id));
        assertNull(shadowOf((android.app.Application) context).getNextStartedActivity());
    }
}

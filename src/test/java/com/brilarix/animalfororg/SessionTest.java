/*
 * Checks the session lifecycle against the backend fixture. It covers the splash screen with no
 * stored user and with a valid, a revoked or an empty refreshed token, then the login form,
 * logout, and an expired token reaching MainActivity. Each test inspects the activity started
 * next, ApplicationEx's session fields, the stored Realm User row or the push manager's working
 * flag. Logout and expiry are observed through the exit that AppTest refuses.
 */
package com.brilarix.animalfororg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.baidu.android.pushservice.PushManager;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.shell.LoadingActivity;
import com.brilarix.animalfororg.shell.LoginActivity;
import com.brilarix.animalfororg.shell.MainActivity;
import com.github.johnpersano.supertoasts.SuperToast;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTest {

    @Test
    public void splashWithoutStoredUserOpensLogin() {
        // setup runs the splash through resume, so the loading text and the started push work are
        // already there before any screen change.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(shows(loading, "加载中…"));
        assertTrue(PushManager.working);
        assertEquals(LoginActivity.class.getName(), waitForStarted(loading));
    }

    @Test
    public void splashRefreshesStoredTokenAndOpensMain() throws Exception {
        // A real login gives a token the backend accepts, stored as the app itself would.
        String token = login("fangyi01", "123456");
        storeUser(token, "王建国");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), waitForStarted(loading));
        // The old row was replaced: the first row holds the new token.
        assertNotEquals(token, storedUser().getToken());
        assertEquals(ApplicationEx.api_token, storedUser().getToken());
        assertEquals("王建国", storedUser().getName());
    }

    @Test
    public void splashWithRevokedTokenClearsStoredUserAndOpensLogin() {
        storeUser("revoked-token", "王建国");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), waitForStarted(loading));
        assertNull(storedUser());
    }

    @Test
    public void splashGivenAnEmptyTokenClearsStoredUserAndOpensLogin() throws Exception {
        // A one-route server on a free loopback port answers refreshtoken with errorCode 0 but an
        // empty token, so the success path carries no usable token.
        HttpServer refresh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refresh.createContext("/phone/refreshtoken", exchange -> {
            byte[] body = "{\"errorCode\":\"0\",\"errorMsg\":\"\",\"data\":{\"token\":\"\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refresh.start();
        // Pointing host at this server sends the splash's refresh request here instead of to the
        // fixture.
        ApplicationEx.host = "http://127.0.0.1:" + refresh.getAddress().getPort();
        storeUser("stored-token", "王建国");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The server is stopped in finally so a timed-out wait does not leave it bound.
        try {
            assertEquals(LoginActivity.class.getName(), waitForStarted(loading));
        } finally {
            refresh.stop(0);
        }
        assertNull(storedUser());
    }

    /**
     * Each call builds a fresh LoginActivity, so every attempt starts from empty fields; the click
     * returns before any reply.
     */
    private static LoginActivity typeLogin(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void loginStoresSessionAndOpensMain() {
        LoginActivity activity = typeLogin("fangyi01", "123456");
        assertEquals(MainActivity.class.getName(), waitForStarted(activity));
        assertEquals("王建国", ApplicationEx.name);
        assertEquals(ApplicationEx.api_token, storedUser().getToken());
        // The login screen finishes itself once MainActivity is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPair() {
        LoginActivity activity = typeLogin("", "123456");
        assertTrue(shows(activity, "请输入用户名！"));
        // The first toast is cleared before the next attempt, so each shows check sees only the
        // current message.
        SuperToast.cancelAllSuperToasts();
        activity = typeLogin("fangyi01", "");
        assertTrue(shows(activity, "请输入密码！"));
        activity = typeLogin("fangyi01", "wrong-password");
        // A wrong pair does reach the backend, so this waits for the error toast before checking
        // that nothing was started or stored.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(storedUser());
    }

    @Test
    public void logoutRevokesTokenClearsUserAndOpensLogin() throws Exception {
        ApplicationEx.api_token = login("fangyi01", "123456");
        storeUser(ApplicationEx.api_token, "王建国");
        // Push work is started first so the test can see logout stop it.
        PushManager.startWork(ApplicationEx.cont, 0, "key");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The old token is kept so that, after logout, a request made with it can show that the
        // backend no longer accepts it.
        String storedToken = ApplicationEx.api_token;
        main.findViewById(R.id.setting_logout).performClick();
        // waitForExit also idles the main looper, so logout's reply has been handled before the
        // started activity is read.
        waitForExit();
        assertEquals(LoginActivity.class.getName(), waitForStarted(main));
        assertFalse(PushManager.working);
        assertNull(storedUser());
        assertEquals("200", get("/phone/antitask?app_token=" + storedToken).getString("errorCode"));
    }

    @Test
    public void expiredSessionOpensLogin() {
        ApplicationEx.api_token = "expired-token";
        // MainActivity's first request with this token is refused, and that ends in the same
        // refused exit and login screen as logout.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForExit();
        assertEquals(LoginActivity.class.getName(), waitForStarted(main));
    }
}

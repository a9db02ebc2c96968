package com.brilarix.animalfororg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.realmobject.User;
import com.github.johnpersano.supertoasts.SuperToast;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Realm;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs each test against a fresh backend stand-in on loopback, with no session and no stored user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;

    private static volatile boolean exited;

    /**
     * The app ends the process on logout and on an expired session (on the main looper or on
     * OkHttp's thread): the exit is refused, so that what came before it can be checked.
     */
    @Before
    public void refuseExit() {
        exited = false;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("exit refused by the test");
            }
        });
    }

    @Before
    public void startBackend() throws IOException {
        server = BackendServer.start(0, "stubs/server/backend-data.json");
        ApplicationEx.host = server.url();
        ApplicationEx.api_token = null;
        ApplicationEx.name = null;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.clear(User.class);
        realm.commitTransaction();
    }

    @After
    public void stopBackend() {
        server.stop();
        SuperToast.cancelAllSuperToasts();
        System.setSecurityManager(null);
    }

    /** Http answers on OkHttp's threads and posts to the main looper: idle it until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one and returns that one's class name. */
    protected static String waitForStarted(final Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Calls the backend directly, not through the app, and returns the body. */
    protected static String fetch(Request.Builder request) throws Exception {
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    protected static JSONObject call(Request.Builder request) throws Exception {
        return new JSONObject(fetch(request));
    }

    protected JSONObject get(String path) throws Exception {
        return call(new Request.Builder().url(server.url() + path));
    }

    /** Logs in at the backend directly and returns the new token. */
    protected String login(String username, String password) throws Exception {
        JSONObject reply = call(new Request.Builder().url(server.url() + "/phone/login")
                .post(new FormBody.Builder().add("username", username).add("password", password).build()));
        return reply.getJSONObject("data").getString("token");
    }

    /** Stores the user as the app does after logging in. */
    protected static void storeUser(String token, String name) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.clear(User.class);
        User user = realm.createObject(User.class);
        user.setToken(token);
        user.setName(name);
        realm.commitTransaction();
    }

    protected static User storedUser() {
        return Realm.getDefaultInstance().where(User.class).findFirst();
    }

    /** Runs the main looper until the app has called System.exit (refused, see refuseExit). */
    protected static void waitForExit() {
        try {
            waitFor(() -> exited);
        } catch (SecurityException e) {
            // the exit, refused on the main looper
        }
    }

    /** The rows an XListView holds, without its header and footer. */
    protected static int rows(ListView list) {
        return list.getAdapter().getCount() - 2;
    }

    /** A text of an XListView's row, counted from 0 as the adapter's data. */
    protected static String rowText(ListView list, int row, int id) {
        View view = list.getAdapter().getView(row + 1, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The icon drawn right of a row's title: the coin of a done job, or null. */
    protected static Drawable coin(ListView list, int row) {
        View view = list.getAdapter().getView(row + 1, null, list);
        return ((TextView) view.findViewById(R.id.jobtitle)).getCompoundDrawables()[2];
    }

    /** Whether the text shows in any of the activity's windows: its own, SuperToasts, dialogs. */
    protected static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        ArrayList<View> windows = new ArrayList<>(
                ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews());
        windows.add(activity.getWindow().getDecorView());
        for (View window : windows) {
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }
}

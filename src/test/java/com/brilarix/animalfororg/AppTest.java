package com.brilarix.animalfororg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.realmobject.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a fresh backend stand-in on loopback, with no session and no stored user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;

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

    protected static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}

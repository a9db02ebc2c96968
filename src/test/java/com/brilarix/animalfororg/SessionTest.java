package com.brilarix.animalfororg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilarix.animalfororg.shell.LoadingActivity;
import com.brilarix.animalfororg.shell.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SessionTest extends AppTest {

    @Test
    public void splashWithoutStoredUserOpensLogin() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(shows(loading, "加载中…"));
        assertEquals(LoginActivity.class.getName(), waitForStarted(loading));
    }
}

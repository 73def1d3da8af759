package com.cyvotec.gwoneui;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the running app: the app and server it starts in {@link #h} end with the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppHarness h;

    @After
    public void stopApp() {
        if (h != null) h.stop();
    }
}

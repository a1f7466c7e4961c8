package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rewardsapi.RewardsApi;

/**
 * Starts the API replacement for each test, points the app at it and makes the data folder that
 * the code names, as the device would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File DATA = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/");
    static final String PIN = "4075550123";
    static final String EMAIL = "reader@courier.example";

    protected RewardsApi api;

    @Before
    public void startApi() throws Exception {
        DATA.mkdirs();
        for (File f : DATA.listFiles()) {
            f.delete();
        }
        App.sync_allowed = false;
        App.sync_in_progress = false;
        App.sync_occurred = false;
        App.promo_code_end_date = "";
        App.latitude = null;
        App.longitude = null;
        api = RewardsApi.start();
        App.strAPIURL = api.url();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    // The class names of the screens that the activity started, in order.
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            names.add(0, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    // Idles the main looper until the condition holds, while background tasks run.
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}

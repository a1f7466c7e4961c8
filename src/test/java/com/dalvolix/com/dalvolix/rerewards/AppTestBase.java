package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
    protected ActivityController<MainActivity> launcher;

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

    // Registers the subscriber's device through the app's own registerDevice.
    void register() throws InterruptedException {
        api.addSubscriber(PIN, EMAIL);
        App.putPrefString("PIN", PIN, App.context);
        App.putPrefString("email", EMAIL, App.context);
        registerDevice.setContext(App.context);
        new registerDevice().register_device();
        waitFor("a device key", () -> !App.getDeviceKey().isEmpty() && !App.reg_happening);
    }

    // Opens the first setup step from the launcher, as a user does, and submits it.
    static SetupWizardPersonal stepOne(String email, String phone) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent wizard = new Intent(main, SetupWizardPersonal.class);
        assertEquals(SetupWizardPersonal.class.getName(), started(main).get(0));
        SetupWizardPersonal step = Robolectric.buildActivity(SetupWizardPersonal.class, wizard).setup().get();
        ((EditText) step.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) step.findViewById(R.id.txtPIN)).setText(phone);
        step.btnNext(null);
        return step;
    }

    // Answers the promo code question that a phone with no subscription gets.
    static void enterPromoCode(String code) throws InterruptedException {
        AlertDialog ask = dialog("Promo Code");
        ((EditText) shadowOf(ask).getView()).setText(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // A registered subscriber's first start at the centre of zip code 32801: the launcher syncs
    // the details, then the offers and contests.
    MainActivity synced() throws InterruptedException {
        register();
        App.sync_allowed = false;
        App.latitude = "28.5421";
        App.longitude = "-81.3790";
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        ListView list = main.findViewById(R.id.offer_list);
        waitFor("the offers", () -> list.getAdapter().getCount() > 0 && !App.sync_in_progress);
        return main;
    }

    // The first column of a query on the app's database.
    static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        Cursor c = new DataBaseWrapper(App.context).getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    // The newest dialog shown with this title.
    static AlertDialog dialog(String title) throws InterruptedException {
        return dialog("the dialog " + title, d -> title.equals(String.valueOf(shadowOf(d).getTitle())));
    }

    // The newest alert dialog shown, spinners aside, that is the one wanted.
    static AlertDialog dialog(String what, Predicate<AlertDialog> wanted) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(what, () -> {
            for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && wanted.test((AlertDialog) d)) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    // Chooses an item of the launcher's options menu.
    static void choose(MainActivity main, int item) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(item));
    }

    // The class names of the screens that the activity started, in order.
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            names.add(0, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    // A slow network: the app is pointed at a server that takes one request and holds it
    // unanswered for five seconds at most.
    static class SlowServer {
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch released = new CountDownLatch(1);
        volatile boolean holding;

        SlowServer() throws IOException {
            App.strAPIURL = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/api/api.php";
            new Thread(() -> {
                try (Socket request = socket.accept()) {
                    holding = true;
                    released.await(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // the request ends unanswered
                }
                holding = false;
            }).start();
        }

        // Waits until the request is held, though the caller has gone on; then ends it unanswered.
        void heldThenReleased() throws Exception {
            waitFor("a request held by the slow server", () -> holding);
            released.countDown();
            socket.close();
        }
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

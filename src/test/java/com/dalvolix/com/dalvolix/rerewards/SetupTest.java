/*
 * Drives the three setup wizard screens and the promo code screen under Robolectric, against the
 * API replacement held by the base class. Each test fills a screen's fields and calls its button
 * handler directly. It then checks the alerts shown, the stored preferences, the device key and
 * which activity was started. Some cases put a SlowServer in place to show that screens do not
 * block on the network and that failed requests end in an alert.
 */
package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class SetupTest extends AppTestBase {

    @Test
    public void stepOneRegistersASubscriberAndOpensStepTwo() throws Exception {
        // The subscriber must exist on the API replacement before step one, or registration is
        // refused as in the second test.
        api.addSubscriber(PIN, EMAIL);
        SetupWizardPersonal step = stepOne(EMAIL, PIN);

        // A non-empty device key is the sign that registration succeeded; the refusal cases check
        // that it stays empty.
        assertFalse(App.getDeviceKey().isEmpty());
        assertEquals(PIN, App.getPrefString("PIN", App.context));
        assertTrue(Files.readString(new File(DATA, "inactive_message.txt").toPath()).contains("not active"));
        assertTrue(App.sync_allowed);
        assertEquals(SetupWizardName.class.getName(), started(step).get(0));
    }

    @Test
    public void stepOneChecksItsFieldsAndTheServersRefusals() throws Exception {
        // With both fields empty, two alerts are expected in this order: the e-mail check first,
        // then the subscription phone check.
        stepOne("", "");
        dialog("E-mail required");
        dialog("Subscription Phone");
        assertNull(App.getPrefString("PIN", App.context));
        // The short sleep lets any background work settle before checking that no ProgressDialog
        // is still showing over the alerts.
        Thread.sleep(200);
        assertFalse("no spinner is left over the alerts", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        api.addSubscriber(PIN, EMAIL);
        // The PIN matches the subscriber but the e-mail does not, so the server refuses and no
        // device key is stored.
        stepOne("someone.else@courier.example", PIN);
        assertEquals("You have entered an invalid e-mail address for this subscription phone.",
                message(dialog("Account Verification Failed 1")));
        assertTrue(App.getDeviceKey().isEmpty());
    }

    @Test
    public void stepOneAsksANonSubscriberForAPromoCode() throws Exception {
        // A promo code that ended yesterday counts as expired, so entering SUMMER is refused.
        api.addPromoCode("SUMMER", LocalDate.now().minusDays(1));
        // This phone number has no subscriber on the replacement, which is what makes the screen
        // ask for a promo code.
        SetupWizardPersonal step = stepOne(EMAIL, "4075550999");
        enterPromoCode("SUMMER");
        assertEquals("The Promo Code you entered is either invalid or expired", message(dialog("Error Registering Account")));
        assertTrue(App.getDeviceKey().isEmpty());

        // on a slow network the screen does not wait, and a failed request is told
        step.btnNext(null);
        // From here requests are held by the slow server; heldThenReleased lets them go once the
        // screen has carried on.
        SlowServer server = new SlowServer();
        enterPromoCode("WINTER");
        server.heldThenReleased();
        dialog("the failed request", d -> message(d).startsWith("Registration failed"));
        // Points the app back at the API replacement so the next requests reach it normally.
        App.strAPIURL = api.url();

        // Thirty days ahead makes WINTER valid, so this attempt is granted.
        api.addPromoCode("WINTER", LocalDate.now().plusDays(30));
        step.btnNext(null);
        enterPromoCode("WINTER");
        AlertDialog granted = dialog("Access Granted");
        assertTrue(message(granted).contains("free access until"));
        granted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click before the stored promo code is read.
        ShadowLooper.idleMainLooper();
        assertEquals("WINTER", App.getPrefString("promo_code", App.context));
        // The device key arrives from a background request, so it is polled rather than read at
        // once.
        waitFor("the device key", () -> !App.getDeviceKey().isEmpty());
        assertEquals(SetupWizardName.class.getName(), started(step).get(0));
    }

    @Test
    public void stepTwoSendsTheNamesAndOpensStepThree() throws Exception {
        register();
        SetupWizardName step = Robolectric.buildActivity(SetupWizardName.class).setup().get();
        ((EditText) step.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) step.findViewById(R.id.last_name)).setText("Wiśniewska");
        step.btnFinish(null);
        assertEquals(SetupWizardLocation.class.getName(), started(step).get(0));
        // The names are sent in the background after the next step opens, so the server's copy is
        // polled.
        waitFor("the name", () -> "Ann Wiśniewska".equals(api.name(PIN)));

        // on a slow network the next step opens at once
        step = Robolectric.buildActivity(SetupWizardName.class).setup().get();
        SlowServer server = new SlowServer();
        step.btnFinish(null);
        // The next step is already started while the slow server still holds the request.
        assertEquals(SetupWizardLocation.class.getName(), started(step).get(0));
        server.heldThenReleased();
    }

    @Test
    public void stepThreeStoresGeolocationOrAZipCode() {
        SetupWizardLocation step = Robolectric.buildActivity(SetupWizardLocation.class).setup().get();
        // With the switch left as laid out, finishing stores an empty zip code and the default
        // radii, then closes the screen.
        step.btnFinish(null);
        assertEquals("", App.getPrefString("zipcode", App.context));
        assertEquals("300 ft", App.getPrefString("notifyRadius", App.context));
        assertEquals("10", App.getPrefString("syncRadius", App.context));
        assertTrue(step.isFinishing());

        step = Robolectric.buildActivity(SetupWizardLocation.class).setup().get();
        ((Switch) step.findViewById(R.id.swtLocationMode)).setChecked(false);
        ((EditText) step.findViewById(R.id.txtZipCode)).setText("32801");
        step.btnFinish(null);
        assertEquals("32801", App.getPrefString("zipcode", App.context));
        assertTrue(step.isFinishing());
    }

    @Test
    public void stepThreeRefusesAnEmptyOrShortZipCode() throws Exception {
        SetupWizardLocation step = Robolectric.buildActivity(SetupWizardLocation.class).setup().get();
        ((Switch) step.findViewById(R.id.swtLocationMode)).setChecked(false);
        step.btnFinish(null);
        assertEquals("You must enter a zip code", message(dialog("Zip Code")));
        ((EditText) step.findViewById(R.id.txtZipCode)).setText("328");
        step.btnFinish(null);
        assertEquals("You must enter a valid zip code", message(dialog("Zip Code")));
        assertFalse(step.isFinishing());
        assertNull(App.getPrefString("zipcode", App.context));
    }

    @Test
    public void promoCodeScreenStoresAValidCode() throws Exception {
        register();
        LocalDate end = LocalDate.now().plusDays(60);
        api.addPromoCode("FALL", end);
        // Syncing is turned off first so the later wait shows that a granted code turns it back
        // on.
        App.sync_allowed = false;
        PromoCodeActivity screen = Robolectric.buildActivity(PromoCodeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtPromoCode)).setText("FALL");
        screen.btnUpdate(null);
        AlertDialog granted = dialog("Access Granted");
        // Pattern MMMM d, yyyy in the US locale, so the month is spelled out and the day has no
        // leading zero.
        assertEquals("You have free access until " + DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(end), message(granted));
        assertEquals("FALL", App.getPrefString("promo_code", App.context));
        waitFor("syncing allowed", () -> App.sync_allowed);
        granted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes only after the OK button of the grant alert is pressed.
        waitFor("the screen to close", screen::isFinishing);
    }

    @Test
    public void promoCodeScreenShowsTheRefusal() throws Exception {
        register();
        PromoCodeActivity screen = Robolectric.buildActivity(PromoCodeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txtPromoCode)).setText("NOPE");
        screen.btnUpdate(null);
        assertEquals("Unable to verify promo code for the following reason : The promo code is invalid or expired",
                message(dialog("Error Updating Promo Code")));
        assertNull(App.getPrefString("promo_code", App.context));

        // on a slow network the screen does not wait, and a failed request is told
        SlowServer server = new SlowServer();
        screen.btnUpdate(null);
        server.heldThenReleased();
        // A failed request gives the same prefix without the server's reason, so its message does
        // not end with expired.
        dialog("the failed request", d -> message(d).startsWith("Unable to verify") && !message(d).endsWith("expired"));
    }
}

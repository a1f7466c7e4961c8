/*
 * Checks that MainActivity, launched with no device key stored, starts SetupWizardPersonal as its
 * first activity.
 */
package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void withNoDeviceKeyTheLauncherOpensTheFirstSetupStep() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupWizardPersonal.class.getName(), started(main).get(0));
    }
}

/*
 * Launching MainActivity must register both plugins: an unregistered one would be rejected,
 * leaving a null result instead of resolving.
 */
package com.fenbelix.ergtrainer;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPlugins() throws Exception {
        Phone phone = new Phone();

        assertNotNull(phone.call("AppUpdate", "getNetworkStatus", null).getResult());
        assertNotNull(phone.call("BackgroundSession", "isIgnoringBatteryOptimizations", null).getResult());
    }
}

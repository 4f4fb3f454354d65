/*
 * Runs the config-reader and local-storage plugin actions against a freshly started app and checks
 * the messages and statuses they return. Unknown actions yield no result.
 */
package com.telmerio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelmerioPluginsTest {
    /**
     * getStatus returns the ordinal, so the expected status is converted to match.
     */
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private StartedApp app;

    @Before
    public void startApp() {
        app = new StartedApp();
    }

    @Test
    public void configReaderAnswersLaunchUrlAndVersion() throws Exception {
        assertEquals("http://localhost/", app.execute("TelmerioConfigReader", "getLaunchUrl").getStrMessage());
        assertEquals("2.0.1", app.execute("TelmerioConfigReader", "getAppVersion").getStrMessage());
        // The plugin rejects the action, so execute returns null.
        assertNull(app.execute("TelmerioConfigReader", "unknown"));
    }

    @Test
    public void localStorageStoresAndRetrieves() throws Exception {
        // storeData answers with the stored value.
        assertEquals("EUR", app.execute("TelmerioLocalStorage", "storeData", "currency", "EUR").getStrMessage());
        assertEquals("EUR", app.execute("TelmerioLocalStorage", "retrieveData", "currency").getStrMessage());
        // A key never stored reads back as an empty string, not null.
        assertEquals("", app.execute("TelmerioLocalStorage", "retrieveData", "never").getStrMessage());
    }

    @Test
    public void localStorageReportsMissingArgument() throws Exception {
        // Calling storeData with no value argument gives an error result rather than throwing.
        assertEquals(ERROR, app.execute("TelmerioLocalStorage", "storeData", "currency").getStatus());
    }
}

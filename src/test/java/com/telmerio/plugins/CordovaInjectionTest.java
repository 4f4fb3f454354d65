/*
 * Drives the web view client installed by the plugins through page-finished, request-interception,
 * navigation and error callbacks. It checks the scripts loaded into the page, the assets served
 * for them and the activities started. Each test gets a freshly started app. The shared URL log
 * and the custom-scheme flag are reset in setup, since both outlive a single test.
 */
package com.telmerio.plugins;

import static com.telmerio.plugins.StartedApp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartedApp.RecordingWebView.class)
public class CordovaInjectionTest {
    private static final String PAGE = "https://any.host/app/";
    private static final String ERROR_PAGE = "file:///android_asset/www/error.html";
    /**
     * The loader adds a script tag for www/cordova.js only when the page has no cordova object
     * yet.
     */
    private static final String LOADER = "javascript:void((function() {if (typeof cordova === 'undefined') {"
        + "var s = document.createElement('script');s.src = 'www/cordova.js';"
        + "document.getElementsByTagName('head')[0].appendChild(s);}})())";

    private StartedApp app;
    private WebViewClient client;
    /**
     * This is the static list kept by the shadow, so it collects loads from every web view and
     * test unless cleared.
     */
    private List<String> loaded = StartedApp.RecordingWebView.loaded;

    @Before
    public void startApp() {
        // The handler is a singleton, so a scheme call made in an earlier test would otherwise
        // leak into this one.
        CustomSchemaHandler.getInstance().setIsCustomSchemeCalled(false);
        app = new StartedApp();
        client = app.client();
        // Cleared after startup so the app's own launch load is not counted.
        loaded.clear();
    }

    /**
     * Returns null when the client lets the request go to the network. Otherwise it asserts a
     * JavaScript MIME type and returns the body.
     */
    private String served(String url) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(app.view, request("GET", url));
        if (response == null) {
            return null;
        }
        assertEquals("text/javascript", response.getMimeType());
        return text(response.getData());
    }

    private static String text(InputStream in) {
        // The \A delimiter makes the whole stream one token. An empty stream has no token and
        // yields "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    @Test
    public void finishedPagePublishesFlagThenQueuesLoader() {
        client.onPageFinished(app.view, PAGE);

        // The flag assignment must be queued before the loader, so page code sees the flag before
        // cordova.js runs.
        assertEquals(Arrays.asList("javascript:void(window.customSchemaCalled=false)", LOADER), loaded);
    }

    @Test
    public void listedScriptsAreServedLocallyOnlyAfterInjection() throws Exception {
        // Before any page has finished, even a listed script passes through unserved.
        assertNull(served(PAGE + "www/cordova.js"));

        client.onPageFinished(app.view, PAGE);

        // Once injection has run, a matching path is served from the bundled asset whatever the
        // host and prefix.
        assertEquals(text(app.activity.getAssets().open("www/cordova.js")), served("https://other.host/x/www/cordova.js"));
        assertEquals("cordova.define('cordova-plugin-whitelist.whitelist', function(){});",
            served(PAGE + "www/plugins/cordova-plugin-whitelist/whitelist.js"));
        // A listed plugin script may be answered with an empty body rather than passed to the
        // network.
        assertEquals("", served(PAGE + "www/plugins/cordova-plugin-device/www/device.js"));
        // Scripts outside the list are never intercepted.
        assertNull(served(PAGE + "www/app.js"));
    }

    @Test
    public void lastGetIsReadBackOnce() throws Exception {
        client.shouldInterceptRequest(app.view, request("GET", PAGE + "logo.png"));
        // The POST does not replace the recorded URL, so only GETs are tracked.
        client.shouldInterceptRequest(app.view, request("POST", PAGE + "form"));

        assertEquals(PAGE + "logo.png", app.execute("TelmerioConfigReader", "getFailedUrl").getStrMessage());
        // Reading the failed URL clears it, so a second read gets null.
        assertNull(app.execute("TelmerioConfigReader", "getFailedUrl").getStrMessage());
    }

    @Test
    public void allowedSchemeGoesToSystemAndIsPublished() {
        // Returning false leaves http(s) navigation to the web view itself.
        assertFalse(client.shouldOverrideUrlLoading(app.view, request("GET", "https://other.host/")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(app.view, request("GET", "tel:123")));

        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:123", intent.getDataString());
        // The view is started in a new task and the activity finishes itself.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(app.activity.isFinishing());
        client.onPageFinished(app.view, PAGE);
        // The scheme call is remembered and published as true on the next finished page.
        assertEquals("javascript:void(window.customSchemaCalled=true)", loaded.get(0));
    }

    @Test
    public void failedLoadShowsErrorPageUnlessErrorPageFailed() {
        client.onReceivedError(app.view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", ERROR_PAGE);
        // A failure while loading the error page itself loads nothing, which keeps the error page
        // from looping on its own failure.
        assertTrue(loaded.isEmpty());

        client.onReceivedError(app.view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        assertEquals(ERROR_PAGE, shadowOf(app.view).getLastLoadedUrl());
    }
}

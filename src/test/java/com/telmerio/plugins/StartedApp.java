/*
 * Launches the real MainActivity so tests run against the plugins and web view client that Cordova
 * wires up from config. It offers three things. It gives access to the client, runs plugin actions
 * through a capturing callback, and builds minimal requests. A shadow logs every loadUrl call.
 */
package com.telmerio.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmerio.fxglobal.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The app as Android starts it: MainActivity with the plugins that Cordova created from config.xml. */
class StartedApp {
    /**
     * setup() runs the full create, start and resume sequence, so plugins exist once this field is
     * set.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final SystemWebView view = activity.findViewById(100);

    WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    /** Runs a plugin action as the bridge would; null when the plugin does not handle the action. */
    PluginResult execute(String service, String action, Object... args) throws Exception {
        // Results are queued because a plugin may answer after execute returns, possibly from
        // another thread.
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext("test", view.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        JSONArray json = new JSONArray(Arrays.asList(args));
        // false means the plugin does not know the action, so there is nothing to wait for.
        if (!view.getCordovaWebView().getPluginManager().getPlugin(service).execute(action, json, callback)) {
            return null;
        }
        // Yields null if no result arrives within ten seconds.
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Only the URL and method carry data. The stub reports no headers and is never a main-frame
     * request or redirect.
     */
    static WebResourceRequest request(final String method, final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Keeps every URL a web view loads, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every shadowed web view across tests, so callers must clear it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps getLastLoadedUrl working for assertions.
            super.loadUrl(url);
        }
    }
}

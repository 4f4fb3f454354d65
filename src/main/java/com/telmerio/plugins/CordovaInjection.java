/*
 * Lets remote or local pages in the Cordova web view use the native bridge by replacing the web
 * view client with one that injects www/cordova.js after every page load. Once injected, later
 * script requests whose URL ends with a known plugin path are answered from the app's assets, or
 * from an in-memory patched copy, instead of the network. The same client records each GET URL in
 * shared preferences, hands configured URL schemes to another app, and loads a configured error
 * page when a load fails. The cordovaInjected flag links these steps: onPageFinished clears it and
 * injectCordova sets it again.
 */
package com.telmerio.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaInjection extends CordovaPlugin {
    /**
     * Cordova preference holding a comma-separated list of URL schemes to hand to another app;
     * entries are compared exactly with the URI scheme, so a space after a comma becomes part of
     * the next entry.
     */
    private static final String PREF_NAME_ALLOWED_SCHEMES = "AllowedSchemes";

    private final String WHITELIST_PLUGIN_FILE = "www/plugins/cordova-plugin-whitelist/whitelist.js";

    private final String[] cordovaFiles = {
        "www/cordova.js",
        "www/cordova_plugins.js",
        "www/plugins/cordova-injection/www/fastclick.js",
        "www/plugins/cordova-injection/www/fastclick-loader.js",
        "www/plugins/cordova-plugin-splashscreen/www/splashscreen.js",
        "www/plugins/cordova-plugin-statusbar/www/statusbar.js",
        "www/plugins/cordova-plugin-network-information/www/Connection.js",
        "www/plugins/cordova-plugin-network-information/www/network.js",
        "www/plugins/cordova-plugin-inappbrowser/www/inappbrowser.js",
        "www/plugins/cordova-sqlite-storage/www/SQLitePlugin.js",
        "www/plugins/cordova-plugin-file-transfer/www/FileTransfer.js",
        "www/plugins/cordova-plugin-file-transfer/www/FileTransferError.js",
        "www/plugins/cordova-plugin-file/www/android/Entry.js",
        "www/plugins/cordova-plugin-file/www/android/FileSystem.js",
        "www/plugins/cordova-plugin-file/www/browser/isChrome.js",
        "www/plugins/cordova-plugin-file/www/DirectoryEntry.js",
        "www/plugins/cordova-plugin-file/www/DirectoryReader.js",
        "www/plugins/cordova-plugin-file/www/Entry.js",
        "www/plugins/cordova-plugin-file/www/File.js",
        "www/plugins/cordova-plugin-file/www/FileEntry.js",
        "www/plugins/cordova-plugin-file/www/FileError.js",
        "www/plugins/cordova-plugin-file/www/FileReader.js",
        "www/plugins/cordova-plugin-file/www/FileSystem.js",
        "www/plugins/cordova-plugin-file/www/fileSystemPaths.js",
        "www/plugins/cordova-plugin-file/www/fileSystems-roots.js",
        "www/plugins/cordova-plugin-file/www/fileSystems.js",
        "www/plugins/cordova-plugin-file/www/FileUploadOptions.js",
        "www/plugins/cordova-plugin-file/www/FileUploadResult.js",
        "www/plugins/cordova-plugin-file/www/FileWriter.js",
        "www/plugins/cordova-plugin-file/www/Flags.js",
        "www/plugins/cordova-plugin-file/www/LocalFileSystem.js",
        "www/plugins/cordova-plugin-file/www/Metadata.js",
        "www/plugins/cordova-plugin-file/www/ProgressEvent.js",
        "www/plugins/cordova-plugin-file/www/requestFileSystem.js",
        "www/plugins/cordova-plugin-file/www/resolveLocalFileSystemURI.js",
        "www/plugins/cordova-plugin-device/www/device.js",
        "www/plugins/es6-promise-plugin/www/promise.js",
        "www/plugins/telmerio-browser-opener/www/TelmerioBrowserOpener.js",
        "www/plugins/telmerio-browser-overlay/www/TelmerioBrowserOverlay.js",
        "www/plugins/cordova-plugin-dialogs/www/android/notification.js",
        "www/plugins/cordova-plugin-dialogs/www/notification.js",
        "www/plugins/telmerio-localstorage/www/TelmerioLocalStorage.js",
        "www/plugins/telmerio-config-reader/www/TelmerioConfigReader.js",
        "www/plugins/cordova-plugin-whitelist/whitelist.js"
    };
    /**
     * Maps an asset path to replacement JavaScript that is served instead of the asset; its
     * capacity of 1 matches the single entry put in by initInternalCordovaPatchedFiles.
     */
    final private HashMap<String, String> internalCordovaPatchedFiles = new HashMap<>(1);
    private final String ERROR_URL_PREFERENCE_KEY = "__errorUrl";

    /**
     * False from the start of each onPageFinished until injectCordova runs, so requests made while
     * a new page loads go through the default client rather than being served from assets.
     */
    private boolean cordovaInjected = false;

    private Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
    }

    /**
     * Writes to the "telmerio" preferences file with commit, which finishes the write before
     * returning; it runs once for every GET the web view intercepts.
     */
    private void saveLatestUrl(String url) {
        SharedPreferences preferences = this.cordova.getActivity().getSharedPreferences("telmerio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastLoadedUrl", url);
        editor.commit();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // super.initialize must come first because it sets the cordova, webView and preferences
        // fields that the rest of this plugin reads.
        super.initialize(cordova, webView);
        initInternalCordovaPatchedFiles();

        CordovaActivity cordovaActivity = (CordovaActivity)cordova.getActivity();

        final SystemWebViewEngine oldEngine = (SystemWebViewEngine)webView.getEngine();

        // The new client wraps the existing system engine so the default Cordova handling still
        // runs through the super calls; if setting it fails, the error is printed and the web view
        // keeps its previous client.
        try {
            ((SystemWebView)webView.getView()).setWebViewClient(new SystemWebViewClient(oldEngine) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clearing the flag before anything else means that, until cordova.js is
                    // injected again, no request for the new page is served locally.
                    cordovaInjected = false;
                    super.onPageFinished(view, url);
                    // Publishes the custom-scheme flag to the page before cordova.js is injected.
                    CustomSchemaHandler.getInstance().registerOnJavascript(webView);
                    injectCordova();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    // With no preference set, every navigation falls through to the default
                    // Cordova handling.
                    String allowedSchemesPref = preferences.getString(PREF_NAME_ALLOWED_SCHEMES, null);
                    if (allowedSchemesPref != null) {
                        List<String> allowedSchemes = Arrays.asList(allowedSchemesPref.split(","));

                        Uri innerUri = request.getUrl();
                        // Example: with "tel,mailto" configured, "tel:123" has scheme "tel" and is
                        // handed off; a URL with no scheme gives null, which matches no entry.
                        if (innerUri != null && allowedSchemes.contains(innerUri.getScheme())) {
                            // The activity is finished and the new one is started with no
                            // animation, so the app makes way for the app that handles the scheme;
                            // returning true stops the web view from loading the URL itself.
                            cordovaActivity.finish();
                            Intent intent = new Intent(Intent.ACTION_VIEW, innerUri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            cordova.getContext().startActivity(intent);
                            cordovaActivity.overridePendingTransition(0, 0);
                            // The flag lives on a process-wide singleton, so the next
                            // onPageFinished writes it into the page as true.
                            CustomSchemaHandler.getInstance().setIsCustomSchemeCalled(true);
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(webView, request);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Every GET, including scripts and images, overwrites the stored URL.
                    // TelmerioConfigReader's getFailedUrl reads it back.
                    if (request.getMethod().equals("GET")) {
                        saveLatestUrl(url);
                    }
                    // Only after injection, and only for URLs that contain neither ".html" nor
                    // ".json", is the request passed to the string overload that can answer from
                    // assets; pages and data always take the default path.
                    if (cordovaInjected &&
                        !url.contains(".html") &&
                        !url.contains(".json"))
                    {
                        return shouldInterceptRequest(view, url);
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (cordovaInjected) {
                        // A null part means the URL ends with no listed asset path, so it falls
                        // through to the default handling.
                        String localFilePart = getLocalFilePart(url);
                        if (localFilePart != null) {
                            String fileContents = internalCordovaPatchedFiles.get(localFilePart);
                            if (fileContents == null) {
                                // A missing or unreadable asset gives an empty string from
                                // readFile, so an empty script is served rather than a network
                                // fetch.
                                fileContents = readFile(localFilePart);
                            }
                            return new WebResourceResponse(
                                "text/javascript",
                                "UTF-8",
                                new ByteArrayInputStream(fileContents.getBytes())
                            );
                        }
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Key is read from the plugin's Cordova preferences; with no error URL set,
                    // failures get only the default handling.
                    String errorUrl = preferences.getString(ERROR_URL_PREFERENCE_KEY, null);
                    if (errorUrl != null && !failingUrl.toLowerCase().startsWith(errorUrl.toLowerCase())) {
                        // The web view may only be driven from the UI thread, so the load is
                        // posted there.
                        cordovaActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.showWebPage(errorUrl, false, false, null);
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defines the whitelist module with an empty factory so that code requiring it gets a no-op
     * module without the asset being read.
     */
    private void initInternalCordovaPatchedFiles() {
        internalCordovaPatchedFiles.put(
            WHITELIST_PLUGIN_FILE,
            "cordova.define('cordova-plugin-whitelist.whitelist', function(){});"
        );
    }

    private String getLocalFilePart(String url) {
        for (String cordovaFile : cordovaFiles) {
            if (url.endsWith(cordovaFile)) {
                return cordovaFile;
            }
        }
        return null;
    }

    private void injectCordova() {
        runJavaScript(
                "(function() {" +
                        "if (typeof cordova === 'undefined') {" +
                        "var s = document.createElement('script');" +
                        "s.src = 'www/cordova.js';" +
                        "document.getElementsByTagName('head')[0].appendChild(s);" +
                        "}})()");
        this.cordovaInjected = true;
    }

    private void runJavaScript(String jsPart) {
        // Wrapping the code in void(...) discards its result, so the javascript: URL doesn't
        // replace the current document.
        webView.loadUrl("javascript:void(" + jsPart + ")");
    }

    /**
     * Reads the asset line by line and appends "\n" after every line, so line endings become "\n"
     * and the result always ends with one; any failure is printed and yields "".
     */
    private String readFile(String filename) {
        try {
            InputStream inputStream = getApplicationContext().getAssets().open(filename);
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);

            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            reader.close();
            return output.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

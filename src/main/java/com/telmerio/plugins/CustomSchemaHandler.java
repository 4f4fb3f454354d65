/*
 * Keeps one process-wide flag recording that a navigation was handed to another app by custom
 * scheme. CordovaInjection sets it in shouldOverrideUrlLoading and, after every page load, copies
 * it into the page as window.customSchemaCalled.
 */
package com.telmerio.plugins;

import org.apache.cordova.CordovaWebView;

public class CustomSchemaHandler {
    private static CustomSchemaHandler sInstance;
    private boolean mIsCustomSchemeCalled;

    private static final String WINDOW_CUSTOM_SCHEMA_PROPERTY = "customSchemaCalled";

    /**
     * Creation happens under the class lock, so concurrent first callers still share one instance.
     */
    public static CustomSchemaHandler getInstance() {
        synchronized (CustomSchemaHandler.class) {
            if (sInstance == null) {
                sInstance = new CustomSchemaHandler();
            }
            return sInstance;
        }
    }

    void setIsCustomSchemeCalled(boolean isCustomSchemeCalled) {
        mIsCustomSchemeCalled = isCustomSchemeCalled;
    }

    void registerOnJavascript(final CordovaWebView cordovaWebView) {
        // %b prints true or false, giving e.g. "javascript:void(window.customSchemaCalled=true)".
        cordovaWebView.loadUrl(
            String.format("javascript:void(window.%s=%b)", WINDOW_CUSTOM_SCHEMA_PROPERTY, mIsCustomSchemeCalled)
        );
    }
}

/*
 * Starts the Cordova host activity and loads the launch URL that base setup supplies.
 */
package com.telmerio.fxglobal;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova reads res/xml/config.xml, starts its plugins and loads the
 * launch URL.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch URL is read from config during super.onCreate, so this call must follow it.
        loadUrl(launchUrl);
    }
}

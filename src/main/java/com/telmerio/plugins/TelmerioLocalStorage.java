/*
 * Stores string key/value pairs from JavaScript in the "preferencesStore" shared preferences file.
 * Each action runs on Cordova's thread pool, so execute returns true at once and the result
 * arrives later through the callback. Unknown actions return false.
 */
package com.telmerio.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TelmerioLocalStorage extends CordovaPlugin {

    private HashMap<String, String> values = new HashMap<>();

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if("storeData".equals(action)) {
            // Expects args[0] as key and args[1] as value; commit finishes the write before
            // success echoes the value back. A missing argument throws a JSONException, whose
            // message is sent to the error callback.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity activity = cordova.getActivity();
                        String key = args.getString(0);
                        String value = args.getString(1);
                        SharedPreferences preferences = activity.getSharedPreferences("preferencesStore", Context.MODE_PRIVATE);
                        preferences.edit().putString(key, value).commit();

                        callbackContext.success(value);
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        } else if("retrieveData".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity activity = cordova.getActivity();
                        String returnValue = values.get(args.getString(0));
                        SharedPreferences preferences = activity.getSharedPreferences("preferencesStore", Context.MODE_PRIVATE);
                        // An absent key yields "" rather than an error, so a stored empty string
                        // and a missing key look the same to the caller, e.g.
                        // retrieveData(["lang"]) before any store returns "".
                        returnValue = preferences.getString(args.getString(0), "");
                        callbackContext.success(returnValue);
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            return true;
        }
        return false;
    }
}

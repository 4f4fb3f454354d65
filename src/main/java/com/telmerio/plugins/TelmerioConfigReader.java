/*
 * Answers three bridge calls from JavaScript: the launch URL parsed from the app's Cordova config,
 * the installed version name, and the last GET URL that CordovaInjection recorded. Any other
 * action returns false, which Cordova reports as an invalid action.
 */
package com.telmerio.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TelmerioConfigReader extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getLaunchUrl".equals(action)) {
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(this.webView.getContext());
            callbackContext.success(parser.getLaunchUrl());
            return true;
        } else if ("getAppVersion".equals(action)) {
            PackageManager pm = this.cordova.getActivity().getPackageManager();
            String appVersion;
            try {
                PackageInfo pInfo = pm.getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            callbackContext.success(appVersion);
            return true;
        } else if ("getFailedUrl".equals(action)) {
            SharedPreferences preferences = this.cordova.getActivity().getSharedPreferences("telmerio", Context.MODE_PRIVATE);
            String failedUrl = preferences.getString("lastLoadedUrl", null);
            SharedPreferences.Editor editor = preferences.edit();
            // Removing the key after reading it means a second call returns nothing until another
            // GET is recorded.
            editor.remove("lastLoadedUrl");
            editor.commit();
            callbackContext.success(failedUrl);
            return true;
        }
        return false;
    }
}

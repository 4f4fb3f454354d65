/*
 * Boots MainActivity under Robolectric and checks that its web view first loaded the configured
 * launch URL and uses a client declared as a nested class of CordovaInjection.
 */
package com.telmerio.fxglobal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.telmerio.plugins.CordovaInjection;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsLaunchUrlWithInjectionClient() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView view = activity.findViewById(100);

        assertEquals("http://localhost/", shadowOf(view).getLastLoadedUrl());
        // The client is an anonymous or inner class, so it is matched by its enclosing class
        // rather than by exact type.
        assertEquals(CordovaInjection.class, shadowOf(view).getWebViewClient().getClass().getEnclosingClass());
    }
}

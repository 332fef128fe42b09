/*
 * Checks that the ScreenSecurity plugin sets, clears and reads FLAG_SECURE on the activity's
 * window, comparing the enabled value in each reply with the window's actual flags.
 */
package com.dorravik.app;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenSecurityPluginTest {
    private WebLayer web;

    @Before
    public void launch() {
        web = new WebLayer();
    }

    /**
     * Returns the enabled value from the reply's data.
     */
    private boolean call(String methodName, String options) throws Exception {
        return web.call("ScreenSecurity", methodName, options).getJSONObject("data").getBoolean("enabled");
    }

    private boolean windowSecure() {
        return (web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void setSecureEnabledSetsAndClearsFlagSecure() throws Exception {
        assertEquals(true, call("setSecureEnabled", "{\"enabled\":true}"));
        assertEquals(true, windowSecure());
        assertEquals(false, call("setSecureEnabled", "{\"enabled\":false}"));
        assertEquals(false, windowSecure());
        // Options without an enabled value are expected to turn the flag on.
        assertEquals(true, call("setSecureEnabled", "{}"));
        assertEquals(true, windowSecure());
    }

    @Test
    public void getSecureEnabledReadsTheWindow() throws Exception {
        assertEquals(false, call("getSecureEnabled", "{}"));
        // The flag is added outside the plugin, so getSecureEnabled must read the window rather
        // than recall the last value it set.
        web.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(true, call("getSecureEnabled", "{}"));
    }
}

/*
 * Launches MainActivity and checks that the bridge holds each of the four plugins under its id,
 * then makes one round trip from the web layer to a plugin and back.
 */
package com.dorravik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityRegistersThePluginsAndAnswersTheWebLayer() throws Exception {
        WebLayer web = new WebLayer();
        for (String pluginId : new String[] {"NativeNetwork", "NativePushBridge", "NativeSpeech", "ScreenSecurity"}) {
            assertEquals(pluginId, web.activity.getBridge().getPlugin(pluginId).getId());
        }
        // A read-only call shows that messages reach a plugin and that replies reach the page.
        JSONObject reply = web.call("ScreenSecurity", "getSecureEnabled", "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals(false, reply.getJSONObject("data").getBoolean("enabled"));
    }
}

/*
 * Tests the NativePushBridge plugin: fetching tokens, caching them, sending token events and
 * opening the system settings screens. Connectivity is set through the ConnectivityManager shadow,
 * because FirebaseMessaging.getToken fails with SERVICE_NOT_AVAILABLE unless the active
 * NetworkInfo is connected. Settings screens resolve through the Settings activity that WebLayer
 * registers for each of its settingsIntents. The tests remove those entries to force the failure
 * and fallback paths.
 */
package com.dorravik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NativePushBridgePluginTest {
    private WebLayer web;

    @Before
    public void launch() {
        // Drops any FirebaseApp left by earlier tests, so getToken has to initialize Firebase
        // itself and the project id check below is meaningful.
        FirebaseApp.clearInstancesForTest();
        web = new WebLayer();
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) web.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void getTokenInitializesFirebaseAndCachesTheToken() throws Exception {
        JSONObject fresh = web.call("NativePushBridge", "getToken", "{}").getJSONObject("data");
        assertEquals("dorravik-app", FirebaseApp.getInstance().getOptions().getProjectId());
        // The first token comes straight from FirebaseMessaging, so it is not flagged as cached.
        assertFalse(fresh.getBoolean("cached"));
        assertFalse(fresh.getString("token").isEmpty());

        // Offline, the plugin is expected to answer with the token kept from the first call,
        // flagged cached.
        goOffline();
        JSONObject cached = web.call("NativePushBridge", "getToken", "{}").getJSONObject("data");
        assertEquals(fresh.getString("token"), cached.getString("token"));
        assertTrue(cached.getBoolean("cached"));
    }

    @Test
    public void getTokenOfflineWithNothingCachedRejects() throws Exception {
        goOffline();
        // Offline with no earlier token, the rejection carries the exception message from
        // FirebaseMessaging.getToken.
        JSONObject reply = web.call("NativePushBridge", "getToken", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("SERVICE_NOT_AVAILABLE", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void refreshTokenAlsoSendsATokenEvent() throws Exception {
        // This callbackId later receives the token event, whose data must equal the refreshToken
        // result both online and when it comes from the cache.
        String listener = web.post("NativePushBridge", "addListener", "{\"eventName\":\"token\"}");
        JSONObject fresh = web.call("NativePushBridge", "refreshToken", "{}").getJSONObject("data");
        assertEquals(fresh.toString(), web.reply(listener).getJSONObject("data").toString());

        goOffline();
        JSONObject cached = web.call("NativePushBridge", "refreshToken", "{}").getJSONObject("data");
        assertTrue(cached.getBoolean("cached"));
        assertEquals(cached.toString(), web.reply(listener).getJSONObject("data").toString());
    }

    private JSONObject open(String methodName) throws Exception {
        return web.call("NativePushBridge", methodName, "{}");
    }

    /**
     * Package manager shadow holding the Settings resolver entries that WebLayer added.
     */
    private ShadowPackageManager settingsApp() {
        return shadowOf(web.activity.getPackageManager());
    }

    @Test
    public void openAppSettingsStartsTheAppDetailsScreen() throws Exception {
        JSONObject data = open("openAppSettings").getJSONObject("data");
        assertEquals("app-settings", data.getString("target"));
        assertTrue(data.getBoolean("opened"));
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.dorravik.app", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Index 0 is the app details intent; once nothing resolves it, the call rejects instead of
        // starting an activity.
        settingsApp().removeResolveInfosForIntent(WebLayer.settingsIntents()[0], "com.android.settings");
        JSONObject reply = open("openAppSettings");
        assertFalse(reply.getBoolean("success"));
        assertEquals("settings_activity_not_found", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void openNotificationSettingsFallsBackToAppDetails() throws Exception {
        assertEquals("notification-settings", open("openNotificationSettings").getJSONObject("data").getString("target"));
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.dorravik.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Index 1 is the notification settings intent; without a resolver the plugin falls back to
        // the app details screen but still reports the notification-settings target.
        settingsApp().removeResolveInfosForIntent(WebLayer.settingsIntents()[1], "com.android.settings");
        assertEquals("notification-settings", open("openNotificationSettings").getJSONObject("data").getString("target"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(web.activity).getNextStartedActivity().getAction());
    }
}

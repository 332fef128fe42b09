package com.dorravik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches MainActivity under Robolectric after playing the device's part (a WebView package, a
 * Settings app, the TTS engine reporting SUCCESS), then plays the web layer's: messages go to the
 * bridge as the page's androidBridge.postMessage sends them, and every script the bridge evaluates
 * in the page is kept as the message it carries.
 */
class WebLayer {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final List<JSONObject> received = new ArrayList<>();
    private final List<JSONObject> unread = new ArrayList<>();
    private final MessageHandler androidBridge;
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private String lastScript;
    private int nextCallbackId;

    WebLayer() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        for (Intent intent : settingsIntents()) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, settingsApp());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        mainLooper.idle();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static Intent[] settingsIntents() {
        return new Intent[] {
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.dorravik.app", null)),
            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        };
    }

    private static ResolveInfo settingsApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.SubSettings";
        return info;
    }

    /** Posts one message as the page does and returns the callbackId it carries. */
    String post(String message) throws JSONException {
        androidBridge.postMessage(message);
        return new JSONObject(message).getString("callbackId");
    }

    String post(String pluginId, String methodName, String options) throws JSONException {
        return post(new JSONObject().put("callbackId", "web" + ++nextCallbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    /** The first message for callbackId that no earlier reply returned, waiting up to 10 s for it. */
    JSONObject reply(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            pump();
            for (JSONObject message : unread) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    unread.remove(message);
                    return message;
                }
            }
            // The main looper's clock keeps pace with the wait, so delayed tasks come due.
            Thread.sleep(5);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("no reply to " + callbackId);
    }

    /** Runs the main looper's due tasks one by one, keeping each message sent to the page. */
    void pump() throws JSONException {
        do {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
                received.add(message);
                unread.add(message);
            }
            if (mainLooper.isIdle()) return;
            mainLooper.runOneTask();
        } while (true);
    }
}

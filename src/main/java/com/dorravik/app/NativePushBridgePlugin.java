/*
 * Gives the web layer the Firebase Cloud Messaging token and opens system settings screens for
 * this app. getToken and refreshToken both go through resolveToken, which initializes Firebase if
 * needed, asks for the token and stores each fresh one in SharedPreferences; when fetching fails,
 * the stored token is returned and marked cached. The two settings methods build intents and hand
 * them to openIntent, which tries a preferred intent and then a fallback on the UI thread.
 */
package com.dorravik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "NativePushBridge")
public class NativePushBridgePlugin extends Plugin {
    /**
     * Private preferences file and key that hold the last token fetched, read back only when a
     * fetch fails.
     */
    private static final String PREFS_NAME = "bdm_native_push";
    private static final String PREF_LAST_TOKEN = "last_fcm_token";

    @PluginMethod
    public void getToken(PluginCall call) {
        // Plain lookup: the call is resolved but no "token" event is emitted.
        resolveToken(call, false);
    }

    @PluginMethod
    public void refreshToken(PluginCall call) {
        // Runs the same fetch as getToken and also broadcasts the result as a "token" event to
        // every listener.
        resolveToken(call, true);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Rejected up front because the intent needs the activity's package name.
        if (getActivity() == null) {
            call.reject("activity_unavailable");
            return;
        }

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            // No fallback is passed, so if no activity can handle the details screen the call is
            // rejected with "settings_activity_not_found".
            openIntent(call, intent, "app-settings", null);
        } catch (Exception error) {
            call.reject(error.getMessage() != null ? error.getMessage() : "open_app_settings_failed");
        }
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        if (getActivity() == null) {
            call.reject("activity_unavailable");
            return;
        }

        try {
            // The app-details screen is the fallback because it also exists on versions without a
            // per-app notification screen.
            Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallbackIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

            Intent preferredIntent;
            // The per-app notification settings action needs API 26; on older versions preferred
            // and fallback are the same intent, so a failed first attempt gives the same result on
            // the second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                preferredIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                preferredIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
            } else {
                preferredIntent = fallbackIntent;
            }

            openIntent(call, preferredIntent, "notification-settings", fallbackIntent);
        } catch (Exception error) {
            call.reject(error.getMessage() != null ? error.getMessage() : "open_notification_settings_failed");
        }
    }

    /**
     * Checks the activity again because callers may reach this later, then resolves with {opened:
     * true, target} once an intent starts, or rejects when neither intent resolves.
     */
    private void openIntent(PluginCall call, Intent preferredIntent, String target, Intent fallbackIntent) {
        if (getActivity() == null) {
            call.reject("activity_unavailable");
            return;
        }

        // Activities are started on the UI thread; the call is settled from inside this runnable,
        // not by the caller.
        getActivity().runOnUiThread(() -> {
            try {
                boolean opened = tryStartIntent(preferredIntent);
                if (!opened && fallbackIntent != null) {
                    opened = tryStartIntent(fallbackIntent);
                }
                if (!opened) {
                    call.reject("settings_activity_not_found");
                    return;
                }

                JSObject result = new JSObject();
                result.put("opened", true);
                result.put("target", target);
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage() != null ? error.getMessage() : "open_settings_failed");
            }
        });
    }

    private boolean tryStartIntent(Intent intent) {
        if (intent == null || getActivity() == null) return false;
        // The flag is added to the intent passed in, so the same object is changed when it is
        // tried a second time.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a handler first turns a missing settings screen into a false return rather
        // than an exception from startActivity.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            return false;
        }
        getActivity().startActivity(intent);
        return true;
    }

    private void resolveToken(PluginCall call, boolean emitTokenEvent) {
        // Runs first because FirebaseMessaging.getInstance() needs a default FirebaseApp to exist.
        ensureFirebaseInitialized();

        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed fetch falls back to the stored token with cached true; only
                        // when none is stored does the call reject with the exception message or
                        // "fcm_token_unavailable".
                        if (!task.isSuccessful()) {
                            String cachedToken = readCachedToken();
                            if (!cachedToken.isEmpty()) {
                                JSObject cachedResult = buildResult(cachedToken, true);
                                if (emitTokenEvent) {
                                    notifyListeners("token", cachedResult, true);
                                }
                                call.resolve(cachedResult);
                                return;
                            }

                            String message = task.getException() != null && task.getException().getMessage() != null
                                    ? task.getException().getMessage()
                                    : "fcm_token_unavailable";
                            call.reject(message);
                            return;
                        }

                        // A null result becomes "", and a successful but empty token is rejected
                        // without trying the stored one.
                        String token = task.getResult() != null ? task.getResult().trim() : "";
                        if (token.isEmpty()) {
                            call.reject("fcm_token_empty");
                            return;
                        }

                        // Only a fresh, non-empty token is stored, so a cached result never
                        // overwrites the stored value.
                        cacheToken(token);
                        JSObject result = buildResult(token, false);
                        if (emitTokenEvent) {
                            notifyListeners("token", result, true);
                        }
                        call.resolve(result);
                    });
        } catch (Exception error) {
            String cachedToken = readCachedToken();
            if (!cachedToken.isEmpty()) {
                JSObject cachedResult = buildResult(cachedToken, true);
                if (emitTokenEvent) {
                    notifyListeners("token", cachedResult, true);
                }
                call.resolve(cachedResult);
                return;
            }
            call.reject(error.getMessage() != null ? error.getMessage() : "fcm_token_unavailable");
        }
    }

    private void ensureFirebaseInitialized() {
        try {
            // Initializes only when no Firebase app exists, so repeated calls leave an existing
            // app alone; a failure here is swallowed and shows up as a failed fetch instead.
            if (FirebaseApp.getApps(getContext()).isEmpty()) {
                FirebaseApp.initializeApp(getContext());
            }
        } catch (Exception ignored) {
        }
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void cacheToken(String token) {
        try {
            // apply() writes in the background and any error is ignored, so a write failure never
            // affects the resolved token.
            getPrefs().edit().putString(PREF_LAST_TOKEN, token).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Never returns null: a missing key, null or an error all become "", so callers only need
     * isEmpty().
     */
    private String readCachedToken() {
        try {
            String value = getPrefs().getString(PREF_LAST_TOKEN, "");
            return value != null ? value.trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Every token result has this shape; cached tells the web layer whether it came from storage
     * instead of a fresh fetch.
     */
    private JSObject buildResult(String token, boolean cached) {
        JSObject result = new JSObject();
        result.put("token", token);
        result.put("cached", cached);
        result.put("native", true);
        return result;
    }
}

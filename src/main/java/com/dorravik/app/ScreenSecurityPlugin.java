/*
 * Turns FLAG_SECURE on or off for the host activity's window; Android treats such a window as
 * secure, blocking screenshots and display on non-secure screens. Both methods report the state by
 * reading the flag back from the window's attributes through buildState().
 */
package com.dorravik.app;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenSecurity")
public class ScreenSecurityPlugin extends Plugin {

    @PluginMethod
    public void setSecureEnabled(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity indisponivel.");
            return;
        }

        // Omitting "enabled" turns protection on.
        boolean enabled = call.getBoolean("enabled", true);
        // Window flags are changed on the UI thread and the call resolves only afterwards, so the
        // reported state reflects the change.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve(buildState(window));
        });
    }

    @PluginMethod
    public void getSecureEnabled(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity indisponivel.");
            return;
        }
        // Reads the flag directly on the calling thread without switching to the UI thread.
        call.resolve(buildState(activity.getWindow()));
    }

    private JSObject buildState(Window window) {
        int flags = window.getAttributes().flags;
        // The flag is read from the live window, so this also reflects changes made outside the
        // plugin.
        boolean enabled = (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        JSObject data = new JSObject();
        data.put("enabled", enabled);
        return data;
    }
}

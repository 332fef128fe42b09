/*
 * Reports the device's network state to the web layer and checks reachability of a URL. The
 * ConnectivityManager is fetched once in load(), which also registers a default-network callback;
 * on every network change the callback rebuilds a full snapshot through buildStatus() and pushes
 * it as a "networkChange" event. getStatus() returns the same snapshot on demand. ping() runs a
 * GET request on a worker thread and resolves with the status code. handleOnDestroy() removes the
 * callback.
 */
package com.dorravik.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@CapacitorPlugin(name = "NativeNetwork")
public class NativeNetworkPlugin extends Plugin {
    /**
     * Non-null only while a callback is registered, so registerNetworkCallback() skips a second
     * registration and unregisterNetworkCallback() skips when there is nothing to remove.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;

    @Override
    public void load() {
        super.load();
        // The system service may come back null; buildStatus() and both callback helpers check for
        // that instead of failing.
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        registerNetworkCallback();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Returns a fresh snapshot taken at call time, the same shape that "networkChange" events
        // carry.
        call.resolve(buildStatus());
    }

    @PluginMethod
    public void ping(PluginCall call) {
        // Both options fall back to defaults when the caller omits them, so a bare call still
        // pings a fixed endpoint with a 4500 ms limit.
        String url = call.getString("url", "https://app-host.example/updates.json");
        // The same value bounds connecting and reading separately, so a slow server can take up to
        // about twice this before failing.
        int timeoutMs = call.getInt("timeoutMs", 4500);

        // Blocking network I/O runs on its own thread; the call is resolved from that thread once
        // the request ends.
        new Thread(() -> {
            JSObject result = new JSObject();
            HttpURLConnection conn = null;
            InputStream stream = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");

                int statusCode = conn.getResponseCode();
                // Statuses 200 to 399 count as reachable. For example 204 gives ok true and 404
                // gives ok false, with statusCode 404 in both the result and the error path below.
                boolean ok = statusCode >= 200 && statusCode < 400;
                // Errors use the error stream, which can be null when there is no body, hence the
                // check below.
                stream = ok ? conn.getInputStream() : conn.getErrorStream();
                if (stream != null) {
                    // The body is read to the end and thrown away; failures while reading are
                    // ignored so the status code already received is still reported.
                    try {
                        //noinspection StatementWithEmptyBody
                        while (stream.read() != -1) {
                            // Drain the response body.
                        }
                    } catch (Exception ignored) {
                    }
                }

                result.put("ok", ok);
                result.put("statusCode", statusCode);
                result.put("url", url);
            } catch (Exception error) {
                result.put("ok", false);
                result.put("statusCode", -1);
                result.put("url", url);
                result.put("error", error.getMessage() != null ? error.getMessage() : "ping_failed");
            } finally {
                // The stream is closed before the connection is dropped, and a failure to close
                // cannot stop the disconnect or the resolve.
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) {
                }
                if (conn != null) conn.disconnect();
            }

            // Reached on both the success and the error path, so each ping resolves exactly once.
            call.resolve(result);
        }).start();
    }

    @Override
    protected void handleOnDestroy() {
        // The callback is removed before the base teardown so no further events are emitted from a
        // destroyed plugin.
        unregisterNetworkCallback();
        super.handleOnDestroy();
    }

    /**
     * Starts from an offline snapshot with every flag false and type "offline", which is what is
     * returned when there is no manager or no active network.
     */
    private JSObject buildStatus() {
        boolean connected = false;
        boolean internet = false;
        boolean validated = false;
        boolean wifi = false;
        boolean cellular = false;
        boolean ethernet = false;
        boolean vpn = false;
        String type = "offline";

        if (connectivityManager != null) {
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities caps = activeNetwork != null
                        ? connectivityManager.getNetworkCapabilities(activeNetwork)
                        : null;
                if (caps != null) {
                    connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    // Internet needs the INTERNET capability plus validation or a known transport;
                    // a network with INTERNET on some other unvalidated transport gives connected
                    // true, internet false and type "connected".
                    internet = connected && (validated || wifi || cellular || ethernet || vpn);

                    // Only one type is reported, in this order: a Wi-Fi network running a VPN
                    // reports "wifi" while the vpn flag is still true.
                    if (wifi) type = "wifi";
                    else if (cellular) type = "cellular";
                    else if (ethernet) type = "ethernet";
                    else if (vpn) type = "vpn";
                    else if (connected) type = "connected";
                }
            } catch (Exception ignored) {
            }

            // When the capability check found nothing or threw, the older NetworkInfo API is
            // tried; a connected result there sets internet true without validation and lowercases
            // the type name, e.g. "WIFI" becomes "wifi", while validated and the transport flags
            // stay false.
            if (!connected) {
                try {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        connected = true;
                        internet = true;
                        type = info.getTypeName() != null ? info.getTypeName().toLowerCase(Locale.ROOT) : "connected";
                    }
                } catch (Exception ignored) {
                }
            }
        }

        JSObject status = new JSObject();
        status.put("connected", connected);
        status.put("internet", internet);
        status.put("validated", validated);
        status.put("wifi", wifi);
        status.put("cellular", cellular);
        status.put("ethernet", ethernet);
        status.put("vpn", vpn);
        status.put("type", type);
        status.put("native", true);
        // Wall-clock milliseconds, so listeners can tell how fresh a snapshot is.
        status.put("checkedAt", System.currentTimeMillis());
        return status;
    }

    private void registerNetworkCallback() {
        // A missing manager or an existing registration makes this a no-op, so repeated loads do
        // not stack callbacks.
        if (connectivityManager == null || networkCallback != null) return;

        // Each handler ignores its arguments and rebuilds the whole status from the active
        // network, so events always describe the current default network.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                emitStatus();
            }

            @Override
            public void onLost(Network network) {
                emitStatus();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                emitStatus();
            }
        };

        try {
            // If registration throws, the field is cleared so unregistering later does nothing and
            // a later call can try again.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {
            networkCallback = null;
        }
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager == null || networkCallback == null) return;
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        // Cleared even when unregistering throws, so the plugin never keeps pointing at a callback
        // it tried to remove.
        networkCallback = null;
    }

    private void emitStatus() {
        // The third argument asks Capacitor to keep the event when no listener is attached yet, so
        // a listener added later still gets the latest state.
        notifyListeners("networkChange", buildStatus(), true);
    }
}

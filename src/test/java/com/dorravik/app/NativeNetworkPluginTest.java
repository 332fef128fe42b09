/*
 * Drives the NativeNetwork plugin through WebLayer's bridge messages while setting the device's
 * connectivity with Robolectric's ConnectivityManager shadow. Each status test sets the active
 * network's transports and capabilities, or only a NetworkInfo, then reads the data object that
 * getStatus returns. The ping test runs a local HTTP server to get real status codes and then a
 * refused connection. The event tests call the registered network callbacks directly and check
 * that networkChange reaches a listener whether it is added before or after the change.
 */
package com.dorravik.app;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeNetworkPluginTest {
    private WebLayer web;
    private ConnectivityManager connectivity;
    /**
     * Shadow of connectivity: the plugin reads the state set through it, and changeNetwork reaches
     * the plugin through the callbacks registered on it.
     */
    private ShadowConnectivityManager device;

    @Before
    public void launch() {
        web = new WebLayer();
        connectivity = (ConnectivityManager) web.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        device = shadowOf(connectivity);
    }

    /**
     * Attaches the capabilities to whatever network getActiveNetwork returns now, so the plugin
     * sees them as the default network's; the varargs are capability constants.
     */
    private void setDefaultNetwork(int[] transports, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        device.setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    private void setNetworkInfoOnly(String typeName) {
        // An ethernet NetworkInfo has no Network in Robolectric, so there is no active network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the field that getTypeName returns is written
        // directly; the tests expect the plugin's type to come from this name.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        device.setActiveNetworkInfo(info);
    }

    private JSONObject status() throws Exception {
        // Waits for the reply and unwraps its data; the test fails if no reply comes or it has no
        // data.
        return web.call("NativeNetwork", "getStatus", "{}").getJSONObject("data");
    }

    @Test
    public void getStatusReportsValidatedWifi() throws Exception {
        setDefaultNetwork(new int[] {TRANSPORT_WIFI}, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED);
        JSONObject status = status();
        assertEquals("wifi", status.getString("type"));
        assertTrue(status.getBoolean("internet") && status.getBoolean("validated") && status.getBoolean("wifi"));
    }

    @Test
    public void getStatusPicksTheFirstTransportThenFallsBackToNetworkInfo() throws Exception {
        // Cellular is expected although it is added last, since TRANSPORT_CELLULAR has the lowest
        // value of the three, while the vpn and ethernet flags still report the other two.
        setDefaultNetwork(new int[] {TRANSPORT_VPN, TRANSPORT_ETHERNET, TRANSPORT_CELLULAR}, NET_CAPABILITY_INTERNET);
        JSONObject status = status();
        assertEquals("cellular", status.getString("type"));
        assertTrue(status.getBoolean("internet") && status.getBoolean("vpn") && status.getBoolean("ethernet"));
        assertFalse(status.getBoolean("validated"));

        // With only a NetworkInfo, type comes from its name, but the ethernet flag stays false
        // because no capabilities carry that transport.
        setNetworkInfoOnly("ETHERNET");
        status = status();
        assertEquals("ethernet", status.getString("type"));
        assertTrue(status.getBoolean("connected") && status.getBoolean("internet"));
        assertFalse(status.getBoolean("ethernet"));

        // No network at all: type is offline and every flag is false.
        device.setActiveNetworkInfo(null);
        status = status();
        assertEquals("offline", status.getString("type"));
        for (String flag : new String[] {"connected", "internet", "validated", "wifi", "cellular", "ethernet", "vpn"}) {
            assertFalse(flag, status.getBoolean(flag));
        }
    }

    @Test
    public void getStatusLowercasesTheTypeNameInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In Turkish, a default-locale toLowerCase of WIFI gives a dotless i, so this checks that
        // the lowercasing does not follow the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            setNetworkInfoOnly("WIFI");
            assertEquals("wifi", status().getString("type"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private JSONObject ping(String url) throws Exception {
        return web.call("NativeNetwork", "ping", new JSONObject().put("url", url).toString()).getJSONObject("data");
    }

    @Test
    public void pingGetsTheUrl() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers /ok with 200 and any other
        // path with 404, with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            JSONObject ok = ping(base + "/ok");
            assertTrue(ok.getBoolean("ok"));
            assertEquals(200, ok.getInt("statusCode"));
            JSONObject missing = ping(base + "/missing");
            assertFalse(missing.getBoolean("ok"));
            assertEquals(404, missing.getInt("statusCode"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped nothing listens on the port, so the ping is expected to fail
        // with statusCode -1 and an error field.
        JSONObject closed = ping(base + "/ok");
        assertFalse(closed.getBoolean("ok"));
        assertEquals(-1, closed.getInt("statusCode"));
        assertTrue(closed.has("error"));
    }

    /**
     * Plays the system's part by calling onAvailable, with the current active network, on every
     * callback the plugin registered.
     */
    private void changeNetwork() {
        for (ConnectivityManager.NetworkCallback callback : device.getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    @Test
    public void networkChangeReachesAListener() throws Exception {
        String listener = web.post("NativeNetwork", "addListener", "{\"eventName\":\"networkChange\"}");
        // A listener gets no direct reply, so only the looper is run, which puts the listener in
        // place before the change.
        web.pump();
        setDefaultNetwork(new int[] {TRANSPORT_WIFI}, NET_CAPABILITY_INTERNET);
        changeNetwork();
        assertEquals("wifi", web.reply(listener).getJSONObject("data").getString("type"));
    }

    @Test
    public void networkChangeBeforeAnyListenerIsKept() throws Exception {
        setDefaultNetwork(new int[] {TRANSPORT_ETHERNET}, NET_CAPABILITY_INTERNET);
        changeNetwork();
        // The change fired before any listener existed; the test expects it to be kept and
        // delivered once the listener is added, with no new change.
        String listener = web.post("NativeNetwork", "addListener", "{\"eventName\":\"networkChange\"}");
        assertEquals("ethernet", web.reply(listener).getJSONObject("data").getString("type"));
    }
}

/*
 * Hosts the Capacitor web app and registers the four native plugins before BridgeActivity.onCreate
 * creates the bridge that serves their calls.
 */
package com.dorravik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeNetworkPlugin.class);
        registerPlugin(NativePushBridgePlugin.class);
        registerPlugin(NativeSpeechPlugin.class);
        registerPlugin(ScreenSecurityPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

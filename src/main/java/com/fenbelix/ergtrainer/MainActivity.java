/*
 * Hosts the Capacitor bridge; both plugins are registered before super.onCreate, which builds the
 * bridge from the registered plugin list.
 */
package com.fenbelix.ergtrainer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(BackgroundSessionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

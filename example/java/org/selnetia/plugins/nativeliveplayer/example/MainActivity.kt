package org.selnetia.plugins.nativeliveplayer.example

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import org.selnetia.plugins.nativeliveplayer.NativeLivePlayerPlugin

/** The example app: a Capacitor app's MainActivity that registers the plugin, as a real app does. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(NativeLivePlayerPlugin::class.java)
        // Robolectric's WebView has no provider behind it, and the Bridge's service-worker setup
        // (ServiceWorkerController.getInstance()) throws without one: that setup is turned off here.
        config = CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create()
        super.onCreate(savedInstanceState)
    }
}

/*
 * Checks the connection type that NetworkManager reports for the active network under
 * Robolectric's shadow ConnectivityManager, and checks that its listener adds and removes a
 * network callback. One capabilities object is changed and set on the shadow again between reads,
 * so each read sees the latest state. The listening half needs beginListening to run before
 * endListening.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void reportsConnectionTypeAndListensForChanges() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        // Before any capabilities are set, the shadow's default active network gives 1.
        assertEquals(1, NetworkManager.getConnectionType());

        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadow.setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertEquals(2, NetworkManager.getConnectionType());
        // The same capabilities object now carries both wifi and ethernet, and setting it again
        // makes the read give 3 instead of 2.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadow.setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertEquals(3, NetworkManager.getConnectionType());
        // Null capabilities for the active network give 0.
        shadow.setNetworkCapabilities(manager.getActiveNetwork(), null);
        assertEquals(0, NetworkManager.getConnectionType());

        // The test passes 1L to the constructor and never reads it back.
        NetworkManager networkManager = new NetworkManager(1L);
        networkManager.beginListening();
        // While listening, exactly one callback is registered with the shadow, and endListening
        // leaves none.
        assertEquals(1, shadow.getNetworkCallbacks().size());
        networkManager.endListening();
        assertEquals(0, shadow.getNetworkCallbacks().size());
    }
}

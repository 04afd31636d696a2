package app.camera.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the phone's Wi-Fi (host runs only): the active network of Robolectric's
 * connectivity manager gets one link address, a private-range (site-local) IPv4 address, as a
 * phone on a home Wi-Fi has. The setting "mm.lan.address" names it: an address on the loopback
 * interface of a network namespace that the run made for itself (.ci/run), never one of the
 * machine's own networks. Both phones of a migration run here, so the address is the one they
 * reach each other on.
 */
public final class LocalNetwork {
    public static final String PROPERTY = "mm.lan.address";

    private LocalNetwork() {
    }

    public static InetAddress install(Context context) throws IOException {
        InetAddress address = lanAddress();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address, 24));
        ShadowConnectivityManager shadow = Shadow.extract(manager);
        shadow.setLinkProperties(network, properties);
        return address;
    }

    public static InetAddress lanAddress() throws IOException {
        String configured = System.getProperty(PROPERTY, "");
        if (configured.isEmpty()) {
            throw new IOException("No private-range address given: run in a network namespace of your own with one on"
                    + " its lo and set -D" + PROPERTY + " to it (.ci/run does)");
        }
        return InetAddress.getByName(configured);
    }
}

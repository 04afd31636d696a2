package app.camera.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Stand-in for the phone's Wi-Fi (host runs only): the active network of Robolectric's
 * connectivity manager gets one link address, a private-range (site-local) IPv4 address of this
 * machine, as a phone on a home Wi-Fi has. The setting "mm.lan.address" names it; without it the
 * first site-local IPv4 address that an interface of this machine carries is taken (.ci/run adds
 * one to the loopback interface where the machine has none). Both phones of a migration run here,
 * so the address is the one they reach each other on.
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
        if (!configured.isEmpty()) {
            return InetAddress.getByName(configured);
        }
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    return address;
                }
            }
        }
        throw new IOException("No private-range IPv4 address on this machine: set -D" + PROPERTY
                + " or add one (ip addr add 10.77.0.1/32 dev lo)");
    }
}

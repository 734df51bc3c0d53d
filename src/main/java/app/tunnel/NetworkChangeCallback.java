/*
 * Forwards connectivity events for watched networks to SdwanVpnService so the service can
 * re-evaluate the VPN's underlying network. Each of the three callbacks passes the stored
 * ConnectivityManager, a short reason tag and true to updateUnderlyingNetwork, and only the tag
 * differs. The callbacks null-check the Network and capabilities arguments but never pass them on,
 * so the service gets no detail about which network changed.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final SdwanVpnService service;
    public final ConnectivityManager connectivityManager;

    public NetworkChangeCallback(SdwanVpnService service, ConnectivityManager connectivityManager) {
        this.service = service;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // The "available" tag marks a newly usable network.
        this.service.updateUnderlyingNetwork(this.connectivityManager, "available", true);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        // A change of capabilities, such as transport or validation, triggers the same
        // re-evaluation under the "caps" tag.
        this.service.updateUnderlyingNetwork(this.connectivityManager, "caps", true);
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // A lost network is reported with the "lost" tag so the service can pick another
        // underlying network.
        this.service.updateUnderlyingNetwork(this.connectivityManager, "lost", true);
    }
}

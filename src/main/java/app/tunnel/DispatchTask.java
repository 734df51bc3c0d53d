/*
 * Packs several small actions into one Runnable so they can be posted to a handler; kind picks the
 * action, and target and argument are cast to that action's types. Kind 1 completes a Flutter
 * Result with a value, and kind 2 handles a network-change event for the VPN service's tunnel.
 * Kind 0 forwards a string to a QosProbe, and any other kind delivers a Typeface to a font
 * callback. If kind does not match the objects passed in, run fails with a ClassCastException.
 */
package app.tunnel;

import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel.Result;

// Shared runnable; kind selects the action performed on target with argument.
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                QosProbe probe = (QosProbe) target;
                probe.dispatch((String) argument, 2);
                break;
            case 1:
                Result result = (Result) target;
                result.success(argument);
                break;
            case 2:
                SdwanVpnService service = (SdwanVpnService) target;
                String reason = (String) argument;
                // Clearing the service's pending reconnect marks this scheduled event as used up.
                service.pendingReconnect = null;
                Log.i("SdwanVpnService", "network event → reconnect (" + reason + ")");
                SdwanTunnel sdwanTunnel = service.tunnel;
                if (sdwanTunnel != null) {
                    String host = sdwanTunnel.host;
                    AtomicBoolean atomicBoolean = sdwanTunnel.authenticated;
                    Intrinsics.checkNotNullParameter(reason, "reason");
                    // Nothing happens unless the tunnel is running.
                    if (sdwanTunnel.running.get()) {
                        // quietMs is the time since the last heartbeat; e.g. authenticated, 1200
                        // ms quiet and a reason without a listed prefix means the event is
                        // ignored, while the same event at 3000 ms forces a reconnect.
                        long quietMs = System.currentTimeMillis() - sdwanTunnel.lastHeartbeat.get();
                        // Reasons that start with switch, prefer, regain or lost always force a
                        // reconnect; other reasons can be ignored as blips.
                        boolean blip = reason.startsWith("switch") || reason.startsWith("prefer") || reason.startsWith("regain") || reason.startsWith("lost");
                        // A short blip on a live connection that recently received data is ignored.
                        if (atomicBoolean.get() && quietMs < 2500 && !blip) {
                            Log.i("SdwanTunnel", "ignore network blip (" + reason + "), lastRecv " + quietMs + "ms ago");
                        } else {
                            Log.i("SdwanTunnel", "underlying network changed: " + reason + " → force reconnect");
                            sdwanTunnel.networkChanged.set(true);
                            // The authentication failure count restarts at zero for the new
                            // connection.
                            sdwanTunnel.authFailures.set(0);
                            if (StringsKt.trim(host).toString().length() > 0 && !Intrinsics.areEqual(StringsKt.trim(host).toString(), sdwanTunnel.currentHost)) {
                                // A non-blank configured host that differs from the one in use
                                // sends the next attempt back to the configured host.
                                sdwanTunnel.tryHost2 = false;
                            }
                            // Clearing authenticated, closing the socket and waking waiters
                            // together end the current session and release any thread blocked on
                            // the tunnel.
                            atomicBoolean.set(false);
                            sdwanTunnel.closeSocket();
                            sdwanTunnel.notifyWaiters();
                        }
                    }
                }
                break;
            default:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
                break;
        }
    }
}

/*
 * Takes a connection-state string, stores it in SdwanVpnService's static state and shows it in the
 * service notification under the title fixed at construction. The connected state also clears
 * lastError. The connecting, connected and reconnecting states are replaced by display labels
 * before updateNotification is called, and any other string is shown unchanged.
 */
package app.tunnel;

import android.util.Log;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VpnStateNotifier implements Function1 {
    public final SdwanVpnService service;
    public final String title;

    public VpnStateNotifier(SdwanVpnService service, String title) {
        this.service = service;
        this.title = title;
    }

    @Override
    public final Object invoke(Object argument) {
        String state = (String) argument;
        Intrinsics.checkNotNullParameter(state, "state");
        // The raw state is stored before relabeling, so readers of SdwanVpnService.state see the
        // plain value, not the display text.
        SdwanVpnService.state = state;
        if (state.equals("connected")) {
            SdwanVpnService.lastError = null;
        }
        try {
            // The switch on hashCode only narrows the cases; each case confirms the match with
            // equals, so a different string with the same hash keeps its own text.
            switch (state.hashCode()) {
                case -775651656:
                    if (state.equals("connecting")) {
                        state = "连接中…";
                    }
                    break;
                case -579210487:
                    if (state.equals("connected")) {
                        // For connected, the label also reflects TunnelProtocol.heartbeatOk as
                        // read at the time of this update.
                        boolean heartbeatOk = TunnelProtocol.heartbeatOk();
                        if (heartbeatOk) {
                            state = "已连接 · 心跳正常";
                        } else {
                            state = "已连接 · 心跳异常";
                        }
                    }
                    break;
                case -48584405:
                    if (state.equals("reconnecting")) {
                        state = "重连中…";
                    }
                    break;
                default:
                    break;
            }
            service.updateNotification(state, title);
        } catch (Exception e) {
            Log.w("SdwanVpnService", "updateNotification: " + e.getMessage());
        }
        return Unit.INSTANCE;
    }
}

/*
 * Serves two callback roles picked by kind. Kind 0 treats target as the service: on a broken
 * transport it drops the service's underlying network and asks it to pick one again. Any other
 * kind returns target cast to DomainSet, which TunnelStarter uses to hand the policy domains to
 * DnsProxy.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.util.Log;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import app.dns.DomainSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UnderlyingNetworkTask implements Function0 {
    public final int kind;
    public final Object target;

    public UnderlyingNetworkTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                SdwanVpnService svc = (SdwanVpnService) this.target;
                Log.w("SdwanVpnService", "transport broken → clear underlying network bind");
                svc.underlyingNetwork = null;
                try {
                    Object sysObj = svc.getSystemService("connectivity");
                    ConnectivityManager cm = sysObj instanceof ConnectivityManager ? (ConnectivityManager) sysObj : null;
                    // If getSystemService gives null or a non-ConnectivityManager, nothing is
                    // re-picked. Exceptions here are logged rather than thrown, so the caller
                    // still gets Unit.
                    if (cm != null) svc.updateUnderlyingNetwork(cm, "transport-broken", false);
                } catch (Exception e) {
                    Log.w("SdwanVpnService", "re-pick network: " + e.getMessage());
                }
                return Unit.INSTANCE;
            default:
                DomainSet pd = (DomainSet) this.target;
                return pd;
        }
    }
}

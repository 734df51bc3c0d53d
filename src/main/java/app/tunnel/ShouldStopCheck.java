/*
 * Wraps a service and a generation number as a no-argument callback that returns, boxed, whether
 * SdwanVpnService.isStale reports that generation stale for that service.
 */
package app.tunnel;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import kotlin.jvm.functions.Function0;

public final class ShouldStopCheck implements Function0 {
    public final SdwanVpnService service;
    public final int generation;

    public ShouldStopCheck(SdwanVpnService service, int myGen) {
        this.service = service;
        this.generation = myGen;
    }

    @Override
    public Object invoke() {
        return Boolean.valueOf(SdwanVpnService.isStale(this.service, this.generation));
    }
}

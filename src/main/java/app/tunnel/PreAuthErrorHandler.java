/*
 * Records an error string that it logs as pre-auth, but only while the connection epoch captured
 * at construction is still current in the service. A stale handler keeps the error from reaching
 * SdwanVpnService.lastError or the log.
 */
package app.tunnel;

import android.util.Log;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PreAuthErrorHandler implements Function1 {
    public final SdwanVpnService service;
    public final int epoch;

    public PreAuthErrorHandler(SdwanVpnService service, int epoch) {
        this.service = service;
        this.epoch = epoch;
    }

    @Override
    public final Object invoke(Object argument) {
        String error = (String) argument;
        Intrinsics.checkNotNullParameter(error, "err");
        // The epoch check drops errors from superseded connection attempts, so they cannot
        // overwrite the lastError of the current attempt.
        if (!SdwanVpnService.isStale(service, epoch)) {
            SdwanVpnService.lastError = error;
            Log.e("SdwanVpnService", "pre-auth: ".concat(error));
        }
        return Unit.INSTANCE;
    }
}

/*
 * Implements Kotlin's one-argument function so a single class can serve as two callbacks:
 * DeviceKeyPlugin uses kind 0 to hex-encode digest bytes, and the other kind writes to
 * SdwanVpnService.lastError and logs under the service's tag.
 */
package app.evsario;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import java.util.Arrays;

public final class ByteHexFormatter implements Function1 {
    // 0 formats a byte as two hex digits; any other value records a VPN service error.
    public final int kind;

    public ByteHexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                byte b = ((Byte) obj).byteValue();
                // %02x on a Byte prints negative values as unsigned, so -1 gives "ff" and 10 gives
                // "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{(byte) b}, 1));
            default:
                String err = (String) obj;
                Intrinsics.checkNotNullParameter(err, "err");
                SdwanVpnService.lastError = err;
                Log.e("SdwanVpnService", err);
                return Unit.INSTANCE;
        }
    }
}

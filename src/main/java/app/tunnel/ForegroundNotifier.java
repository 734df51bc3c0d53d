package app.tunnel;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind picks one of three typed startForeground calls (manifest, dataSync, plain); any other value calls startForeground with id 1001. The
 * same id is reused, so each call replaces the shown notification rather than adding one.
 */
public final class ForegroundNotifier implements Function0 {
    public final int kind;
    public final SdwanVpnService service;
    public final Notification notification;

    public ForegroundNotifier(SdwanVpnService service, Notification notification, int kind) {
        this.kind = kind;
        this.service = service;
        this.notification = notification;
    }

    @Override
    public Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                service.startForeground(SdwanVpnService.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                return unit;
            case 1:
                service.startForeground(SdwanVpnService.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                return unit;
            case 2:
                service.startForeground(SdwanVpnService.NOTIF_ID, notification);
                return unit;
            default:
                service.startForeground(SdwanVpnService.NOTIF_ID, notification);
                return unit;
        }
    }
}

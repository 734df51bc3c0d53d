/*
 * Runs the VPN permission step once the notification handling in VpnChannelPlugin.prepare is done,
 * and ignores the unboxed notification flag. If VpnService.prepare returns null, the Flutter call
 * is answered true at once. Otherwise the Result is parked in plugin.pendingResult, replacing and
 * failing any earlier one, and the system dialog is launched with REQ_PREPARE so onActivityResult
 * can answer it.
 */
package app.tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class VpnPrepareListener implements Function1 {
    public final Activity activity;
    public final Result result;
    public final VpnChannelPlugin plugin;

    public VpnPrepareListener(Activity activity, Result result, VpnChannelPlugin plugin) {
        this.activity = activity;
        this.result = result;
        this.plugin = plugin;
    }

    @Override
    public Object invoke(Object notificationOk) {
        ((Boolean) notificationOk).booleanValue();

        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            // Previously authorized — report success immediately.
            result.success(true);
        } else {
            // Cancel any earlier prepare() that is still waiting for a result.
            if (plugin.pendingResult != null) {
                plugin.pendingResult.error("cancelled", "superseded", null);
            }
            plugin.pendingResult = result;
            activity.startActivityForResult(intent, VpnChannelPlugin.REQ_PREPARE);
        }
        return Unit.INSTANCE;
    }
}

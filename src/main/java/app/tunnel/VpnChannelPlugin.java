/*
 * Bridges the Flutter method channel sdwan/vpn to SdwanVpnService. Calls arrive in onMethodCall
 * and do one of four things: send intents to the service (start, stop, ticket update), read its
 * static state (status), start a background rules fetch, or run the VPN permission flow. That
 * permission flow needs an attached Activity. prepare hands off to VpnPrepareListener, which may
 * park the Result in pendingResult until onActivityResult gets REQ_PREPARE. activity and binding
 * follow the ActivityAware callbacks, while context follows engine attach and detach.
 */
package app.tunnel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.MethodChannel.Result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VpnChannelPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    public static final String CHANNEL = "sdwan/vpn";

    /**
     * Request code that onActivityResult matches to pick out the VPN consent dialog's answer; any
     * other code is passed on by returning false.
     */
    public static final int REQ_PREPARE = 23809;

    /**
     * Request code for the notification permission request; prepare does not wait for its answer.
     */
    public static final int REQ_NOTIFICATIONS = 23810;

    public MethodChannel channel;
    /**
     * Application context from the engine binding; syncCnIp falls back to the activity's
     * application context when this is null.
     */
    public Context context;
    /**
     * Non-null only while an Activity is attached. prepare, start and stop refuse to run without
     * it, and updateTicket then falls back to calling the tunnel directly.
     */
    public Activity activity;

    /**
     * Kept so the activity-result listener can be removed on detach.
     */
    public ActivityPluginBinding binding;

    // A single Flutter Result for the in-flight VpnService.prepare() request,
    // so its system dialog can be answered asynchronously.
    public Result pendingResult;

    /**
     * Creates the channel on the engine's messenger and routes its calls to onMethodCall;
     * onDetachedFromEngine undoes both and drops context.
     */
    @Override

    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        this.channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    // ------------------------------------------------------------
    // Method-channel calls
    // ------------------------------------------------------------

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // If a branch throws, the call is still answered, with native_error and the exception's
        // message.
        try {
            switch (String.valueOf(call.method)) {
                case "prepare":
                    prepare(result);
                    break;
                case "start":
                    start(call, result);
                    break;
                case "stop":
                    stop(result);
                    break;
                case "updateTicket": {
                    String ticket = call.<String>argument("ticket");
                    // A missing ticket is treated like an empty one and rejected with bad_args.
                    if (ticket == null) ticket = "";
                    if (ticket.length() == 0) {
                        result.error("bad_args", "ticket required", null);
                        break;
                    }
                    // With an Activity, the new ticket goes to the service as an UPDATE_TICKET
                    // intent. Without one, it is applied directly to the running tunnel if a
                    // service instance and tunnel exist. The call is answered true either way.
                    if (activity != null) {
                        Intent it = new Intent(activity, SdwanVpnService.class)
                            .setAction("com.melvovan.sdwan_app.vpn.UPDATE_TICKET")
                            .putExtra("ticket", ticket);
                        activity.startService(it);
                    } else {
                        SdwanVpnService svc = SdwanVpnService.instance.get();
                        if (svc != null && svc.tunnel != null) svc.tunnel.updateTicket(ticket);
                    }
                    result.success(true);
                    break;
                }
                case "status": {
                    String state = SdwanVpnService.state;
                    SdwanVpnService svc = SdwanVpnService.instance.get();
                    SdwanTunnel tunnel = svc != null ? svc.tunnel : null;
                    // auth_ok is true if the live tunnel reports authenticated or the shared state
                    // is connected.
                    boolean authOk = tunnel != null && tunnel.authenticated.get();
                    boolean auth = authOk
                        || Intrinsics.areEqual(state, "connected");
                    boolean running;
                    // running is true while tunnelActive is set, or otherwise whenever the service
                    // instance still holds a tunnel object.
                    if (SdwanVpnService.tunnelActive) {
                        running = true;
                    } else {
                        SdwanVpnService current = SdwanVpnService.instance.get();
                        running = (current != null ? current.tunnel : null) != null;
                    }
                    // error carries lastError, which may be null, and heartbeat_ok comes from
                    // TunnelProtocol.heartbeatOk().
                    Object status = MapsKt.mapOf(new Pair[] {
                        new Pair("state", state),
                        new Pair("running", running),
                        new Pair("error", SdwanVpnService.lastError),
                        new Pair("auth_ok", auth),
                        new Pair("heartbeat_ok", TunnelProtocol.heartbeatOk())
                    });
                    result.success(status);
                    break;
                }
                case "syncCnIp": {
                    String apiBase = call.<String>argument("apiBaseUrl");
                    if (apiBase == null) apiBase = "";
                    // Prefers the engine's application context and falls back to the activity's;
                    // with neither, the call fails with no_context.
                    Context appCtx = context != null ? context : (activity != null ? activity.getApplicationContext() : null);
                    if (appCtx == null) {
                        result.error("no_context", "App context not ready", null);
                        break;
                    }
                    // The sync runs on its own thread, and RoutingRulesFetchTask holds the Result,
                    // so this branch returns without replying.
                    Thread thread = new Thread(new RoutingRulesFetchTask(appCtx, apiBase, result));
                    thread.start();
                    break;
                }
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            result.error("native_error", e.getMessage(), null);
        }
    }

    // ------------------------------------------------------------
    // VpnService.prepare — get system VPN-permission dialog
    // ------------------------------------------------------------

    public void prepare(Result result) {
        // Without an Activity there is nothing to show dialogs from, so the call fails at once.
        if (activity == null) {
            result.error("no_activity", "Activity not attached", null);
            return;
        }
        // Notification permission is optional — the tunnel must be allowed to start
        // even when it is denied, so always fall through to the VPN prepare step.
        VpnPrepareListener onNotifications = new VpnPrepareListener(activity, result, this);
        // We need the Activity to ask the system dialogs.
        if (activity == null) {
            onNotifications.invoke(Boolean.FALSE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 there is no runtime notification permission to ask for, so the VPN step
            // runs straight away.
            onNotifications.invoke(Boolean.TRUE);
        } else {
            // From API 33 on, the permission is checked for this process's pid and uid.
            boolean alreadyGranted = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.POST_NOTIFICATIONS")) {
                alreadyGranted = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            } else {
                // On API 33+ this branch always runs, since the condition before it needs SDK_INT
                // < 33.
                alreadyGranted = activity.checkPermission("android.permission.POST_NOTIFICATIONS", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
            }
            // When the permission is not granted, the request is sent and the VPN step follows
            // immediately without waiting for the user's choice.
            if (!alreadyGranted) {
                String[] permissions = new String[] { "android.permission.POST_NOTIFICATIONS" };
                int requestId = REQ_NOTIFICATIONS;
                Set<Integer> invalidPositions = new HashSet<>();
                for (int i = 0; i < 1; i++) {
                    if (TextUtils.isEmpty(permissions[i])) {
                        throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                        invalidPositions.add(i);
                    }
                }
                String[] filteredPermissions = (String[]) (invalidPositions.size() > 0 ? new String[1 - invalidPositions.size()] : permissions);
                // On API 33+ the SDK_INT < 33 test in the loop above never holds. So
                // invalidPositions stays empty, this flag is false, and the else branch makes the
                // request with the original array.
                boolean permissionsToRequest = invalidPositions.size() > 0;
                if (permissionsToRequest) {
                    if (invalidPositions.size() != 1) {
                        int requestPosition = 0;
                        for (int i = 0; i < 1; i++) {
                            if (!invalidPositions.contains(Integer.valueOf(i))) {
                                int requestPosition2 = requestPosition + 1;
                                filteredPermissions[requestPosition] = permissions[i];
                                requestPosition = requestPosition2;
                            }
                        }
                        activity.requestPermissions(permissions, requestId);
                    }
                } else {
                    activity.requestPermissions(permissions, requestId);
                }
                onNotifications.invoke(Boolean.TRUE);
            } else {
                onNotifications.invoke(Boolean.TRUE);
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the VPN consent dialog is handled here; returning false leaves other request codes
        // to other listeners.
        if (requestCode != REQ_PREPARE) return false;
        Result r = pendingResult;
        // pendingResult is cleared before replying so each parked Result is answered once.
        // RESULT_OK means the user allowed the VPN; any other code sends false.
        pendingResult = null;
        // If nothing is waiting, the event is still claimed by returning true.
        if (r == null) return true;
        r.success(resultCode == Activity.RESULT_OK);
        return true;
    }

    // ------------------------------------------------------------
    // Start the system-level VPN tunnel
    // ------------------------------------------------------------

    public void start(MethodCall call, Result result) {
        if (activity == null) {
            result.error("no_activity", "Activity not attached", null);
            return;
        }
        // Missing string arguments become empty strings, so absence and emptiness are checked the
        // same way further down.
        String ticket = call.<String>argument("ticket");
        if (ticket == null) ticket = "";
        String host = call.<String>argument("host");
        if (host == null) host = "";
        int port = 0;
        // port may arrive as Integer, Long, Double or String. For example, 443L gives 443, 443.9
        // gives 443 and "443" gives 443. "abc" or any other type leaves 0, which the check below
        // rejects.
        Object p = call.argument("port");
        if (p instanceof Integer) {
            port = ((Number) p).intValue();
        } else if (p instanceof Long) {
            port = (int) ((Number) p).longValue();
        } else if (p instanceof Double) {
            port = (int) ((Number) p).doubleValue();
        } else if (p instanceof String) {
            Integer parsed = StringsKt.toIntOrNull((String) p);
            port = parsed != null ? parsed : 0;
        }
        String vpnIp = call.<String>argument("vpnIp");
        if (vpnIp == null) vpnIp = "";
        Integer prefixObj = call.<Integer>argument("prefix");
        // A missing prefix means a single-address /32.
        int prefix = prefixObj != null ? prefixObj.intValue() : 32;
        String host2 = call.<String>argument("host2");
        if (host2 == null) host2 = "";
        Boolean enableQosObj = call.<Boolean>argument("enableQos");
        boolean enableQos = enableQosObj != null ? enableQosObj.booleanValue() : false;
        Boolean preferHost2Obj = call.<Boolean>argument("preferHost2");
        boolean preferHost2 = preferHost2Obj != null ? preferHost2Obj.booleanValue() : false;
        String vpnMode = call.<String>argument("vpnMode");
        if (vpnMode == null) vpnMode = "";
        // A missing or blank mode falls back to smart.
        if (StringsKt.isBlank(vpnMode)) vpnMode = "smart";

        String apiBaseUrl = call.<String>argument("apiBaseUrl");
        if (apiBaseUrl == null) apiBaseUrl = "";

        String tunnelCidrs = call.<String>argument("tunnelCidrs");
        if (tunnelCidrs == null) tunnelCidrs = "";

        String policyDomains = call.<String>argument("policyDomains");
        if (policyDomains == null) policyDomains = "";

        String directCidrs = call.<String>argument("directCidrs");
        if (directCidrs == null) directCidrs = "";

        // Only ticket, host, port and vpnIp are mandatory; host2, the CIDR lists and the policy
        // domains may be empty.
        if (ticket.length() == 0 || host.length() == 0 || port <= 0 || vpnIp.length() == 0) {
            result.error("bad_args", "ticket/host/port/vpnIp required", null);
            return;
        }

        // A non-null prepare intent means VPN consent is still missing, so the caller must run
        // prepare first; this method never shows the dialog itself.
        Intent prepareIntent = VpnService.prepare(activity);
        if (prepareIntent != null) {
            result.error("need_prepare", "请先授权网络连接权限", null);
            return;
        }

        try {
            Intent startIntent = new Intent(activity, SdwanVpnService.class)
                .setAction("com.melvovan.sdwan_app.vpn.CONNECT")
                .putExtra("ticket", ticket)
                .putExtra("host", host)
                .putExtra("host2", host2)
                .putExtra("port", port)
                .putExtra("vpnIp", vpnIp)
                .putExtra("prefix", prefix)
                .putExtra("enableQos", enableQos)
                .putExtra("preferHost2", preferHost2)
                .putExtra("vpnMode", vpnMode)
                .putExtra("apiBaseUrl", apiBaseUrl)
                .putExtra("tunnelCidrs", tunnelCidrs)
                .putExtra("policyDomains", policyDomains)
                .putExtra("directCidrs", directCidrs);
            // From API 26 on, the start goes through startForegroundService rather than a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, startIntent);
            } else {
                activity.startService(startIntent);
            }
            // Success here only means the start request was sent without throwing; tunnel progress
            // is read later through status.
            result.success(true);
        } catch (Exception e) {
            result.error("start_failed", e.getMessage(), null);
        }
    }

    public void stop(Result result) {
        if (activity == null) {
            result.error("no_activity", "Activity not attached", null);
            return;
        }
        try {
            Intent stopIntent = new Intent(activity, SdwanVpnService.class)
                .setAction("com.melvovan.sdwan_app.vpn.DISCONNECT");
            // Disconnect is sent as a plain startService with the DISCONNECT action; the true
            // reply only means the intent was sent.
            activity.startService(stopIntent);
            result.success(true);
        } catch (Exception e) {
            result.error("stop_failed", e.getMessage(), null);
        }
    }

    // ------------------------------------------------------------
    // ActivityAware
    // ------------------------------------------------------------

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Registers for activity results so the VPN consent answer reaches onActivityResult; a
        // reattach after a config change goes through here too.
        this.binding = binding;
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Unregisters the result listener and forgets the Activity; pendingResult is left
        // untouched.
        if (binding != null) binding.removeActivityResultListener(this);
        activity = null;
        this.binding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (binding != null) binding.removeActivityResultListener(this);
        activity = null;
        this.binding = null;
    }
}

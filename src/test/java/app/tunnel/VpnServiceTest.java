package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sdwan.host.GatewayStub;
import sdwan.host.Host;
import sdwan.host.ShadowTunBuilder;
import sdwan.host.ShadowTunVpnService;

/** The sdwan/vpn channel and SdwanVpnService. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host(System.out);

    /**
     * Runs after every test, pass or fail, so what the host opened does not carry into the next
     * test.
     */
    @After
    public void close() {
        host.close();
    }

    /**
     * Tickets are given as in "t1,t2"; the stub is looked up afterwards in the host's map, keyed
     * by the IP the command used.
     */
    private GatewayStub gateway(String tickets) throws Exception {
        host.line("gateway start 127.0.0.1 40100 " + tickets);
        return host.gateways.get("127.0.0.1");
    }

    /**
     * The defaults point at the gateway helper's address and port; more holds key/value pairs that
     * add or override entries, e.g. start("t1", "vpnMode", "global") puts vpnMode=global. An odd
     * count or a non-String key makes the loop throw. Consent is given first, so the call cannot
     * fail with need_prepare.
     */
    private Host.Reply start(String ticket, Object... more) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("ticket", ticket);
        args.put("host", "127.0.0.1");
        args.put("port", 40100);
        args.put("vpnIp", "10.7.0.2");
        for (int i = 0; i < more.length; i += 2) args.put((String) more[i], more[i + 1]);
        host.line("consent give");
        return host.call("sdwan/vpn", "start", args);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> status() {
        return (Map<String, Object>) host.call("sdwan/vpn", "status", null).value;
    }

    private SharedPreferences session() {
        return host.activity.getSharedPreferences("sdwan_vpn_session", Context.MODE_PRIVATE);
    }

    /**
     * Checks every 100 ms until the state matches or ms is used up, then asserts once; 5000 allows
     * up to 50 waits. Only the waits count toward ms, not the status calls.
     */
    private void awaitState(String state, long ms) {
        for (long t = 0; t < ms && !state.equals(status().get("state")); t += 100) host.waitMs(100);
        assertEquals(state, status().get("state"));
    }

    @Test
    public void prepareAsksForConsentAndAnswersTheDialog() throws Exception {
        Host.Reply first = host.call("sdwan/vpn", "prepare", null);
        assertNull(first.kind);
        // The dialog result is fed after the call and first.value is read only after it, so ok
        // answers true and, below, cancel answers false.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.line("result 23809 ok");
        assertEquals(true, first.value);

        Host.Reply second = host.call("sdwan/vpn", "prepare", null);
        host.line("result 23809 cancel");
        assertEquals(false, second.value);

        // With consent already given, prepare answers true without any dialog result being fed.
        host.line("consent give");
        assertEquals(true, host.call("sdwan/vpn", "prepare", null).value);
    }

    @Test
    public void startInGlobalModeConnects() throws Exception {
        GatewayStub gateway = gateway("t1");
        assertEquals(true, start("t1", "vpnMode", "global", "prefix", 24, "directCidrs", "192.0.2.0/24",
                "apiBaseUrl", "http://203.0.113.7/api").value);
        awaitState("connected", 5000);
        assertEquals(Arrays.asList("t1"), gateway.auths);
        // The tunnel's own UDP socket must be protected, or its packets to the gateway would be
        // routed back into the VPN.
        assertTrue(ShadowTunVpnService.protectedSockets.contains(host.service.get().tunnel.tunnelSocket));

        ShadowTunBuilder.Established vpn = ShadowTunBuilder.last;
        assertEquals(Arrays.asList("10.7.0.2/24"), vpn.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), vpn.routes);
        assertEquals(Arrays.asList("1.1.1.1"), vpn.dnsServers);
        assertEquals(Arrays.asList("203.0.113.7/32", "192.0.2.0/24"), vpn.excludedRoutes);
        assertEquals("10.7.0.2", session().getString("vpnIp", null));
        assertEquals("global", session().getString("vpnMode", null));
        assertNotNull(host.notification());
    }

    @Test
    public void onAndroid9TheForegroundNotificationHasItsChannel() throws Exception {
        gateway("t1");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Android 9 only around start and restored in finally, so later tests
        // keep the runner's SDK even if start throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            start("t1");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Read after the restore, it still shows the notification built while SDK_INT was P.
        assertEquals("sdwan_vpn", shadowOf(host.service.get()).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void statusFollowsAuthAndHeartbeats() throws Exception {
        GatewayStub gateway = gateway("t1");
        Map<String, Object> status = status();
        assertEquals(Arrays.asList("idle", false, false, false),
                Arrays.asList(status.get("state"), status.get("running"), status.get("auth_ok"), status.get("heartbeat_ok")));
        start("t1");
        awaitState("connected", 5000);
        // Waits past the connect so heartbeat replies can arrive before heartbeat_ok is read.
        host.waitMs(1500);
        status = status();
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(status.get("running"), status.get("auth_ok"), status.get("heartbeat_ok")));
        assertNull(status.get("error"));

        // A paused gateway drops every frame, so heartbeats go unanswered and the service must
        // reach reconnecting within 9 s.
        gateway.paused = true;
        awaitState("reconnecting", 9000);
        assertEquals(false, status().get("heartbeat_ok"));
    }

    @Test
    public void startRejectsBadArgumentsAndMissingConsent() throws Exception {
        assertEquals("bad_args", host.call("sdwan/vpn", "start", new HashMap<>()).code);
        // A port that is not a number fails the argument check even with consent given.
        assertEquals("bad_args", start("t1", "port", "not-a-port").code);
        host.line("consent withhold");
        Map<String, Object> args = new HashMap<>();
        args.put("ticket", "t1");
        args.put("host", "127.0.0.1");
        // The port is the string "40100" here and consent is withheld; the call fails with
        // need_prepare and no service is created.
        args.put("port", "40100");
        args.put("vpnIp", "10.7.0.2");
        assertEquals("need_prepare", host.call("sdwan/vpn", "start", args).code);
        assertNull(host.service);
    }

    @Test
    public void smartModeRoutesTheTunnelCidrsOrTheFallback() throws Exception {
        gateway("t1");
        // The entry bad is dropped and the IPv6 CIDR appears in Java's uncompressed form, fd00::/8
        // becoming fd00:0:0:0:0:0:0:0/8; with policyDomains set, DNS points at 198.18.0.53.
        start("t1", "tunnelCidrs", "10.20.0.0/16,bad,fd00::/8", "policyDomains", "blocked.example");
        awaitState("connected", 5000);
        assertEquals(Arrays.asList("10.20.0.0/16", "fd00:0:0:0:0:0:0:0/8"), ShadowTunBuilder.last.routes);
        assertEquals(Arrays.asList("198.18.0.53"), ShadowTunBuilder.last.dnsServers);

        // Restarting with no tunnelCidrs; the loop waits up to 5 s until the builder's last routes
        // lose the earlier CIDR and a tunnel exists, after which the fallback routes apply with no
        // DNS servers and no resolver.
        start("t1", "vpnMode", "smart");
        for (int i = 0; i < 50 && (ShadowTunBuilder.last.routes.contains("10.20.0.0/16") || host.service.get().tunnel == null); i++) {
            host.waitMs(100);
        }
        assertEquals(Arrays.asList("10.0.0.0/8", "172.16.0.0/12"), ShadowTunBuilder.last.routes);
        assertEquals(Arrays.asList(), ShadowTunBuilder.last.dnsServers);
        assertNull(host.service.get().tunnel.resolver);
    }

    @Test
    public void refusedTicketEndsInAuthTimeoutError() throws Exception {
        GatewayStub gateway = gateway("t1");
        // The ticket nope is not among the accepted ones, so the stub never answers the auth.
        start("nope");
        // The service stops itself, and Android destroys it: its onDestroy leaves idle, the error kept.
        for (int i = 0; i < 150 && host.service != null; i++) host.waitMs(100);
        assertNull(host.service);
        assertEquals(Arrays.asList("idle", "auth timeout (127.0.0.1:40100)"), Arrays.asList(status().get("state"), status().get("error")));
        assertEquals(Arrays.asList("nope"), gateway.auths);
    }

    @Test
    public void updateTicketIsSavedAndUsedAtTheNextAuth() throws Exception {
        GatewayStub gateway = gateway("t1,t2");
        // Moving from wifi to cellular below makes the service authenticate again, now with the
        // saved ticket t2.
        host.line("network wifi");
        start("t1");
        awaitState("connected", 5000);
        assertEquals("bad_args", host.call("sdwan/vpn", "updateTicket", new HashMap<>()).code);
        assertEquals(true, host.call("sdwan/vpn", "updateTicket", Map.of("ticket", "t2")).value);
        assertEquals("t2", session().getString("ticket", null));
        host.line("network cellular");
        for (int i = 0; i < 50 && gateway.auths.size() < 2; i++) host.waitMs(100);
        assertEquals(Arrays.asList("t1", "t2"), gateway.auths);
    }

    @Test
    public void stopAndTheNotificationActionDisconnect() throws Exception {
        GatewayStub gateway = gateway("t1");
        // Both ways of disconnecting go through the same checks and reuse the one gateway.
        for (String how : new String[]{"stop", "tap"}) {
            start("t1");
            awaitState("connected", 5000);
            if (how.equals("stop")) assertEquals(true, host.call("sdwan/vpn", "stop", null).value);
            else host.line("tap disconnect");
            // The state is then idle or, when the stopped tunnel's loop reports last, stopped.
            assertEquals(false, status().get("running"));
            // Stopping clears the saved session, which is why a later restart stays idle.
            assertTrue(session().getAll().isEmpty());
            assertNull(host.service);
            // After 500 ms for the stop to settle, the heartbeat count must not grow over 1.5 s,
            // so the tunnel's heartbeat loop has ended.
            host.waitMs(500);
            int heartbeats = gateway.heartbeats.get();
            host.waitMs(1500);
            assertEquals(heartbeats, gateway.heartbeats.get());
        }
    }

    @Test
    public void restartRestoresTheSavedSessionOrStaysIdle() throws Exception {
        GatewayStub gateway = gateway("t1");
        start("t1");
        awaitState("connected", 5000);
        // The saved session lets the restarted app reconnect on its own, which authenticates a
        // second time with t1.
        host.line("restart");
        awaitState("connected", 5000);
        assertEquals(Arrays.asList("t1", "t1"), gateway.auths);

        host.call("sdwan/vpn", "stop", null);
        host.line("restart");
        // With the session cleared by stop, the restart makes no third auth and the state stays
        // idle.
        host.waitMs(500);
        assertEquals("idle", status().get("state"));
        assertEquals(2, gateway.auths.size());
    }
}

package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sdwan.host.GatewayStub;
import sdwan.host.Host;
import sdwan.host.Packets;
import sdwan.host.ShadowTunVpnService;

/** The tunnel engine's data path, heartbeats, reconnects, failover, QoS probe, network changes. */
@RunWith(RobolectricTestRunner.class)
public class TunnelEngineTest {
    private final Host host = new Host(System.out);

    @After
    public void close() {
        host.close();
    }

    private GatewayStub gateway(String ip) throws Exception {
        host.line("gateway start " + ip + " 40200 t1");
        return host.gateways.get(ip);
    }

    private void start(Object... more) throws Exception {
        // The defaults point host and host2 at the two local gateways with ticket t1; the varargs
        // add or replace keys as name, value pairs.
        Map<String, Object> args = new HashMap<>(Map.of("ticket", "t1", "host", "127.0.0.1", "host2", "127.0.0.2", "port", 40200, "vpnIp", "10.7.0.2"));
        for (int i = 0; i < more.length; i += 2) args.put((String) more[i], more[i + 1]);
        host.line("consent give");
        assertEquals(true, host.call("sdwan/vpn", "start", args).value);
        awaitState("connected", 5000);
    }

    private Object state() {
        return ((Map<?, ?>) host.call("sdwan/vpn", "status", null).value).get("state");
    }

    private long awaitState(String state, long ms) {
        long t = 0;
        // Polls every 100 ms and returns the time waited in 100 ms steps, so callers can check how
        // long the old state held.
        for (; t < ms && !state.equals(state()); t += 100) host.waitMs(100);
        assertEquals(state, state());
        return t;
    }

    /** At least n: a reconnect's old udp→tun worker may still clear the new round's auth, giving one more. */
    private void awaitAuths(GatewayStub gateway, int n) {
        // Up to 100 polls of 100 ms gives about 10 s.
        for (int i = 0; i < 100 && gateway.auths.size() < n; i++) host.waitMs(100);
        assertTrue(gateway.auths + " < " + n, gateway.auths.size() >= n);
    }

    /** The reconnects the app ran for network events (on the main looper, so counted exactly). */
    private long networkReconnects() {
        // Counts the log lines that begin with this message; each one is a reconnect the service
        // ran for a network event.
        return ShadowLog.getLogsForTag("SdwanVpnService").stream().filter(l -> l.msg.startsWith("network event → reconnect")).count();
    }

    @Test
    public void packetsGoThroughTheTunnelBothWays() throws Exception {
        GatewayStub gateway = gateway("127.0.0.1");
        start();
        host.line("tun udp 10.7.0.2:5000 10.20.0.9:7000 one");
        host.line("tun udp 10.7.0.2:5000 10.20.0.9:7000 two");
        for (int i = 0; i < 30 && host.tunOut.size() < 2; i++) host.waitMs(100);
        // Each packet becomes one frame, and the second frame's seq is higher than the first.
        assertEquals(2, gateway.frameSeqs.size());
        assertTrue(gateway.frameSeqs.get(1) > gateway.frameSeqs.get(0));
        byte[] back = host.tunOut.get(0);
        // The packet written back to the TUN must carry a valid IPv4 header checksum.
        assertEquals(0, Packets.checksum(back));
        assertTrue(Packets.describe(back).startsWith("udp 10.20.0.9:7000 -> 10.7.0.2:5000 checksum ok"));
        int heartbeats = gateway.heartbeats.get();
        // Over 2.1 s the gateway must see at least two more heartbeats.
        host.waitMs(2100);
        assertTrue(gateway.heartbeats.get() >= heartbeats + 2);
    }

    @Test
    public void heartbeatTimeoutReconnectsOnceTheGatewayAnswersAgain() throws Exception {
        GatewayStub gateway = gateway("127.0.0.1");
        start();
        gateway.paused = true;
        // Silence from the gateway must not drop the state for at least 4 s, and the state must
        // reach reconnecting within 9 s.
        long waited = awaitState("reconnecting", 9000);
        assertTrue("left connected after " + waited + " ms", waited >= 4000);
        assertTrue(ShadowLog.getLogsForTag("SdwanTunnel").stream().anyMatch(l -> l.msg.startsWith("heartbeat timeout")));
        gateway.paused = false;
        awaitState("connected", 20000);
        // The first connect and the one reconnect make exactly two auths at this gateway.
        assertEquals(2, gateway.auths.size());
    }

    @Test
    public void lostGatewayFailsOverToHost2() throws Exception {
        gateway("127.0.0.1");
        GatewayStub second = gateway("127.0.0.2");
        start();
        // host2 sees no auth while host answers.
        assertEquals(Collections.emptyList(), second.auths);
        host.line("gateway stop 127.0.0.1");
        awaitAuths(second, 1);
        awaitState("connected", 3000);
    }

    @Test
    public void aPreferredHost2ThatTimesOutFailsOverToHost() throws Exception {
        GatewayStub first = gateway("127.0.0.1");
        GatewayStub second = gateway("127.0.0.2");
        host.line("network wifi");
        start("preferHost2", true);
        second.paused = true;
        host.line("network cellular");
        // host2's auth times out after 10 s; the next attempt goes to host.
        for (int i = 0; i < 150 && first.auths.size() < 2; i++) host.waitMs(100);
        // The polling above, up to 150 × 100 ms = 15 s, leaves room for the 10 s auth wait on
        // host2 before host is tried.
        assertEquals(2, first.auths.size());
        awaitState("connected", 3000);
    }

    @Test
    public void aHostThatDoesNotResolveLeavesNoSocketOpen() throws Exception {
        GatewayStub gateway = gateway("127.0.0.1");
        host.line("network wifi");
        // host is a name that does not resolve, so each connect moves on to host2, which is the
        // local gateway here.
        start("host", "gw1.corp.example", "host2", "127.0.0.1");
        host.line("network cellular");
        awaitAuths(gateway, 2);
        awaitState("connected", 3000);
        // Only the tunnel's own socket is open (none for a moment while a reconnect swaps it).
        long open = ShadowTunVpnService.protectedSockets.stream().filter(s -> !s.isClosed()).count();
        // Counting only protected sockets that are still open shows that the failed attempts
        // closed theirs.
        assertTrue(open + " sockets open", open <= 1);
    }

    @Test
    public void networkChangesForceADebouncedReconnectToThePreferredHost() throws Exception {
        GatewayStub first = gateway("127.0.0.1");
        GatewayStub second = gateway("127.0.0.2");
        host.line("network wifi");
        start("preferHost2", true);
        host.line("network wifi");
        // Reporting the same wifi network again schedules no reconnect.
        assertNull(host.service.get().pendingReconnect);
        int n = 0;
        for (String change : new String[]{"cellular", "lost", "regained"}) {
            host.line("network " + change);
            // Each real change leaves a pending reconnect, and 300 ms later exactly one more has
            // run.
            assertNotNull(change, host.service.get().pendingReconnect);
            host.waitMs(300);
            assertEquals(++n, networkReconnects());
            awaitAuths(second, n);
        }
        // Two changes within the 200 ms debounce give one reconnect.
        host.line("network wifi");
        host.waitMs(100);
        host.line("network cellular");
        host.waitMs(1000);
        assertEquals(++n, networkReconnects());
        awaitAuths(second, n);
        awaitState("connected", 5000);
        // The tunnel's current socket is one the service protected.
        assertTrue(ShadowTunVpnService.protectedSockets.contains(host.service.get().tunnel.tunnelSocket));
        // host keeps its single auth, so none of the network reconnects went to it with
        // preferHost2 set.
        assertEquals(1, first.auths.size());

        // After stop, a network change no longer starts a reconnect.
        host.call("sdwan/vpn", "stop", null);
        host.line("network wifi");
        host.waitMs(500);
        assertEquals(n, networkReconnects());
    }

    @Test
    public void qosProbesEachHostUntilTheTunnelStops() throws Exception {
        GatewayStub first = gateway("127.0.0.1");
        GatewayStub second = gateway("127.0.0.2");
        start("enableQos", true);
        host.waitMs(2200);
        // The QoS probe's packets have the heartbeat form, so host2 counts them as heartbeats even
        // though the tunnel starts on host.
        assertTrue(second.heartbeats.get() >= 2);
        // Probe index 1 tags host and index 2 tags host2 in the SdwanQos rtt lines.
        for (String target : new String[]{"qos-1 127.0.0.1:40200 rtt=", "qos-2 127.0.0.2:40200 rtt="}) {
            assertTrue(target, ShadowLog.getLogsForTag("SdwanQos").stream().anyMatch(l -> l.msg.startsWith(target)));
        }
        host.call("sdwan/vpn", "stop", null);
        // 1.2 s covers a probe's 1 s receive timeout and its sleep, so the counts taken after it
        // must not grow over the next 1.5 s.
        host.waitMs(1200);
        int[] counts = {first.heartbeats.get(), second.heartbeats.get()};
        host.waitMs(1500);
        assertEquals(Arrays.toString(counts), Arrays.toString(new int[]{first.heartbeats.get(), second.heartbeats.get()}));
    }
}

/*
 * Drives the DNS proxy end to end in smart mode. connect starts a gateway and a local resolver
 * that know different addresses for overlapping names, starts the VPN with a policy-domain list,
 * and polls until the state is connected. ask writes a DNS query into the TUN and reads back the
 * first packet that comes out after it. Because the two sides answer with distinct addresses, the
 * A record in a reply shows which path served the query. The later tests cover non-DNS and
 * malformed traffic, and the matching of tunnel replies to pending queries.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import sdwan.host.GatewayStub;
import sdwan.host.Host;
import sdwan.host.Packets;
import sdwan.host.ShadowTunVpnService;

/** The DNS proxy in smart mode. The gateway and the local resolver answer with different addresses. */
@RunWith(RobolectricTestRunner.class)
public class DnsProxyTest {
    private final Host host = new Host(System.out);
    private GatewayStub gateway;
    /**
     * Each ask takes a fresh source port from this counter, so a reply can be tied to its own
     * query and its port replaced by APP in the description.
     */
    private int port = 6000;

    @After
    public void close() {
        host.close();
    }

    private void connect(String policyDomains) throws Exception {
        host.line("gateway start 127.0.0.1 40300 t1 www.blocked.example=203.0.113.1,blocked.example=203.0.113.2,"
                + "xblocked.example=203.0.113.3,cdn.vendor.example=203.0.113.4");
        host.line("resolver start 127.0.0.53 news.example=198.51.100.1,xblocked.example=198.51.100.3,cdn.vendor.example=198.51.100.4");
        gateway = host.gateways.get("127.0.0.1");
        Map<String, Object> args = new HashMap<>(Map.of("ticket", "t1", "host", "127.0.0.1", "port", 40300, "vpnIp", "10.7.0.2"));
        args.put("policyDomains", policyDomains);
        host.line("consent give");
        host.call("sdwan/vpn", "start", args);
        // Polls status up to 50 times at 100 ms, about 5 s, without asserting, so a tunnel that
        // never connects shows up later as a failed assertion.
        for (int i = 0; i < 50 && !"connected".equals(((Map<?, ?>) host.call("sdwan/vpn", "status", null).value).get("state")); i++) host.waitMs(100);
    }

    /** Sends a query from the app and returns what came back out of the TUN for it, or null. */
    private String ask(int id, String name) throws Exception {
        int from = port++;
        int before = host.tunOut.size();
        host.line("tun dns 10.7.0.2:" + from + " 198.18.0.53:53 " + id + " " + name);
        // Waits up to 20 × 50 ms = 1 s for the TUN output to grow, then takes the packet at index
        // before as the reply.
        for (int i = 0; i < 20 && host.tunOut.size() == before; i++) host.waitMs(50);
        return host.tunOut.size() == before ? null : Packets.describe(host.tunOut.get(before)).replace(":" + from, ":APP");
    }

    @Test
    public void policyNamesGoThroughTheTunnelAndOthersToTheLocalResolver() throws Exception {
        // Names under blocked.example go through the tunnel and get the gateway's address; the
        // last assertion shows that cdn.vendor.example is still answered by the local resolver
        // with this list.
        connect("blocked.example;video.example vendor.example");
        assertEquals("udp 198.18.0.53:53 -> 10.7.0.2:APP checksum ok dns reply id=4660 www.blocked.example rcode=0 A=203.0.113.1", ask(4660, "www.blocked.example"));
        int protectedSockets = ShadowTunVpnService.protectedSockets.size();
        assertEquals("udp 198.18.0.53:53 -> 10.7.0.2:APP checksum ok dns reply id=4661 news.example rcode=0 A=198.51.100.1", ask(4661, "news.example"));
        // The local lookup for news.example adds exactly one protected socket, so it leaves
        // outside the VPN.
        assertEquals(protectedSockets + 1, ShadowTunVpnService.protectedSockets.size());
        assertTrue(ask(4662, "cdn.vendor.example").endsWith("A=198.51.100.4"));
    }

    @Test
    public void queryRules() throws Exception {
        connect("blocked.example");
        assertTrue(ask(1, "blocked.example").endsWith("A=203.0.113.2"));
        assertTrue(ask(2, "xblocked.example").endsWith("A=198.51.100.3"));

        // A UDP packet to the resolver address on port 5353 instead of 53 is not taken by the
        // proxy and reaches the gateway as one more frame.
        int frames = gateway.frameSeqs.size();
        host.line("tun udp 10.7.0.2:7000 198.18.0.53:5353 not-dns");
        host.waitMs(300);
        assertEquals(frames + 1, gateway.frameSeqs.size());
        // Byte 12 is the first byte of the question name after the 12-byte DNS header; 0xC0 there
        // makes the name a compression pointer.
        byte[] compressed = Packets.dnsQuery(4, "x.example");
        compressed[12] = (byte) 0xC0;
        // Neither the 5-byte packet, which is shorter than a DNS header, nor the compressed query
        // may produce a frame or a TUN reply, so both counts stay where they were.
        for (byte[] query : new byte[][]{new byte[5], compressed}) {
            int out = host.tunOut.size();
            host.line("tun hex " + hex(Packets.udp("10.7.0.2:7001", "198.18.0.53:53", query)));
            host.waitMs(300);
            assertEquals(frames + 1, gateway.frameSeqs.size());
            assertEquals(out, host.tunOut.size());
        }
    }

    @Test
    public void aTunnelReplyIsMatchedToItsQueryOnce() throws Exception {
        connect("blocked.example");
        DnsProxy proxy = host.service.get().tunnel.resolver;
        // With the gateway paused the query stays pending, so its id can be read from
        // pendingQueries.
        gateway.paused = true;
        host.line("tun dns 10.7.0.2:5353 198.18.0.53:53 4660 www.blocked.example");
        for (int i = 0; i < 20 && proxy.pendingQueries.isEmpty(); i++) host.waitMs(50);
        // The pending key becomes the destination port of the tunnel reply built below, which is
        // how unwrapTunnelReply finds its query.
        int dnsId = (Integer) proxy.pendingQueries.keySet().iterator().next();
        byte[] answer = Packets.dnsQuery(4660, "www.blocked.example");
        // 0x81 in flags byte 2 sets the QR bit and keeps RD, turning the query bytes into a
        // response.
        answer[2] = (byte) 0x81;
        byte[] reply = Packets.udp("1.1.1.1:53", "10.7.0.2:" + dnsId, answer);

        // A reply to the next port matches no pending query and gives null.
        assertNull(proxy.unwrapTunnelReply(Packets.udp("1.1.1.1:53", "10.7.0.2:" + (dnsId + 1), answer)));
        byte[] back = proxy.unwrapTunnelReply(reply);
        assertEquals("udp 198.18.0.53:53 -> 10.7.0.2:5353 checksum ok dns reply id=4660 www.blocked.example rcode=0", Packets.describe(back));
        // Unwrapping the same reply again gives null, so the first match consumes the pending
        // entry.
        assertNull(proxy.unwrapTunnelReply(reply));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}

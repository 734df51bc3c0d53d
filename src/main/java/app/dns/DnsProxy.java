/*
 * Intercepts DNS queries carried in raw IPv4/UDP packets and answers them through either a local
 * resolver or the tunnel. handleDnsQuery claims packets for dnsServerAddress port 53, reads the
 * query name and checks it against the current DomainSet. Matches are rewritten for
 * tunnelDnsAddress and recorded in pendingQueries, and the rest go to LocalDnsTask on the
 * executor. unwrapTunnelReply later matches tunnel replies to pendingQueries by UDP port and
 * rebuilds them for the original client.
 */
package app.dns;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.util.Log;

import app.tunnel.DnsThreadFactory;
import app.tunnel.SocketProtector;
import app.tunnel.TunnelPacketSender;
import app.tunnel.TunnelProtocol;
import app.tunnel.UnderlyingNetworkTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class DnsProxy {
    /**
     * Clients send their queries to this address, and replies are stamped with it as source so
     * they appear to come from the same server.
     */
    public static final byte[] dnsServerAddress = {-58, 18, 0, 53};
    /**
     * Tunnelled queries are sent to these fixed bytes, and their replies are recognised by them as
     * source.
     */
    public final byte[] clientAddress;
    public final TunnelPacketSender clientSink;
    public final UnderlyingNetworkTask config;
    public final AtomicInteger idCounter;
    public final byte[] localDnsAddress;
    /**
     * Maps the proxy-chosen ID, carried as the UDP source port of a tunnelled query, to its
     * Pending client. Both the packet path and the reply path use it, so it must be a concurrent
     * map.
     */
    public final ConcurrentHashMap pendingQueries;
    public final SocketProtector socketProtector;
    public final TunnelPacketSender tunnelSink;
    public final byte[] tunnelDnsAddress;
    /**
     * With four worker threads, at most four local lookups block at once; further ones wait in the
     * queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4, new DnsThreadFactory(1));

    public DnsProxy(byte[] unusedAddress, byte[] tunnelDnsAddress, UnderlyingNetworkTask config, SocketProtector socketProtector, TunnelPacketSender tunnelSink, TunnelPacketSender clientSink) {
        this.tunnelDnsAddress = tunnelDnsAddress;
        this.config = config;
        this.clientAddress = new byte[]{1, 1, 1, 1};
        // The local resolver is a setting, the JVM property sdwan.localDns (223.5.5.5 by default).
        this.localDnsAddress = TunnelProtocol.parseIpv4(System.getProperty("sdwan.localDns", "223.5.5.5"));
        this.socketProtector = socketProtector;
        this.tunnelSink = tunnelSink;
        this.clientSink = clientSink;
        this.pendingQueries = new ConcurrentHashMap();
        this.idCounter = new AtomicInteger(40000);
    }

    /**
     * Builds a 20-byte IPv4 header with no options and an 8-byte UDP header in front of the
     * payload. Returns null when the result would exceed 1500 bytes; for example, a 1473-byte
     * payload gives 1501.
     */
    public static byte[] buildUdpPacket(byte[] srcIp, byte[] dstIp, int srcPort, int dstPort, byte[] payload) {
        int udpLen = payload.length + 8;
        int totalLen = udpLen + 20;
        if (totalLen > 1500) {
            return null;
        }
        byte[] p = new byte[totalLen];
        // 69 is version 4 with a five-word header. Byte 6 value 64 sets don't-fragment, byte 8 is
        // TTL 64 and byte 9 is protocol 17 (UDP).
        p[0] = 69;
        p[1] = 0;
        p[2] = (byte) ((totalLen >>> 8) & 255);
        p[3] = (byte) (totalLen & 255);
        p[4] = 0;
        p[5] = 0;
        p[6] = 64;
        p[7] = 0;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(srcIp, 0, p, 12, 4);
        System.arraycopy(dstIp, 0, p, 16, 4);
        int i = 0;
        int checksum = 0;
        // Ones'-complement sum over the header's 16-bit words while the checksum field is still
        // zero; carries are folded back in and the result is inverted.
        while (i + 1 < 20) {
            checksum += (p[i + 1] & 255) | ((p[i] & 255) << 8);
            i += 2;
        }
        if (i < 20) {
            checksum += (p[i] & 255) << 8;
        }
        while ((checksum >>> 16) != 0) {
            checksum = (checksum & 65535) + (checksum >>> 16);
        }
        int sum = (~checksum) & 65535;
        p[10] = (byte) ((sum >>> 8) & 255);
        p[11] = (byte) (sum & 255);
        p[20] = (byte) ((srcPort >>> 8) & 255);
        p[21] = (byte) (srcPort & 255);
        p[22] = (byte) ((dstPort >>> 8) & 255);
        p[23] = (byte) (dstPort & 255);
        p[24] = (byte) ((udpLen >>> 8) & 255);
        p[25] = (byte) (udpLen & 255);
        p[26] = 0;
        p[27] = 0;
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    /**
     * Returns the client-facing packet for a tunnel DNS reply, or null when the packet is not such
     * a reply or matches no pending query.
     */
    public final byte[] unwrapTunnelReply(byte[] packet) {
        if (packet.length < 28 || (packet[0] >>> 4) != 4 || (packet[9] & 255) != 17) {
            return null;
        }
        int ipLen = (packet[0] & 15) * 4;
        if (packet.length < ipLen + 8) {
            return null;
        }
        // Replies must come from clientAddress port 53, which is where the tunnelled query was
        // sent.
        if (!Arrays.equals(ArraysKt.copyOfRange(packet, 12, 16), this.clientAddress)) {
            return null;
        }
        if (((packet[ipLen + 1] & 255) | ((packet[ipLen] & 255) << 8)) != 53) {
            return null;
        }
        // The reply's destination port is the proxy-chosen ID that the query used as its source
        // port.
        int dnsId = (packet[ipLen + 3] & 255) | ((packet[ipLen + 2] & 255) << 8);
        // Uses remove rather than get, so a second copy of the same reply finds nothing and yields
        // null.
        Pending pending = (Pending) this.pendingQueries.remove(Integer.valueOf(dnsId));
        if (pending == null) {
            return null;
        }
        int udpLen = (packet[ipLen + 5] & 255) | ((packet[ipLen + 4] & 255) << 8);
        int dnsOff = ipLen + 8;
        // Takes the DNS length from the UDP header but never beyond the bytes present; below 12
        // there is no full DNS header.
        int dnsLen = udpLen - 8;
        if (dnsLen > packet.length - dnsOff) {
            dnsLen = packet.length - dnsOff;
        }
        if (dnsLen < 12) {
            return null;
        }
        return buildUdpPacket(dnsServerAddress, pending.clientIp, 53, pending.clientPort, ArraysKt.copyOfRange(packet, dnsOff, dnsOff + dnsLen));
    }

    /**
     * Returns false only when the packet is not IPv4 UDP to dnsServerAddress port 53, so the
     * caller can handle it another way. Once the packet is claimed it returns true, even when the
     * query is dropped as malformed.
     */
    public final boolean handleDnsQuery(byte[] pkt) {
        String qname;
        if (pkt.length < 28 || (pkt[0] >>> 4) != 4 || (pkt[9] & 255) != 17) {
            return false;
        }
        // Header length comes from the IHL nibble; for example, 0x45 gives 5 × 4 = 20.
        int ipLen = (pkt[0] & 15) * 4;
        if (pkt.length < ipLen + 8) {
            return false;
        }
        if (!Arrays.equals(ArraysKt.copyOfRange(pkt, 16, 20), dnsServerAddress)) {
            return false;
        }
        if (((pkt[ipLen + 3] & 255) | ((pkt[ipLen + 2] & 255) << 8)) != 53) {
            return false;
        }
        byte[] clientIp = ArraysKt.copyOfRange(pkt, 12, 16);
        int clientPort = (pkt[ipLen + 1] & 255) | ((pkt[ipLen] & 255) << 8);
        int udpLen = (pkt[ipLen + 5] & 255) | ((pkt[ipLen + 4] & 255) << 8);
        int dnsOff = ipLen + 8;
        int dnsLen = udpLen - 8;
        if (dnsLen > pkt.length - dnsOff) {
            dnsLen = pkt.length - dnsOff;
        }
        if (dnsLen < 12) {
            return true;
        }
        byte[] query = ArraysKt.copyOfRange(pkt, dnsOff, dnsOff + dnsLen);
        if (query.length >= 13) {
            StringBuilder b = new StringBuilder();
            int pos = 12;
            while (true) {
                // running out of data ends the name like a zero-length label
                int labelLen = pos < query.length ? query[pos] & 255 : 0;
                if (labelLen == 0) {
                    qname = b.toString().toLowerCase(Locale.ROOT);
                    break;
                }
                // compression pointers are not followed
                if ((query[pos] & 192) != 0) {
                    qname = null;
                    break;
                }
                pos++;
                if (pos + labelLen > query.length) {
                    qname = null;
                    break;
                }
                if (b.length() > 0) {
                    b.append('.');
                }
                b.append(new String(query, pos, labelLen, Charsets.UTF_8));
                pos += labelLen;
            }
        } else {
            qname = null;
        }
        if (qname == null) {
            return true;
        }
        String name = StringsKt.trimEnd(StringsKt.trim(qname).toString().toLowerCase(Locale.ROOT), '.');
        // Names at or under vendor.example always resolve locally, whatever the domain set holds.
        boolean isInternal = Intrinsics.areEqual(name, "vendor.example") || name.endsWith(".vendor.example");
        boolean useTunnel = false;
        if (!isInternal) {
            // The set is fetched from config on every query rather than kept here.
            Set<String> domains = ((DomainSet) this.config.invoke()).domains;
            if (name.length() != 0) {
                if (domains.contains(name)) {
                    useTunnel = true;
                } else {
                    // try each parent domain suffix
                    int dot = StringsKt.indexOf(name, '.', 0, false);
                    // For a.b.c this tests b.c and then c; a leading dot makes dot zero and skips
                    // the loop.
                    while (dot > 0 && dot < name.length() - 1) {
                        dot++;
                        String tail = name.substring(dot);
                        if (domains.contains(tail)) {
                            useTunnel = true;
                            break;
                        }
                        dot = StringsKt.indexOf(name, '.', dot, false);
                    }
                }
            }
        }
        Log.d("DnsProxy", "dns q=" + qname + " gfw=" + useTunnel + " forceLocal=" + isInternal);
        if (!useTunnel) {
            Runnable task = new LocalDnsTask(this, Arrays.copyOf(query, query.length), Arrays.copyOf(clientIp, clientIp.length), clientPort);
            this.executor.execute(task);
            return true;
        }
        // Masks the counter to 0..32767 and takes it modulo 20000, so IDs stay within
        // 40000..59999. The first counter value, 40000, masks to 7232 and gives ID 47232.
        int dnsId = 40000 + ((this.idCounter.getAndIncrement() & 32767) % 20000);
        this.pendingQueries.put(Integer.valueOf(dnsId), new Pending(clientIp, clientPort, ((query[0] & 255) << 8) | (query[1] & 255)));
        // The ID travels as the UDP source port, from tunnelDnsAddress to clientAddress port 53;
        // the DNS payload is passed on unchanged.
        byte[] udp = buildUdpPacket(this.tunnelDnsAddress, this.clientAddress, dnsId, 53, query);
        // When the injection is rejected, the pending entry is dropped so no reply will be matched
        // to it.
        if (udp != null && !((Boolean) this.tunnelSink.invoke(udp)).booleanValue()) {
            this.pendingQueries.remove(Integer.valueOf(dnsId));
            Log.w("DnsProxy", "inject tunnel dns failed for " + qname);
        }
        return true;
    }

    /**
     * Sends the query to localDnsAddress port 53 and returns the first datagram received; receive
     * throws if nothing arrives within 3000 ms.
     */
    public final byte[] queryLocalDns(byte[] query) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // The socket goes to socketProtector before any packet is sent.
            this.socketProtector.invoke(socket);
            socket.setSoTimeout(3000);
            InetAddress server = InetAddress.getByAddress(this.localDnsAddress);
            socket.send(new DatagramPacket(query, query.length, server, 53));
            // Replies longer than 2048 bytes are cut to the buffer size.
            byte[] buf = new byte[2048];
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            socket.receive(pkt);
            return Arrays.copyOf(buf, pkt.getLength());
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Stand-in for the SD-WAN gateway (a UDP server), speaking the tunnel protocol: an auth frame
 * (4-byte length + ticket) gets 4, 0 for an accepted ticket and no answer otherwise; heartbeats
 * (8 bytes, first 4 zero) are echoed; the IPv4 packet of each data frame comes back in a data frame
 * with addresses and ports swapped and the header checksum left 0 for the client to fill in; a DNS
 * query to 1.1.1.1:53 is answered from the gateway's own name table. It prints what it receives,
 * and while paused it drops everything.
 */
package sdwan.host;

import java.io.Closeable;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GatewayStub implements Closeable {
    public final List<String> auths = new CopyOnWriteArrayList<>();
    public final List<Integer> frameSeqs = new CopyOnWriteArrayList<>();
    public final AtomicInteger heartbeats = new AtomicInteger();
    /** While paused the gateway drops everything it receives, as a gateway that went silent. */
    public volatile boolean paused;
    private final DatagramSocket socket;
    private final String name;
    private final Thread thread;

    public GatewayStub(String ip, int port, Collection<String> tickets, Map<String, String> dns, PrintStream out) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), port));
        name = "gateway " + ip + ":" + port;
        thread = new Thread(() -> {
            byte[] buf = new byte[65543];
            AtomicInteger seq = new AtomicInteger();
            while (!socket.isClosed()) {
                try {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    socket.receive(pkt);
                    int len = pkt.getLength();
                    if (len < 4 || paused) continue;
                    ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
                    int first = bb.getInt(0);
                    byte[] reply = null;
                    if (len == 8 && first == 0) {
                        heartbeats.incrementAndGet();
                        out.println(name + " <- heartbeat from :" + pkt.getPort());
                        reply = Arrays.copyOf(buf, 8);
                    } else if (first == len - 4) {
                        String ticket = new String(buf, 4, first, StandardCharsets.UTF_8);
                        auths.add(ticket);
                        boolean ok = tickets.contains(ticket);
                        out.println(name + " <- auth ticket=" + ticket + (ok ? " accepted" : " refused"));
                        if (ok) reply = ByteBuffer.allocate(8).putInt(4).putInt(0).array();
                    } else if (first == len - 8) {
                        frameSeqs.add(bb.getInt(4));
                        out.println(name + " <- frame seq=" + bb.getInt(4) + " len=" + first);
                        byte[] packet = reflect(Arrays.copyOfRange(buf, 8, len), dns, out);
                        if (packet != null) {
                            reply = ByteBuffer.allocate(8 + packet.length).putInt(packet.length).putInt(seq.incrementAndGet()).put(packet).array();
                        }
                    }
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, pkt.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed()) out.println(name + ": " + e);
                }
            }
        }, "gateway-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** The packet sent back: a DNS answer for 1.1.1.1:53, else the packet with ends swapped. */
    private byte[] reflect(byte[] p, Map<String, String> dns, PrintStream out) throws Exception {
        if (p.length < 20 || (p[0] & 0xF0) != 0x40) return null;
        int ihl = (p[0] & 15) * 4;
        boolean ports = (p[9] == 17 || p[9] == 6) && p.length >= ihl + 4;
        boolean udp = p[9] == 17 && p.length >= ihl + 8;
        if (udp && p[16] == 1 && p[17] == 1 && p[18] == 1 && p[19] == 1 && ByteBuffer.wrap(p).getShort(ihl + 2) == 53) {
            byte[] answer = ResolverStub.answer(Arrays.copyOfRange(p, ihl + 8, p.length), dns, out, name + " dns");
            if (answer == null) return null;
            byte[] r = new byte[28 + answer.length];
            System.arraycopy(p, 0, r, 0, 20);
            System.arraycopy(p, ihl, r, 20, 4);
            r[0] = 0x45;
            ByteBuffer.wrap(r).putShort(2, (short) r.length).putShort(24, (short) (8 + answer.length)).putShort(26, (short) 0);
            System.arraycopy(answer, 0, r, 28, answer.length);
            p = r;
            ihl = 20;
        }
        byte[] r = p.clone();
        System.arraycopy(p, 12, r, 16, 4);
        System.arraycopy(p, 16, r, 12, 4);
        if (ports) {
            System.arraycopy(p, ihl, r, ihl + 2, 2);
            System.arraycopy(p, ihl + 2, r, ihl, 2);
        }
        r[10] = 0;
        r[11] = 0;
        return r;
    }

    @Override
    public void close() {
        socket.close();
        // The socket lets go of its port once the thread blocked in receive() has left it.
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Stand-in for the local DNS resolver the DNS proxy asks (a setting, -Dsdwan.localDns, points the
 * proxy here): answers A queries on a loopback address, port 53, from a name table given at its
 * start. The gateway stand-in answers tunnelled DNS with answer() too.
 */
package sdwan.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ResolverStub implements Closeable {
    private final DatagramSocket socket;

    public ResolverStub(String ip, Map<String, String> table, PrintStream out) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), 53));
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    socket.receive(pkt);
                    byte[] reply = answer(Arrays.copyOf(buf, pkt.getLength()), table, out, "resolver " + ip);
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, pkt.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed()) out.println("resolver " + ip + ": " + e);
                }
            }
        }, "resolver-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** "name=ip,name=ip" to a table. */
    public static Map<String, String> table(String text) {
        Map<String, String> table = new HashMap<>();
        for (String entry : text.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) table.put(entry.substring(0, eq).trim().toLowerCase(Locale.ROOT), entry.substring(eq + 1).trim());
        }
        return table;
    }

    /**
     * The reply to a DNS query, built from it: same id and question, an A record for a name in the
     * table, NXDOMAIN for another name. Null for a query it can't read.
     */
    public static byte[] answer(byte[] query, Map<String, String> table, PrintStream out, String who) throws Exception {
        if (query.length < 17) return null;
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (pos < query.length && query[pos] != 0) {
            int len = query[pos] & 255;
            if (pos + 1 + len > query.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos + 1, len, "US-ASCII"));
            pos += 1 + len;
        }
        int questionEnd = pos + 5;
        if (questionEnd > query.length) return null;
        int qtype = ((query[pos + 1] & 255) << 8) | (query[pos + 2] & 255);
        String qname = name.toString().toLowerCase(Locale.ROOT);
        String ip = table.get(qname);
        out.println(who + " <- query id=" + (((query[0] & 255) << 8) | (query[1] & 255)) + " " + qname + " -> " + (ip != null ? ip : "NXDOMAIN"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(query, 0, 2);
        boolean answered = ip != null && qtype == 1;
        reply.write(new byte[]{(byte) 0x81, (byte) (ip != null ? 0x80 : 0x83), 0, 1, 0, (byte) (answered ? 1 : 0), 0, 0, 0, 0});
        reply.write(query, 12, questionEnd - 12);
        if (answered) {
            reply.write(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            reply.write(ShadowTunBuilder.numeric(ip).getAddress());
        }
        return reply.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}

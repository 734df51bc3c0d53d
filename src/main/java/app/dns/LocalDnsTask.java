/*
 * Runnable that resolves one query through the local resolver on an executor thread and writes the
 * answer back to the client as a UDP/IP packet.
 */
package app.dns;

import android.util.Log;

public final class LocalDnsTask implements Runnable {
    public final byte[] clientIp;
    public final int clientPort;
    public final byte[] query;
    public final DnsProxy proxy;

    public LocalDnsTask(DnsProxy dnsProxy, byte[] query, byte[] clientIp, int clientPort) {
        this.proxy = dnsProxy;
        this.query = query;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any failure, including the 3-second receive timeout, is only logged, and the client then
        // gets no reply.
        try {
            byte[] response = proxy.queryLocalDns(query);
            byte[] packet = DnsProxy.buildUdpPacket(DnsProxy.dnsServerAddress, clientIp, 53, clientPort, response);
            if (packet != null) {
                proxy.clientSink.invoke(packet);
            }
        } catch (Exception e) {
            Log.w("DnsProxy", "local dns: " + e.getMessage());
        }
    }
}

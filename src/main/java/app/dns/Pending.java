/*
 * Records where a tunnelled query came from, so DnsProxy can address the tunnel's reply back to
 * that client IP and port.
 */
package app.dns;

import java.util.Arrays;

public final class Pending {
    public final byte[] clientIp;
    public final int clientPort;
    /**
     * Holds the ID from the client's own DNS header, not the proxy-chosen ID used as the map key.
     */
    public final int dnsId;

    public Pending(byte[] clientIp, int clientPort, int dnsId) {
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.dnsId = dnsId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pending)) {
            return false;
        }
        Pending pending = (Pending) obj;
        return this.clientIp.equals(pending.clientIp) && this.clientPort == pending.clientPort && this.dnsId == pending.dnsId;
    }

    @Override
    public final int hashCode() {
        // Includes a constant true term, matching the fixed viaTunnel=true that toString prints.
        return Boolean.hashCode(true) + (Integer.hashCode(this.dnsId) + (Integer.hashCode(this.clientPort) + Arrays.hashCode(this.clientIp) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Pending(clientIp=" + Arrays.toString(this.clientIp) + ", clientPort=" + this.clientPort + ", dnsId=" + this.dnsId + ", viaTunnel=true)";
    }
}

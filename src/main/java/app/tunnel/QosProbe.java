package app.tunnel;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measures each gateway host: while started, one heartbeat-form probe a second from its own
 * protected socket, logging the round-trip time of the echo, or a loss, under SdwanQos.
 */
public final class QosProbe {
    public final SocketProtector protector;
    public final String host1;
    public final String host2;
    public final int port;
    public final boolean enabled;
    public final List<Thread> threads = new ArrayList<>();
    public final AtomicBoolean started = new AtomicBoolean(false);

    public QosProbe(SocketProtector protector, String host1, String host2, int port, boolean enabled) {
        this.protector = protector;
        this.host1 = host1;
        this.host2 = host2;
        this.port = port;
        this.enabled = enabled;
    }

    /** The probe loop of one host; index names the probe in the log. */
    public final void dispatch(String host, int index) {
        String tag = "qos-" + index + " " + host + ":" + port;
        try (DatagramSocket sock = new DatagramSocket()) {
            // An echo that takes more than 1 s counts as a loss.
            sock.setSoTimeout(1000);
            // If protection fails, this host is never probed.
            if (!(Boolean) protector.invoke(sock)) {
                Log.w("SdwanQos", tag + " protect failed");
                return;
            }
            sock.connect(InetAddress.getByName(host), port);
            byte[] buf = new byte[64];
            // With enabled false the loop never runs; stop, or an interrupt, ends it after the
            // current probe.
            while (enabled && started.get() && !Thread.currentThread().isInterrupted()) {
                long sentAt = System.currentTimeMillis();
                // The echo is matched on the low 32 bits of the send time.
                int stamp = (int) (sentAt & 4294967295L);
                // Bytes 0-3 stay zero, so the probe is an empty frame, the heartbeat form, with
                // the stamp as its seq.
                byte[] probe = new byte[8];
                ByteBuffer.wrap(probe).putInt(4, stamp);
                sock.send(new DatagramPacket(probe, 8));
                try {
                    // The timeout restarts on each receive, so stray packets can stretch the wait
                    // past 1 s.
                    while (true) {
                        DatagramPacket echo = new DatagramPacket(buf, buf.length);
                        sock.receive(echo);
                        // Only the echo of this probe counts; a late one of an earlier probe is skipped.
                        if (echo.getLength() == 8 && ByteBuffer.wrap(buf).getInt(4) == stamp) break;
                    }
                    Log.i("SdwanQos", tag + " rtt=" + (System.currentTimeMillis() - sentAt) + "ms");
                } catch (SocketTimeoutException e) {
                    Log.i("SdwanQos", tag + " loss");
                }
                // This paces one probe a second: a 300 ms echo sleeps 700 ms, and a loss has
                // already waited 1 s, so it doesn't sleep.
                long rest = 1000L - (System.currentTimeMillis() - sentAt);
                if (rest > 0) Thread.sleep(rest);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Errors that follow a stop, such as those from the closed socket, are not logged.
            if (started.get()) Log.w("SdwanQos", tag + ": " + e.getMessage());
        }
    }
}

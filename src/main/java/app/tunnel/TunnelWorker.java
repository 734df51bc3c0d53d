/*
 * Runs one of the tunnel's long-lived loops, chosen by mode, and shares the SdwanTunnel's running,
 * authenticated and networkChanged flags, its UDP socket and its TUN streams. Modes 0 and 1 call
 * runTunnel with true or false. Mode 2 pumps TUN packets into the UDP tunnel, mode 3 writes
 * received frames back to TUN, and any other mode sends heartbeats. The receiver and heartbeat
 * loops stop once authentication is lost, and on exit they clear authenticated and call
 * notifyWaiters; the TUN reader keeps going for as long as running is set.
 */
package app.tunnel;

import android.util.Log;

import app.dns.DnsProxy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TunnelWorker implements Runnable {
    public final int mode;
    public final SdwanTunnel tunnel;

    public TunnelWorker(SdwanTunnel tunnel, int mode) {
        this.mode = mode;
        this.tunnel = tunnel;
    }

    @Override
    public final void run() {
        SdwanTunnel sdwanTunnel;
        switch (this.mode) {
            case 0:
                this.tunnel.runTunnel(true);
                return;
            case 1:
                this.tunnel.runTunnel(false);
                return;
            case 2: {
                // Reads packets from the TUN device and sends them through the UDP tunnel.
                sdwanTunnel = this.tunnel;
                AtomicBoolean running = sdwanTunnel.running;
                AtomicBoolean authenticated = sdwanTunnel.authenticated;
                byte[] buffer = new byte[1464];
                FileInputStream tunInput = sdwanTunnel.tunInput;
                // With no TUN input stream, the worker returns at once.
                if (tunInput != null) {
                    // This loop does not stop when authentication is lost, so packets read while
                    // unauthenticated or after a network change are discarded, not queued.
                    while (running.get() && !Thread.currentThread().isInterrupted()) {
                        try {
                            int read = tunInput.read(buffer);
                            if (read > 0) {
                                // Copying to the read length keeps only this packet's bytes,
                                // because the buffer is reused on every read.
                                byte[] packet = Arrays.copyOf(buffer, read);
                                DnsProxy dnsProxy = sdwanTunnel.resolver;
                                // A DNS query that the proxy handles is not forwarded; any other
                                // packet is sent only while authenticated with no network change
                                // pending, and is otherwise dropped.
                                if (!(dnsProxy != null ? dnsProxy.handleDnsQuery(packet) : false) && authenticated.get() && !sdwanTunnel.networkChanged.get()) {
                                    DatagramSocket socket = sdwanTunnel.tunnelSocket;
                                    if (socket != null) {
                                        byte[] frame = TunnelProtocol.encodeFrame(sdwanTunnel.counter.incrementAndGet(), packet);
                                        socket.send(new DatagramPacket(frame, frame.length));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An error after running has been cleared ends the worker quietly.
                            if (!running.get()) {
                                return;
                            }
                            // The first failure while authenticated reports the error and clears
                            // authentication so that waiters and the other loops react. Later
                            // failures just sleep 50 ms so the loop does not spin, and an
                            // interrupt during that sleep ends the worker.
                            if (authenticated.get()) {
                                Log.w("SdwanTunnel", "tun→udp: " + e.getMessage());
                                sdwanTunnel.handleNetworkError(e.getMessage());
                                authenticated.set(false);
                                sdwanTunnel.notifyWaiters();
                            } else {
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException ignored) {
                                    return;
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            }
            case 3: {
                // Receives frames from the UDP tunnel and writes their payload to the TUN device.
                sdwanTunnel = this.tunnel;
                AtomicBoolean running = sdwanTunnel.running;
                AtomicBoolean authenticated = sdwanTunnel.authenticated;
                byte[] buffer = new byte[65543];
                DatagramSocket socket = sdwanTunnel.tunnelSocket;
                // With no socket, the worker returns without touching the authenticated flag.
                if (socket != null) {
                    while (running.get() && authenticated.get() && !sdwanTunnel.networkChanged.get() && !Thread.currentThread().isInterrupted()) {
                        try {
                            DatagramPacket datagramPacket = new DatagramPacket(buffer, 65543);
                            socket.receive(datagramPacket);
                            // Any datagram received counts as liveness, even one that decodes to
                            // nothing.
                            sdwanTunnel.lastHeartbeat.set(System.currentTimeMillis());
                            Frame frame = TunnelProtocol.decodeFrame(datagramPacket.getLength(), buffer);
                            // Frames that fail to decode or carry an empty payload are skipped.
                            if (frame != null && frame.payload.length != 0) {
                                byte[] payload = frame.payload;
                                byte[] packet = Arrays.copyOf(payload, payload.length);
                                // The IPv4 checksum is recomputed on the copy before the DNS proxy
                                // sees it; if the proxy returns a rewritten reply, that reply is
                                // written instead.
                                TunnelProtocol.recomputeIpv4Checksum(packet);
                                DnsProxy dnsProxy = sdwanTunnel.resolver;
                                byte[] reply = dnsProxy != null ? dnsProxy.unwrapTunnelReply(packet) : null;
                                if (reply != null) {
                                    packet = reply;
                                }
                                FileOutputStream tunOutput = sdwanTunnel.tunOutput;
                                if (tunOutput != null) {
                                    // sendLock is shared with TunnelPacketSender's TUN writes, so
                                    // each packet is written whole.
                                    synchronized (sdwanTunnel.sendLock) {
                                        tunOutput.write(packet);
                                    }
                                }
                            }
                        } catch (SocketTimeoutException ignored) {
                        } catch (Exception e) {
                            // A receive timeout only re-checks the loop conditions. Other errors
                            // break the loop only while running and authenticated; otherwise the
                            // loop condition ends it on the next check.
                            if (running.get() && authenticated.get()) {
                                Log.w("SdwanTunnel", "udp→tun: " + e.getMessage());
                                break;
                            }
                        }
                    }
                    // Clearing authentication and notifying waiters on every exit lets code
                    // waiting on the tunnel see that the receiver has stopped.
                    authenticated.set(false);
                    sdwanTunnel.notifyWaiters();
                    return;
                }
                return;
            }
            default: {
                // Sends an 8-byte heartbeat carrying the low 32 bits of the current time every second.
                sdwanTunnel = this.tunnel;
                AtomicBoolean running = sdwanTunnel.running;
                AtomicBoolean authenticated = sdwanTunnel.authenticated;
                while (running.get() && authenticated.get() && !sdwanTunnel.networkChanged.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        DatagramSocket socket = sdwanTunnel.tunnelSocket;
                        if (socket != null) {
                            // Masking keeps the low 32 bits, so a clock of 4294967301 ms (2^32 +
                            // 5) is sent as 5.
                            int timestamp = (int) (System.currentTimeMillis() & 4294967295L);
                            byte[] heartbeat = new byte[8];
                            // Bytes 0 to 3 stay zero, and bytes 4 to 7 carry the timestamp with
                            // the most significant byte first.
                            ByteBuffer.wrap(heartbeat).order(ByteOrder.BIG_ENDIAN).putInt(4, timestamp);
                            socket.send(new DatagramPacket(heartbeat, 8));
                        }
                        // Each send is followed by waitWhileRunning(1000L), after which the loop
                        // re-checks its flags.
                        sdwanTunnel.waitWhileRunning(1000L);
                    } catch (Exception e) {
                        // A send error while still active is passed to handleNetworkError and
                        // stops the heartbeat; errors after shutdown or after authentication is
                        // lost are ignored, and the loop condition ends the loop.
                        if (running.get() && authenticated.get()) {
                            Log.w("SdwanTunnel", "heartbeat: " + e.getMessage());
                            sdwanTunnel.handleNetworkError(e.getMessage());
                            break;
                        }
                    }
                }
                authenticated.set(false);
                sdwanTunnel.notifyWaiters();
                return;
            }
        }
    }
}

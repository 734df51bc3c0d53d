/*
 * Keeps a UDP tunnel running for a tun descriptor, with authentication, heartbeat-timeout checks
 * and reconnects. start opens the tun streams, may launch QoS probe threads, starts a tun-to-UDP
 * thread and a main worker thread. If the preset socket is still open it is adopted as already
 * authenticated; otherwise the connection is left to be made. runTunnel loops while running:
 * connectAndAuth picks host or host2, resolves it, sends a length-prefixed ticket and waits for an
 * 8-byte accept reply, then the loop watches lastHeartbeat until a timeout, network change or
 * stop, and tears down before retrying. Threads share the atomics and the lock monitor; stop
 * clears running, sets networkChanged, closes everything and wakes waiters.
 */
package app.tunnel;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dns.DnsProxy;
import app.evsario.ByteHexFormatter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * UDP 隧道：在 tun 口和 UDP socket 之间转发，负责认证、心跳超时检测和断线重连。
 */
public final class SdwanTunnel {

    /**
     * Shared pool for blocking hostname lookups in resolveHost; a lookup that outlives
     * DNS_TIMEOUT_MS is cancelled with interrupt.
     */
    public static final ExecutorService DNS_EXECUTOR = Executors.newCachedThreadPool(new DnsThreadFactory(0));

    private static final long DNS_TIMEOUT_MS = 3000L;
    /**
     * If lastHeartbeat is older than this, runTunnel's connected loop exits and the tunnel
     * reconnects.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 5000L;
    private static final long RECONNECT_DELAY_MS = 1500L;
    /**
     * Used instead of RECONNECT_DELAY_MS or the backoff when networkChanged was set this round or
     * is set now.
     */
    private static final long RECONNECT_FAST_MS = 400L;

    @NonNull public final ParcelFileDescriptor tunDescriptor;
    @NonNull public final SocketProtector protector;
    @NonNull public final String host;
    @NonNull public final String host2;
    public final int port;
    public final boolean qosEnabled;
    public final boolean preferHost2;
    @Nullable public final DnsProxy resolver;
    /**
     * If still open when start runs, it becomes the tunnel socket and the first auth is skipped.
     */
    @NonNull public final DatagramSocket presetSocket;
    @NonNull public final VpnStateNotifier listener;
    @NonNull public final ByteHexFormatter errorReporter;
    @NonNull public final UnderlyingNetworkTask networkResetter;

    // updateTicket 可能从别的线程调用，所以用 volatile
    public volatile String ticket;

    /**
     * Set only by start's compareAndSet, so a second start is ignored; cleared by stop.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True after an accepted reply or preset adoption; runTunnel's finally clears it each round.
     */
    public final AtomicBoolean authenticated = new AtomicBoolean(false);
    /**
     * Set by handleNetworkError and stop; it cuts the auth wait and waitWhileRunning short, and
     * runTunnel reads and clears it at the top of each round.
     */
    public final AtomicBoolean networkChanged = new AtomicBoolean(false);
    public final AtomicInteger counter = new AtomicInteger(0);
    public final AtomicLong lastHeartbeat = new AtomicLong(0L);
    /**
     * Monitor that waitWhileRunning waits on and notifyWaiters wakes.
     */
    public final Object lock = new Object();

    public final Object sendLock = new Object();
    /**
     * Count of consecutive failed connectAndAuth rounds, reset on success; it drives the backoff.
     */
    public final AtomicInteger authFailures = new AtomicInteger(0);
    /**
     * Last address resolved for currentHost, used as the fallback when a lookup fails or times
     * out.
     */
    public final AtomicReference<InetAddress> resolvedAddress = new AtomicReference<>(null);

    @Nullable public DatagramSocket tunnelSocket;
    @Nullable public Thread tunToUdpThread;
    @Nullable public Thread udpToTunThread;
    @Nullable public Thread mainThread;
    @Nullable public Thread heartbeatThread;
    @Nullable public QosProbe qosProbe;

    /**
     * lastError and lastErrorTime hold reportError's dedupe state; lastError is nulled on auth
     * success so a repeated error is reported again.
     */
    public String lastError;
    public long lastErrorTime = 0L;
    /**
     * Flips the host choice in connectAndAuth; set after a failure on the first choice, reset to
     * false by runTunnel on success.
     */
    public boolean tryHost2 = false;
    // The host the last connectAndAuth used.
    public volatile String currentHost;
    /**
     * Chooses between the "reconnecting" and "connecting" states reported to the listener.
     */
    public boolean wasConnected = false;

    @Nullable public FileInputStream tunInput;
    @Nullable public FileOutputStream tunOutput;

    /**
     * Only stores its arguments; nothing opens or starts until start().
     */
    public SdwanTunnel(@NonNull ParcelFileDescriptor tunDescriptor,
                       @NonNull SocketProtector protector,
                       @NonNull String host,
                       @NonNull String host2,
                       int port,
                       @NonNull String initialTicket,
                       boolean qosEnabled,
                       boolean preferHost2,
                       @Nullable DnsProxy resolver,
                       @NonNull DatagramSocket presetSocket,
                       @NonNull VpnStateNotifier listener,
                       @NonNull ByteHexFormatter errorReporter,
                       @NonNull UnderlyingNetworkTask networkResetter) {
        this.tunDescriptor = tunDescriptor;
        this.protector = protector;
        this.host = host;
        this.host2 = host2;
        this.port = port;
        this.qosEnabled = qosEnabled;
        this.preferHost2 = preferHost2;
        this.resolver = resolver;
        this.presetSocket = presetSocket;
        this.listener = listener;
        this.errorReporter = errorReporter;
        this.networkResetter = networkResetter;
        this.ticket = initialTicket;
    }

    /**
     * Close errors are ignored and the field is always cleared, so calling it with no socket does
     * nothing harmful.
     */
    public final void closeSocket() {
        try {
            DatagramSocket s = tunnelSocket;
            if (s != null) s.close();
        } catch (Exception ignored) { }
        tunnelSocket = null;
    }

    // 新建 socket 并 protect，连上目标地址后发送 ticket，最多等 10 秒认证回应
    public final boolean connectAndAuth() throws java.net.SocketException {
        // Dropping the previous socket first means a retry never leaves an old one open.
        closeSocket();
        DatagramSocket sock = new DatagramSocket();
        // The 1-second receive timeout lets the reply loop recheck running, networkChanged and the
        // deadline about once a second.
        sock.setSoTimeout(1_000);

        // If the protector reports false, the attempt fails at once and the host choice is left
        // unchanged.
        if (!(Boolean) protector.invoke(sock)) {
            sock.close();
            reportError("protect(socket) failed");
            return false;
        }

        // Example: preferHost2=false with tryHost2=false uses host, with tryHost2=true uses host2;
        // preferHost2=true inverts both cases.
        String testHost = host;
        String h2 = host2.trim();
        // host2 is used only when it is non-blank and differs from host. It is the first choice when
        // preferred; tryHost2 turns the attempt to the other host after the first choice failed.
        if ((preferHost2 != tryHost2) && h2.length() > 0 && !h2.equals(testHost)) {
            testHost = h2;
        }
        // The cached address is the last host's: a switch to the other host drops it.
        if (!testHost.equals(currentHost)) resolvedAddress.set(null);
        currentHost = testHost;

        try {
            // On lookup failure this may return the cached address, which is only still set when
            // the host did not change.
            InetAddress addr = resolveHost(testHost);
            resolvedAddress.set(addr);
            sock.connect(addr, port);

            // Stored only after connect succeeds, so a failed lookup or connect leaves
            // tunnelSocket null.
            tunnelSocket = sock;

            // ── auth 帧：4 字节大端长度 + UTF-8 ticket
            byte[] ticketBytes = ticket.getBytes(StandardCharsets.UTF_8);
            if (ticketBytes.length > 4096) {
                throw new IllegalArgumentException("ticket too long");
            }
            // Example: a 10-byte ticket makes a 14-byte frame, 00 00 00 0A followed by the ticket
            // bytes; tickets over 4096 bytes throw and are handled by the catch below.
            byte[] authFrame = new byte[ticketBytes.length + 4];
            ByteBuffer.wrap(authFrame).order(ByteOrder.BIG_ENDIAN).putInt(ticketBytes.length);
            System.arraycopy(ticketBytes, 0, authFrame, 4, ticketBytes.length);
            sock.send(new DatagramPacket(authFrame, authFrame.length));
            Log.i("SdwanTunnel", "auth sent → " + testHost + "(" + addr + "):" + port);

            byte[] recvBuf = new byte[65543];
            // The 10-second deadline is separate from the socket timeout, so up to about ten
            // timed-out receives happen before giving up.
            long deadline = System.currentTimeMillis() + 10_000L;

            while (running.get() && !networkChanged.get() && System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket pkt = new DatagramPacket(recvBuf, recvBuf.length);
                    sock.receive(pkt);

                    byte[] raw = Arrays.copyOf(recvBuf, pkt.getLength());
                    // Replies under 8 bytes, or with any other leading pair, are skipped and
                    // waiting goes on; bytes after the first 8 are not checked.
                    if (raw.length < 8) continue;
                    ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
                    // 回应是两个大端 int：依次为 4 和 0 即认证通过
                    if (bb.getInt() == 4 && bb.getInt() == 0) {
                        authenticated.set(true);
                        // Seeding lastHeartbeat here keeps runTunnel's heartbeat check from firing
                        // at once on a stale value.
                        lastHeartbeat.set(System.currentTimeMillis());
                        lastError = null;
                        Log.i("SdwanTunnel", "auth ok → " + testHost + ":" + port
                                + " (preferHost2=" + preferHost2 + " tryHost2=" + tryHost2 + ")");
                        return true;
                    }
                } catch (java.net.SocketTimeoutException ignored) {
                }
            }

            // A network change reports no error and keeps the host choice, so the same host is
            // tried again.
            if (networkChanged.get()) {
                Log.i("SdwanTunnel", "auth interrupted by network change");
            } else {
                reportError("auth timeout (" + testHost + ":" + port + ")");
                // 首选主机超时且有不同的 host2：下次改试另一个；用的是另一个则回到首选
                if (h2.length() > 0 && !h2.equals(host) && !tryHost2) {
                    // Example: host times out with a distinct host2, so tryHost2 becomes true; if
                    // host2 then times out, it returns to false.
                    tryHost2 = true;
                } else if (tryHost2) {
                    tryHost2 = false;
                }
            }
        } catch (Exception e) {
            // Closed here too: a lookup or connect failure comes before the socket is stored.
            sock.close();
            Log.w("SdwanTunnel", "connectAndAuth " + testHost + ": " + e.getMessage());
            String msg = e.getMessage();
            // This may set networkChanged, which makes runTunnel's next wait the short one.
            handleNetworkError(msg);
            reportError(msg != null ? msg : "connect failed");
            // A connect or resolve failure on the first choice switches the next attempt to the
            // other host. A failure on the other host leaves tryHost2 unchanged, unlike the timeout
            // branch above.
            if (h2.length() > 0 && !h2.equals(host) && !tryHost2) {
                tryHost2 = true;
            }
        }
        return false;
    }

    /**
     * Does nothing while the previous tun-to-UDP thread is alive; a new daemon thread is made only
     * when none exists or it has ended.
     */
    public final void startTunToUdp() {
        Thread t = tunToUdpThread;
        if (t != null && t.isAlive()) return;
        Thread nt = new Thread(new TunnelWorker(this, 2), "sdwan-tun2udp");
        nt.setDaemon(true);
        nt.start();
        tunToUdpThread = nt;
    }

    /**
     * Null or empty messages are ignored; the keyword match is case-insensitive, and an exception
     * from the resetter is swallowed so the flag is still set.
     */
    public final void handleNetworkError(@Nullable String msg) {
        if (msg == null || msg.length() == 0) return;
        String lower = msg.toLowerCase(java.util.Locale.ROOT);
        // 消息里有网络不可达/无权限一类关键字，就重置底层网络并标记网络已变化
        if (lower.contains("eperm") || lower.contains("enetunreach") || lower.contains("enonet")
                || lower.contains("network is unreachable") || lower.contains("operation not permitted")) {
            try { networkResetter.invoke(); } catch (Exception ignored) { }
            networkChanged.set(true);
        }
    }

    /**
     * Example: "auth timeout" reported at t=0 is suppressed at t=5000 and reported again at
     * t=9000; the window counts from the last report, and a different message in between resets
     * it.
     */
    public final void reportError(@NonNull String msg) {
        long now = System.currentTimeMillis();
        // 同样的错误 8 秒内不重复上报
        if (msg.equals(lastError) && now - lastErrorTime < 8_000L) return;
        lastError = msg;
        lastErrorTime = now;
        errorReporter.invoke(msg);
    }

    // IPv4 字面量直接转地址；否则在线程池里解析，最多等 3 秒，失败时退回上次解析到的地址
    @NonNull
    public final InetAddress resolveHost(@NonNull String raw) throws UnknownHostException {
        List<String> parts = Arrays.asList(raw.split("\\.", -1));
        InetAddress direct = null;
        if (parts.size() == 4) {
            try {
                byte[] octets = new byte[4];
                boolean valid = true;
                for (int idx = 0; idx < 4; idx++) {
                    int value = Integer.parseInt(parts.get(idx));
                    if (value < 0 || value >= 256) {
                        valid = false;
                        break;
                    }
                    octets[idx] = (byte) value;
                }
                // getByAddress does no lookup and keeps raw as the host name.
                if (valid) direct = InetAddress.getByAddress(raw, octets);
            } catch (Exception ignored) { }
        }
        if (direct != null) return direct;

        HostResolver lookup = new HostResolver(raw, 0);
        Future<?> future = DNS_EXECUTOR.submit(lookup);
        try {
            // Waits at most 3000 ms; a null result fails requireNonNull and takes the fallback
            // path.
            Object res = future.get(DNS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            Objects.requireNonNull(res);
            return (InetAddress) res;
        } catch (Exception e) {
            // Interrupts the pool thread if the lookup is still running.
            future.cancel(true);
            InetAddress cached = resolvedAddress.get();
            if (cached != null) {
                Log.w("SdwanTunnel", "DNS timeout for " + raw
                        + ", fallback cached=" + cached.getHostAddress());
                return cached;
            }
            // With no cached address, the timeout and the cause's message go into the exception
            // that connectAndAuth catches.
            throw new UnknownHostException(
                    "DNS timeout " + DNS_TIMEOUT_MS + "ms: " + raw + " (" + e.getMessage() + ")");
        }
    }

    /**
     * firstAlreadyConnected skips connecting in the first round only, going straight to the
     * heartbeat watch on an adopted socket.
     */
    public final void runTunnel(boolean firstAlreadyConnected) {
        while (running.get()) {
            // getAndSet captures and clears the flag, so a change before this round picks the fast
            // delay while the connected loop starts clear.
            boolean networkChangedThisRound = networkChanged.getAndSet(false);
            // An auth failure has waited its backoff already, so the finally block adds no wait.
            boolean authFailed = false;

            try {
                if (firstAlreadyConnected) {
                    firstAlreadyConnected = false;
                } else {
                    if (wasConnected) listener.invoke("reconnecting");
                    else listener.invoke("connecting");
                    if (connectAndAuth()) {
                        authFailures.set(0);
                        tryHost2 = false;
                        wasConnected = true;
                        listener.invoke("connected");
                        startUdpWorkers();
                    } else {
                        // auth 失败：按 streak 退避（上限 3000ms），一直重试
                        int streak = authFailures.incrementAndGet();
                        // Backoff example: streak 1 waits 1500 ms, streak 2 waits 3000, streak 3
                        // and later stay capped at 3000; a network change uses 400 instead.
                        long delay = networkChangedThisRound || networkChanged.get()
                                ? RECONNECT_FAST_MS
                                : Math.min(3000L, streak <= 3 ? streak * 1500L : 3000L);
                        Log.w("SdwanTunnel", "auth failed streak=" + streak
                                + " delay=" + delay + "ms (will keep retrying)");
                        waitWhileRunning(delay);
                        authFailed = true;
                        // continue still runs finally, which stops workers, closes the socket and
                        // clears authenticated; authFailed skips its second wait and
                        // "reconnecting" report.
                        continue;
                    }
                }
                // 已连接：直到停止、认证失效、网络变化或心跳超时
                while (running.get() && authenticated.get() && !networkChanged.get()) {
                    long sinceHeartbeat = System.currentTimeMillis() - lastHeartbeat.get();
                    // Example: a heartbeat 5200 ms old breaks out, and finally tears down for a
                    // reconnect.
                    if (sinceHeartbeat > HEARTBEAT_TIMEOUT_MS) {
                        Log.w("SdwanTunnel", "heartbeat timeout (" + sinceHeartbeat + "ms), reconnect");
                        break;
                    }
                    waitWhileRunning(200L);
                }
            } catch (Exception e) {
                // Errors raised after stop are not logged or reported.
                if (running.get()) {
                    Log.e("SdwanTunnel", "tunnel error", e);
                    String msg = e.getMessage();
                    handleNetworkError(msg);
                    reportError(msg != null ? msg : e.toString());
                }
            } finally {
                stopWorkerThreads();
                closeSocket();
                authenticated.set(false);
                if (running.get() && !authFailed) {
                    listener.invoke("reconnecting");
                    // While networkChanged is still set, waitWhileRunning returns at once, so the
                    // pause can be shorter than either constant.
                    waitWhileRunning(networkChanged.get() || networkChangedThisRound
                            ? RECONNECT_FAST_MS : RECONNECT_DELAY_MS);
                }
            }
        }
        // 循环结束：隧道已停止
        listener.invoke("stopped");
    }

    /**
     * Returns early on stop, network change or interrupt, restoring the interrupt status; example:
     * 1000 ms is at most five waits of 200 ms.
     */
    public final void waitWhileRunning(long ms) {
        if (ms <= 0L || !running.get()) return;
        long end = System.currentTimeMillis() + ms;
        synchronized (lock) {
            while (running.get() && !networkChanged.get()) {
                long rem = end - System.currentTimeMillis();
                if (rem <= 0L) break;
                try {
                    // 每次最多等 200ms 再检查标志位，notifyWaiters() 可以提前唤醒
                    lock.wait(Math.min(rem, 200L));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    public final void start() {
        // Only the first call proceeds; later calls return without opening anything.
        if (!running.compareAndSet(false, true)) return;
        tunInput = new FileInputStream(tunDescriptor.getFileDescriptor());
        tunOutput = new FileOutputStream(tunDescriptor.getFileDescriptor());

        String q1 = host;
        // A blank host2 falls back to host, so the second probe thread is skipped when both names
        // match.
        String q2 = host2.trim().length() == 0 ? q1 : host2;
        QosProbe qos = new QosProbe(protector, q1, q2, port, qosEnabled);
        List<Thread> qosThreads = qos.threads;
        if (!qosEnabled) {
            Log.i("SdwanQos", "QoS probe disabled");
        } else if (qos.started.compareAndSet(false, true)) {
            if (q2.trim().length() == 0) q2 = q1;
            Log.i("SdwanQos", "QoS probe start host=" + q1 + " host2=" + q2 + " port=" + port);
            Thread probe1 = new Thread(new QosProbeTask(1, qos), "sdwan-qos-1");
            probe1.setDaemon(true);
            probe1.start();
            qosThreads.add(probe1);
            if (!q2.equals(q1)) {
                Thread probe2 = new Thread(new DispatchTask(0, qos, q2), "sdwan-qos-2");
                probe2.setDaemon(true);
                probe2.start();
                qosThreads.add(probe2);
            }
        }
        // Kept so stop can mark the probe stopped and interrupt the threads listed in it.
        qosProbe = qos;

        // 先把 tun→udp 线程起好
        startTunToUdp();

        DatagramSocket presetSock = presetSocket;
        // An open preset socket is taken as already authenticated, with a fresh heartbeat time,
        // and the UDP workers start before the main worker.
        if (!presetSock.isClosed()) {
            tunnelSocket = presetSock;
            authenticated.set(true);
            lastHeartbeat.set(System.currentTimeMillis());
            wasConnected = true;
            lastError = null;
            listener.invoke("connected");
            startUdpWorkers();
            Thread worker = new Thread(new TunnelWorker(this, 0), "sdwan-main");
            worker.setDaemon(true);
            worker.start();
            mainThread = worker;
        } else {
            listener.invoke("connecting");
            Thread worker = new Thread(new TunnelWorker(this, 1), "sdwan-main");
            worker.setDaemon(true);
            worker.start();
            mainThread = worker;
        }
    }

    /**
     * Any previous udp-to-tun and heartbeat threads are interrupted before new ones start, so the
     * fields only hold the latest pair; the tun-to-UDP thread is reused if alive.
     */
    public final void startUdpWorkers() {
        startTunToUdp();
        stopWorkerThreads();

        Thread nt1 = new Thread(new TunnelWorker(this, 3), "sdwan-udp2tun");
        nt1.setDaemon(true);
        nt1.start();
        udpToTunThread = nt1;

        Thread nt2 = new Thread(new TunnelWorker(this, 4), "sdwan-hb");
        nt2.setDaemon(true);
        nt2.start();
        heartbeatThread = nt2;
    }

    public final void stop() {
        // Flags go first so every loop sees the stop before sockets and streams close under it.
        running.set(false);
        authenticated.set(false);
        networkChanged.set(true);
        QosProbe q = qosProbe;
        if (q != null) {
            q.started.set(false);
            List<Thread> qosThreads = q.threads;
            int size = qosThreads.size();
            for (int idx = 0; idx < size; idx++) {
                qosThreads.get(idx).interrupt();
            }
            qosThreads.clear();
        }
        qosProbe = null;

        DnsProxy r = resolver;
        if (r != null) {
            // Stops the resolver's executor and drops its pending queries.
            r.executor.shutdownNow();
            r.pendingQueries.clear();
        }

        // Closing the socket makes a blocked receive throw, and notifyWaiters wakes any
        // waitWhileRunning at once instead of after its 200 ms slice.
        closeSocket();
        notifyWaiters();

        try { if (tunInput  != null) tunInput.close();  } catch (Exception ignored) { }
        try { if (tunOutput != null) tunOutput.close(); } catch (Exception ignored) { }

        // Every thread is interrupted, including the main one, which reports "stopped" itself as
        // it leaves runTunnel.
        Thread tun2udp = tunToUdpThread;    if (tun2udp != null) tun2udp.interrupt();
        Thread udp2tun = udpToTunThread;    if (udp2tun != null) udp2tun.interrupt();
        Thread hb = heartbeatThread;        if (hb != null) hb.interrupt();
        Thread main = mainThread;           if (main != null) main.interrupt();
        listener.invoke("stopped");
    }

    /**
     * Only the udp-to-tun and heartbeat threads are interrupted and forgotten; the tun-to-UDP and
     * main threads keep running.
     */
    public final void stopWorkerThreads() {
        Thread udp2tun = udpToTunThread;  if (udp2tun != null) udp2tun.interrupt();
        Thread hb = heartbeatThread;      if (hb != null) hb.interrupt();
        udpToTunThread = null;            heartbeatThread = null;
    }

    /**
     * The new ticket is read by the next connectAndAuth; the current session is not
     * re-authenticated.
     */
    public final void updateTicket(@NonNull String t) {
        ticket = t;
        Log.i("SdwanTunnel", "ticket updated (len=" + t.length() + ")");
    }

    /**
     * Wakes every thread waiting in waitWhileRunning so it rechecks the flags.
     */
    public final void notifyWaiters() {
        synchronized (lock) { lock.notifyAll(); }
    }

}

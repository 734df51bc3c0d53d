/*
 * Creates daemon threads for DNS work and names them by kind: kind 0 gives threads named
 * sdwan-dns, and any other value gives sdwan-dns-proxy.
 */
package app.tunnel;

import java.util.concurrent.ThreadFactory;

public final class DnsThreadFactory implements ThreadFactory {
    public final int kind;

    public DnsThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "sdwan-dns");
                // Because these are daemon threads, they never keep the JVM alive on their own.
                thread.setDaemon(true);
                return thread;
            default:
                Thread thread2 = new Thread(runnable, "sdwan-dns-proxy");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}

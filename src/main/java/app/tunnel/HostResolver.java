/*
 * Wraps a hostname lookup as a Callable so it can run on another thread; the result is the
 * InetAddress that InetAddress.getByName returns for the stored host.
 */
package app.tunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public final class HostResolver implements Callable {
    public final int mode;
    public final String host;

    public HostResolver(String host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final Object call() throws UnknownHostException {
        // Both mode values do the same lookup, which may block on DNS; an UnknownHostException
        // propagates out of call.
        switch (this.mode) {
            case 0:
                return InetAddress.getByName(this.host);
            default:
                return InetAddress.getByName(this.host);
        }
    }
}

/*
 * Brings a tunnel up on a background Runnable in three ordered steps. First it authenticates over
 * a protected UDP socket before any VPN interface exists. Then it builds and establishes the VPN
 * interface with routes and DNS. Finally it hands the authenticated socket to a new SdwanTunnel
 * and starts it. Between steps it asks isStale about the generation captured at construction; when
 * stale, it releases what it holds and returns without reporting anything. Fresh failures set
 * state, lastError and tunnelActive on SdwanVpnService and stop the service.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.melvovan.sdwan_app.vpn.SdwanVpnService;

import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicReference;

import app.dns.DnsProxy;
import app.dns.DomainSet;
import app.dns.ListParser;
import app.evsario.ByteHexFormatter;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class TunnelStarter implements Runnable {
    public final String ticket;
    public final String host;
    public final int port;
    public final String host2;
    public final boolean enableQos;
    public final SdwanVpnService service;
    public final String vpnIp;
    public final String vpnMode;
    public final int prefix;
    public final String apiBaseUrl;
    public final boolean preferHost2;
    public final int generation;

    public TunnelStarter(
        String ticket, String host, int port, String host2, boolean enableQos,
        SdwanVpnService service, String vpnIp, String vpnMode, int prefix,
        String apiBaseUrl, boolean preferHost2, int generation
    ) {
        this.ticket = ticket;
        this.host = host;
        this.port = port;
        this.host2 = host2;
        this.enableQos = enableQos;
        this.service = service;
        this.vpnIp = vpnIp;
        this.vpnMode = vpnMode;
        this.prefix = prefix;
        this.apiBaseUrl = apiBaseUrl;
        this.preferHost2 = preferHost2;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Every isStale check below uses myGen; once this run is stale, each exit path only closes
        // resources and skips error reporting.
        int myGen = this.generation;
        // bare owns the authenticated socket until it is handed to SdwanTunnel; while it is
        // non-null, the exit paths and the catch block close it.
        DatagramSocket bare = null;
        try {
            // --- Phase 1: fully authenticate over a protected bare socket.
            // No VPN exists yet, so the handshake is never looped through the tunnel.
            Log.i("SdwanVpnService", "phase1: protect bare socket + UDP auth (before establish)");
            bare = TunnelProtocol.authenticate(
                new SocketProtector(service, 0),
                ticket, host, port, host2, enableQos,
                new ShouldStopCheck(service, myGen),
                new PreAuthErrorHandler(service, myGen)
            );
            if (SdwanVpnService.isStale(service, myGen)) {
                if (bare != null) try { bare.close(); } catch (Exception e) { }
                return;
            }
            // A null socket on a fresh generation means authentication failed. An earlier
            // non-blank lastError is kept; otherwise a generic message is set.
            if (bare == null) {
                SdwanVpnService.state = "error";
                if (SdwanVpnService.lastError == null || StringsKt.isBlank(SdwanVpnService.lastError)) {
                    SdwanVpnService.lastError = "隧道认证失败";
                }
                SdwanVpnService.tunnelActive = false;
                try { service.stopSelf(); } catch (Exception e) { }
                return;
            }

            // --- Phase 2: tunnel is up -> now build the VPN with 0.0.0.0/0.
            Log.i("SdwanVpnService", "phase2: establish VPN with 0.0.0.0/0 after auth ok");
            try { service.updateNotification("挂载路由…", vpnIp); } catch (Exception e) { }

            boolean smart = vpnMode != null && StringsKt.equals(vpnMode, "smart", true);
            SharedPreferences prefs = service.getSharedPreferences("sdwan_vpn_session", Context.MODE_PRIVATE);
            String str2 = prefs.getString("policyDomains", "");
            String pdDomainsStr = str2 != null ? str2 : "";
            // Commas, semicolons, spaces and tabs all become newlines before parsing. So "a.com,
            // b.com" reaches ListParser as "a.com", an empty line and "b.com". A blank preference
            // gives an empty set.
            DomainSet policyDomainSet = StringsKt.isBlank(pdDomainsStr) ? new DomainSet(SetsKt.emptySet()) : ListParser.parseDomainSet(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(pdDomainsStr, ',', '\n', false), ';', '\n', false), ' ', '\n', false), '\t', '\n', false));
            // DNS goes through the tunnel only in smart mode with at least one policy domain.
            boolean tunnelDns = smart && policyDomainSet.domains.size() > 0;

            VpnService.Builder establishBuilder = service.new Builder().setSession("Example VPN").addAddress(vpnIp, prefix).setMtu(1400).setBlocking(true);
            if (tunnelDns) {
                establishBuilder.addDnsServer("198.18.0.53");
            } else if (!smart) {
                establishBuilder.addDnsServer("1.1.1.1");
            }
            service.applyRoutes(establishBuilder, smart, host, apiBaseUrl);
            // Excluding this app's own package keeps its traffic out of the VPN; if the call
            // throws, the failure is only logged and setup goes on.
            try { establishBuilder.addDisallowedApplication(service.getPackageName()); } catch (Exception e2) { Log.w("SdwanVpnService", "addDisallowedApplication: " + e2.getMessage()); }

            if (SdwanVpnService.isStale(service, myGen)) {
                try { bare.close(); } catch (Exception e) { }
                return;
            }
            ParcelFileDescriptor establishedTun = establishBuilder.establish();
            if (establishedTun != null) {
                service.tunnelInterface = establishedTun;
                AtomicReference<SdwanTunnel> tunnelRef = new AtomicReference<>(null);
                byte[] dnsLocalIpBytes = TunnelProtocol.parseIpv4(vpnIp);
                // The DNS proxy is built only when tunnelDns is on and vpnIp parses as IPv4. Its
                // two packet senders read tunnelRef, which stays null until the engine below is
                // created.
                DnsProxy dnsProxy = (tunnelDns && dnsLocalIpBytes != null) ? new DnsProxy(DnsProxy.dnsServerAddress, dnsLocalIpBytes, new UnderlyingNetworkTask(1, policyDomainSet), new SocketProtector(service, 1), new TunnelPacketSender(tunnelRef, 0), new TunnelPacketSender(tunnelRef, 1)) : null;

                // The interface is already assigned to the service here, so a stale exit must
                // close it and clear tunnelInterface as well as closing the socket.
                if (SdwanVpnService.isStale(service, myGen)) {
                    try { bare.close(); } catch (Exception e3) { }
                    try { establishedTun.close(); } catch (Exception e4) { }
                    service.tunnelInterface = null;
                    return;
                }

                // --- Phase 3: start the engine on the already-authenticated bare socket.
                SdwanTunnel sdwanTunnel = new SdwanTunnel(establishedTun, new SocketProtector(service, 2), host, host2, port, ticket, enableQos, preferHost2, dnsProxy,
                    bare,
                    new VpnStateNotifier(service, vpnIp),
                    new ByteHexFormatter(1), new UnderlyingNetworkTask(0, service));
                // tunnelRef is filled before start() so the DNS proxy's senders can reach the
                // engine once packets flow.
                tunnelRef.set(sdwanTunnel);
                service.tunnel = sdwanTunnel;
                SdwanVpnService.tunnelActive = true;
                // Ownership of the socket passes to SdwanTunnel; clearing bare stops the catch
                // block from closing a socket the engine now uses.
                bare = null;
                sdwanTunnel.start();
                Log.i("SdwanVpnService", "phase3: engine started (auth-first, then /0)");
            } else {
                // A null establish() result lands here. The socket is closed whether or not the
                // run is stale; only a fresh run records the error and stops the service.
                try { bare.close(); } catch (Exception e5) { }
                if (SdwanVpnService.isStale(service, myGen)) return;
                SdwanVpnService.lastError = "建立企业连接失败（可能未授权或被系统拦截）";
                SdwanVpnService.state = "error";
                SdwanVpnService.tunnelActive = false;
                try { service.stopSelf(); } catch (Exception e6) { }
            }
        } catch (Exception e7) {
            // Any exception from the steps above ends up here. A fresh run reports the message (or
            // the exception's text when it has none) and stops the service. A stale run just
            // closes the socket it still owns.
            if (!SdwanVpnService.isStale(service, myGen)) {
                SdwanVpnService.lastError = e7.getMessage() != null ? e7.getMessage() : e7.toString();
                SdwanVpnService.state = "error";
                SdwanVpnService.tunnelActive = false;
                Log.e("SdwanVpnService", "startTunnel failed", e7);
                if (bare != null) try { bare.close(); } catch (Exception e8) { }
                try { service.stopSelf(); } catch (Exception e9) { }
            } else {
                if (bare != null) try { bare.close(); } catch (Exception e10) { }
            }
        }
    }
}

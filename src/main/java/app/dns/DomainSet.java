/*
 * Wraps the set of domain names that DnsProxy routes through the tunnel.
 */
package app.dns;

import java.util.Set;

public final class DomainSet {
    public final Set<String> domains;

    public DomainSet(Set<String> domains) {
        this.domains = domains;
    }
}

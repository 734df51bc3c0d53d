/*
 * Holds the settings of one tunnel session in thirteen immutable fields with value equality.
 * equals and hashCode walk the fields in the same declaration order, so sessions with equal
 * non-null contents also hash alike, and toString prints every field.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class SavedSession {
    public final String ticket;
    public final String host;
    public final String host2;
    public final int port;
    public final String vpnIp;
    public final int prefix;
    public final boolean enableQos;
    public final boolean preferHost2;
    public final String vpnMode;
    public final String apiBaseUrl;

    public final String tunnelCidrs;
    public final String policyDomains;
    public final String directCidrs;

    /**
     * Each argument is stored as given, with no validation; nothing here rejects null strings or
     * out-of-range port or prefix values.
     */
    public SavedSession(
            String ticket, String host, String host2, int port,
            String vpnIp, int prefix, boolean enableQos, boolean preferHost2,
            String vpnMode, String apiBaseUrl,
            String tunnelCidrs,
            String policyDomains,
            String directCidrs) {
        this.ticket = ticket;
        this.host = host;
        this.host2 = host2;
        this.port = port;
        this.vpnIp = vpnIp;
        this.prefix = prefix;
        this.enableQos = enableQos;
        this.preferHost2 = preferHost2;
        this.vpnMode = vpnMode;
        this.apiBaseUrl = apiBaseUrl;
        this.tunnelCidrs = tunnelCidrs;
        this.policyDomains = policyDomains;
        this.directCidrs = directCidrs;
    }

    @Override
    public final boolean equals(Object object) {
        // The identity check returns before any field is compared.
        if (this == object) {
            return true;
        }
        if (!(object instanceof SavedSession)) {
            return false;
        }
        SavedSession savedSession = (SavedSession) object;
        // Intrinsics.areEqual is null-safe, so two sessions with null in the same string field
        // still count as equal here.
        if (!Intrinsics.areEqual(ticket, savedSession.ticket)) {
            return false;
        }
        if (!Intrinsics.areEqual(host, savedSession.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(host2, savedSession.host2)) {
            return false;
        }
        if (port != savedSession.port) {
            return false;
        }
        if (!Intrinsics.areEqual(vpnIp, savedSession.vpnIp)) {
            return false;
        }
        if (prefix != savedSession.prefix) {
            return false;
        }
        if (enableQos != savedSession.enableQos) {
            return false;
        }
        if (preferHost2 != savedSession.preferHost2) {
            return false;
        }
        if (!Intrinsics.areEqual(vpnMode, savedSession.vpnMode)) {
            return false;
        }
        if (!Intrinsics.areEqual(apiBaseUrl, savedSession.apiBaseUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(tunnelCidrs, savedSession.tunnelCidrs)) {
            return false;
        }
        if (!Intrinsics.areEqual(policyDomains, savedSession.policyDomains)) {
            return false;
        }
        if (!Intrinsics.areEqual(directCidrs, savedSession.directCidrs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Builds the usual multiplier-31 polynomial in field order: each step adds the next
        // field's hash and multiplies by 31, and the last field is added without a multiply.
        // Unlike equals, it calls hashCode on each string directly, so every string field must be
        // non-null or a NullPointerException is thrown.
        int hash = ticket.hashCode() * 31;
        int hash2 = (host.hashCode() + hash) * 31;
        int hash3 = (host2.hashCode() + hash2) * 31;
        // Integer.hashCode returns the value itself, so port 443 adds 443; Boolean.hashCode below
        // gives 1231 for true and 1237 for false.
        int hash4 = (Integer.hashCode(port) + hash3) * 31;
        int hash5 = (vpnIp.hashCode() + hash4) * 31;
        int hash6 = (Integer.hashCode(prefix) + hash5) * 31;
        int hash7 = (Boolean.hashCode(enableQos) + hash6) * 31;
        int hash8 = (Boolean.hashCode(preferHost2) + hash7) * 31;
        int hashCode = vpnMode.hashCode();
        // The last five fields fold into one expression in the order vpnMode, apiBaseUrl,
        // tunnelCidrs, policyDomains, directCidrs, which matches the order equals uses.
        return directCidrs.hashCode() + ((policyDomains.hashCode() + ((tunnelCidrs.hashCode() + ((apiBaseUrl.hashCode() + ((hash8 + hashCode) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Every field, ticket included, is printed in declaration order.
        return "SavedSession(ticket=" + ticket + ", host=" + host + ", host2=" + host2 + ", port=" + port + ", vpnIp=" + vpnIp + ", prefix=" + prefix + ", enableQos=" + enableQos + ", preferHost2=" + preferHost2 + ", vpnMode=" + vpnMode + ", apiBaseUrl=" + apiBaseUrl + ", tunnelCidrs=" + tunnelCidrs + ", policyDomains=" + policyDomains + ", directCidrs=" + directCidrs + ")";
    }
}

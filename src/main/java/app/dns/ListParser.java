package app.dns;

import app.tunnel.TunnelProtocol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses the routing lists: one entry a line; blank lines, "#" comments and bad lines are skipped.
 */
public final class ListParser {
    /**
     * Lower-case labels of letters, digits, "_" and "-" joined by single dots, so an empty label,
     * an outer dot or a space fails the match.
     */
    private static final Pattern DOMAIN = Pattern.compile("[a-z0-9_-]+(\\.[a-z0-9_-]+)*");

    private ListParser() {
    }

    /** "a.b.c.d/prefix" lines to Cidr entries; the network is the address masked by the prefix. */
    public static AddressList parseAddressList(String text) {
        List<Cidr> entries = new ArrayList<>();
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int slash = line.indexOf('/');
            // A slash at index 0 (such as "/24") or no slash at all drops the line.
            if (slash <= 0) continue;
            byte[] ip = TunnelProtocol.parseIpv4(line.substring(0, slash));
            int prefix;
            try {
                prefix = Integer.parseInt(line.substring(slash + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            if (ip == null || prefix < 0 || prefix > 32) continue;
            // The bytes are masked with 255L so octets above 127 don't sign-extend; the address is
            // an unsigned 32-bit value held in a long.
            long address = ((ip[0] & 255L) << 24) | ((ip[1] & 255L) << 16) | ((ip[2] & 255L) << 8) | (ip[3] & 255L);
            long mask = prefix == 0 ? 0L : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            // The trimmed line text is kept as it was written, host bits included.
            entries.add(new Cidr(address & mask, mask, prefix, line));
        }
        return new AddressList(entries);
    }

    /** Domain-name lines to a set of lower-case names, without a trailing dot. */
    public static DomainSet parseDomainSet(String text) {
        // Insertion order is kept, and a repeated name is stored once.
        Set<String> domains = new LinkedHashSet<>();
        for (String raw : text.split("\n")) {
            String name = raw.trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty() || name.startsWith("#")) continue;
            // Only one trailing dot is removed, so "a.." still ends in a dot and fails the
            // pattern.
            if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
            if (DOMAIN.matcher(name).matches()) domains.add(name);
        }
        return new DomainSet(domains);
    }
}

/*
 * Immutable value holding a network range as long network and mask values, a prefix length and its
 * source text. equals, hashCode and toString all cover those four fields, so two instances match
 * only when every field matches, text included.
 */
package app.dns;

import kotlin.jvm.internal.Intrinsics;

public final class Cidr {
    public final long mask;
    public final long network;
    public final int prefix;
    public final String text;

    public Cidr(long network, long mask, int prefix, String text) {
        this.network = network;
        this.mask = mask;
        this.prefix = prefix;
        this.text = text;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Cidr)) {
            return false;
        }
        Cidr cidr = (Cidr) other;
        if (this.network != cidr.network) {
            return false;
        }
        if (this.mask != cidr.mask) {
            return false;
        }
        if (this.prefix != cidr.prefix) {
            return false;
        }
        return Intrinsics.areEqual(this.text, cidr.text);
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in the order network, mask, prefix, text, and agrees
        // with equals: equal instances give equal hashes.
        return this.text.hashCode() + (Integer.hashCode(this.prefix) + (Long.hashCode(this.mask) + Long.hashCode(this.network) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "Cidr(network=" + this.network + ", mask=" + this.mask + ", prefix=" + this.prefix + ", text=" + this.text + ")";
    }
}

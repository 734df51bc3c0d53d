/*
 * Holds a list of Cidr entries, stored as given without copying.
 */
package app.dns;

import java.util.List;

public final class AddressList {
    public final List<Cidr> entries;

    public AddressList(List<Cidr> entries) {
        this.entries = entries;
    }
}

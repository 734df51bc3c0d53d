package app.dns;

import java.util.List;

/**
 * Holds the entry list exactly as passed in; nothing is copied.
 */
public final class AddressList {
    public final List entries;

    public AddressList(List entries) {
        this.entries = entries;
    }
}

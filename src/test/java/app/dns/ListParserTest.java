/*
 * Pins the routing-list parsing rules by comparing whole results, which checks both the kept
 * entries in order and the skipped lines.
 */
package app.dns;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;

/** The routing-list parsing rules. */
public class ListParserTest {
    @Test
    public void addressListMasksTheNetworkAndSkipsCommentsBlanksAndBadLines() {
        assertEquals(Arrays.asList(new Cidr(0x01000100L, 0xFFFFFF00L, 24, "1.0.1.5/24"), new Cidr(0L, 0L, 0, "0.0.0.0/0")),
                ListParser.parseAddressList("# cn\n 1.0.1.5/24 \n\n0.0.0.0/0\n1.2.3.4\n1.2.3.4/33\n1.2.3.256/8\n").entries);
    }

    @Test
    public void domainSetIsLowerCaseWithoutTrailingDots() {
        assertEquals(new LinkedHashSet<>(Arrays.asList("blocked.example", "video.example")),
                ListParser.parseDomainSet("# list\nBlocked.Example\n\nvideo.example.\nbad name\n").domains);
    }
}

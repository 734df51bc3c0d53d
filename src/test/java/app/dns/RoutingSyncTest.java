/*
 * Exercises the syncCnIp call of sdwan/vpn against a local HTTP API that serves list files from a
 * temporary folder. Each reply map carries updated, cidr_count and domain_count, plus cn and gfw
 * sub-maps for the two lists. The tests check that a list is downloaded and saved once, and
 * downloaded again only when its content changes. They also check the cn-ip and gfwlist file names
 * as fallbacks, and that an empty or unreachable URL gives errors and zero counts.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import sdwan.host.Host;

/** The sdwan/vpn syncCnIp call against the routing API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoutingSyncTest {
    @Rule
    public TemporaryFolder lists = new TemporaryFolder();
    private final Host host = new Host(System.out);

    /**
     * The parsed lists live in singleton caches that outlast a test, so both are cleared before
     * each test to keep counts from carrying over.
     */
    @Before
    public void clearCaches() {
        CnIpCache.INSTANCE.getCachedCidrs().set(null);
        PolicyDomainsCache.INSTANCE.getCachedDomains().set(null);
    }

    @After
    public void close() {
        host.close();
    }

    private File list(String name, String body) throws Exception {
        File file = new File(lists.getRoot(), name + ".txt");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * apiBaseUrl is passed exactly as given; the tests call it with and without a trailing slash
     * and expect the same lists.
     */
    private Map<?, ?> sync(String url) {
        return (Map<?, ?>) host.call("sdwan/vpn", "syncCnIp", Map.of("apiBaseUrl", url)).value;
    }

    /**
     * The reply map is printed as the message of the first assertion, so a mismatch shows the
     * whole reply.
     */
    private static void assertSync(Map<?, ?> reply, boolean updated, int cidrs, int domains) {
        assertEquals(String.valueOf(reply), updated, reply.get("updated"));
        assertEquals(cidrs, reply.get("cidr_count"));
        assertEquals(domains, reply.get("domain_count"));
    }

    @Test
    public void syncDownloadsOnceAndAgainWhenAListChanges() throws Exception {
        File cidrs = list("direct-cidrs", "# direct\n1.0.1.0/24\n1.0.2.0/23\n");
        list("policy-domains", "blocked.example\nvideo.example\n");
        host.line("api start 18180 " + lists.getRoot());
        assertSync(sync("http://127.0.0.1:18180/"), true, 2, 2);
        File routing = new File(host.activity.getFilesDir(), "routing");
        // The CIDR list is stored byte for byte, comment line included, as all_cn.txt under the
        // routing folder of the files dir.
        assertEquals("# direct\n1.0.1.0/24\n1.0.2.0/23\n", new String(Files.readAllBytes(new File(routing, "all_cn.txt").toPath())));
        assertTrue(new File(routing, "gfwlist_domains.txt").isFile());
        // A second sync with unchanged lists reports updated false and the same counts.
        assertSync(sync("http://127.0.0.1:18180"), false, 2, 2);
        Files.write(cidrs.toPath(), "1.0.1.0/24\n1.0.2.0/23\n36.0.0.0/10\n".getBytes(StandardCharsets.UTF_8));
        assertSync(sync("http://127.0.0.1:18180"), true, 3, 2);
    }

    @Test
    public void newerMetaWithTheSameEtagGetsA304() throws Exception {
        File cidrs = list("direct-cidrs", "1.0.1.0/24\n");
        list("policy-domains", "blocked.example\n");
        host.line("api start 18181 " + lists.getRoot());
        assertSync(sync("http://127.0.0.1:18181"), true, 1, 1);
        // Only the modification time moves, by 60 s, so the content tag still matches: the sync
        // gets a 304, updated stays false, and the cn meta reports the new time in whole seconds.
        cidrs.setLastModified(cidrs.lastModified() + 60_000);
        Map<?, ?> reply = sync("http://127.0.0.1:18181");
        assertSync(reply, false, 1, 1);
        assertEquals(cidrs.lastModified() / 1000, ((Map<?, ?>) reply.get("cn")).get("updated_unix"));
    }

    @Test
    public void fallbacksAndErrors() throws Exception {
        list("cn-ip", "1.0.1.0/24\n");
        list("gfwlist", "a.example\nb.example\nc.example\n");
        host.line("api start 18182 " + lists.getRoot());
        assertSync(sync("http://127.0.0.1:18182"), true, 1, 3);

        // A blank URL gives the error empty api url for both lists and zero counts.
        Map<?, ?> empty = sync(" ");
        assertSync(empty, false, 0, 0);
        assertEquals("empty api url", ((Map<?, ?>) empty.get("cn")).get("error"));
        assertEquals("empty api url", ((Map<?, ?>) empty.get("gfw")).get("error"));
        // Nothing listens on port 18189, so both lists carry an error and the counts are zero.
        Map<?, ?> down = sync("http://127.0.0.1:18189");
        assertSync(down, false, 0, 0);
        assertNotNull(((Map<?, ?>) down.get("cn")).get("error"));
        assertNotNull(((Map<?, ?>) down.get("gfw")).get("error"));
    }
}

package app;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdwan.host.Host;

/** J1: MainActivity starts and the three plugins answer on their channels through the engine. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host(System.out);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void eachChannelAnswersThroughTheEngine() {
        for (String channel : new String[]{"sdwan/vpn", "sdwan/device", "sdwan/apk_install"}) {
            assertEquals(channel, "notImplemented", host.call(channel, "noSuchMethod", null).kind);
        }
        assertEquals("success", host.call("sdwan/vpn", "status", null).kind);
        assertEquals("notImplemented", host.call("sdwan/none", "status", null).kind);
    }
}

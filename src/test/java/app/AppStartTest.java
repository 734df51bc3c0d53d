/*
 * Checks that after start-up each of the three channels, sdwan/device, sdwan/apk_install and
 * sdwan/vpn, answers a call through the engine with its expected value. It also checks that the
 * two calls that need the activity attached return true once the host grants the matching
 * permission.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import sdwan.host.Host;

/** MainActivity starts, registers the three plugins with the engine and hands each its activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host(System.out);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void eachPluginAnswersThroughTheEngine() throws Exception {
        // An android_id is set first so that getClientKey has an id to hash, and the key then
        // carries the android: prefix.
        host.line("android_id abc123");
        assertTrue(String.valueOf(host.call("sdwan/device", "getClientKey", null).value).startsWith("android:"));
        assertEquals(new File(host.activity.getCacheDir(), "updates").getAbsolutePath(),
                host.call("sdwan/apk_install", "getCachePath", null).value);
        assertEquals("idle", ((Map<?, ?>) host.call("sdwan/vpn", "status", null).value).get("state"));

        // These two answer true only with the activity attached.
        host.line("installs allow");
        assertEquals(true, host.call("sdwan/apk_install", "canRequestInstall", null).value);
        host.line("consent give");
        assertEquals(true, host.call("sdwan/vpn", "prepare", null).value);
    }
}

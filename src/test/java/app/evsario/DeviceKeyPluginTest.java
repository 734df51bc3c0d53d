/*
 * Checks getClientKey of sdwan/device: the key is android: followed by the lower-case hex SHA-256
 * of android|id|package with the id trimmed, and it is empty when no usable id is set.
 */
package app.evsario;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import sdwan.host.Host;

/** The sdwan/device channel's getClientKey. */
@RunWith(RobolectricTestRunner.class)
public class DeviceKeyPluginTest {
    private final Host host = new Host(System.out);

    @After
    public void close() {
        host.close();
    }

    private Object key() {
        return host.call("sdwan/device", "getClientKey", null).value;
    }

    @Test
    public void keyIsSha256OfTheTrimmedIdAndPackage() throws Exception {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, " abc123 ");
        // The expected hash uses abc123 without the spaces stored above, which proves the id is
        // trimmed before hashing.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("android|abc123|com.melvovan.sdwan_app".getBytes(StandardCharsets.UTF_8));
        // %064x keeps leading zeros, so the hex part is always 64 characters.
        assertEquals("android:" + String.format("%064x", new BigInteger(1, hash)), key());
    }

    @Test
    public void unusableIdsGiveAnEmptyKey() throws Exception {
        // With no id set at all, the key is the empty string.
        assertEquals("", key());
        host.line("android_id 9774d56d682e549c");
        assertEquals("", key());
    }
}

/*
 * Tests the installApk, canRequestInstall and getCachePath calls of sdwan/apk_install. install
 * resolves its path under the activity's cache dir, and a started installer must be an ACTION_VIEW
 * intent for the file's content URI, with the package-archive type and the read-grant and new-task
 * flags. The permission test shows that an install without permission does not answer at once. It
 * waits for the settings activity result, then fails with permission_denied or goes on to start
 * the installer.
 */
package app.evsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import sdwan.host.Host;

/** The sdwan/apk_install channel. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallPluginTest {
    private final Host host = new Host(System.out);

    /** FileProvider keeps its roots in a static cache, which outlives each test's data dir. */
    @Before
    public void clearFileProviderCache() throws Exception {
        // The static sCache is reached through reflection and emptied, so the next URI lookup
        // reads the roots for this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void close() {
        host.close();
    }

    private Host.Reply install(String path) {
        // With a null path the call gets an empty map, which the plugin answers with bad_args.
        Map<String, Object> args = path == null ? Collections.emptyMap()
                : Collections.singletonMap("path", new File(host.activity.getCacheDir(), path).getPath());
        return host.call("sdwan/apk_install", "installApk", args);
    }

    private void assertInstallerStarted() {
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI maps cache/updates/app.apk through the provider's updates root; a file outside
        // that folder, like other/x.apk below, ends in install_failed.
        assertEquals("content://com.melvovan.sdwan_app.fileprovider/updates/app.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
    }

    @Test
    public void installWithPermissionStartsTheInstaller() throws Exception {
        host.line("file updates/app.apk 100");
        host.line("installs allow");
        assertEquals(true, host.call("sdwan/apk_install", "canRequestInstall", null).value);
        assertEquals(true, install("updates/app.apk").value);
        assertInstallerStarted();
    }

    @Test
    public void cachePathIsCreated() {
        Object path = host.call("sdwan/apk_install", "getCachePath", null).value;
        assertEquals(new File(host.activity.getCacheDir(), "updates").getAbsolutePath(), path);
        assertTrue(new File((String) path).isDirectory());
    }

    @Test
    public void badArgumentsAndMissingFiles() throws Exception {
        assertEquals("bad_args", install(null).code);
        // A file that does not exist and a zero-byte file both give the code missing.
        assertEquals("missing", install("updates/none.apk").code);
        host.line("file updates/empty.apk 0");
        assertEquals("missing", install("updates/empty.apk").code);
        host.line("file other/x.apk 10");
        host.line("installs allow");
        assertEquals("install_failed", install("other/x.apk").code);
    }

    @Test
    public void permissionRoundTrip() throws Exception {
        host.line("file updates/app.apk 100");
        host.line("installs deny");
        assertEquals(false, host.call("sdwan/apk_install", "canRequestInstall", null).value);
        Host.Reply denied = install("updates/app.apk");
        // kind is still null, so the call has not answered yet and is waiting for the activity
        // result.
        assertNull(denied.kind);
        // The cancel result for that request makes the waiting call fail with permission_denied.
        host.line("result 23840 cancel");
        assertEquals("permission_denied", denied.code);

        Host.Reply allowed = install("updates/app.apk");
        // Without permission the plugin opens the unknown-app-sources settings screen; installs
        // are allowed before the ok result, so the call then returns true and starts the
        // installer.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(host.activity).getNextStartedActivity().getAction());
        host.line("installs allow");
        host.line("result 23840 ok");
        assertEquals(true, allowed.value);
        assertInstallerStarted();
    }
}

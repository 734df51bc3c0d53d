/*
 * The start command's entry (a stand-in for the Dart UI and the OS, see Host): plays the calls file
 * named by -Dcalls=FILE under Robolectric, one line a step, printing each reply.
 *   mvn -q test -Dtest=HostConsole -Dcalls=examples/calls.txt
 */
package sdwan.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public final class HostConsole {
    @Test
    public void play() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        try (Host host = new Host(System.out)) {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) System.out.println("> " + line.trim());
                host.line(line);
            }
        }
    }
}

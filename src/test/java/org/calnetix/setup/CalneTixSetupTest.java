/*
 * Runs the program's main class in a child JVM through StandIns.program and checks the output and
 * exit codes of --version, help, an unknown command, and check with missing options. It then saves
 * and loads Settings under a temporary user.home. In every refusal here the exit code is 2, and
 * the usage text or a hint comes with it.
 */
package org.calnetix.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.calnetix.setup.device.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line and the settings file. */
class CalneTixSetupTest {

    @Test
    void versionPrintsWhatTheBuildBakedIn() throws Exception {
        // Empty extra environment and no prefix; error output is merged into what the test reads.
        StandIns.Run run = StandIns.program(Map.of(), List.of(), "--version");
        assertEquals(0, run.exit());
        // Expects a version, a commit hash of 7 or more hex digits and a UTC build time. "dev"
        // must not appear, so the build must have stamped real values.
        assertTrue(run.out().matches("Orbit OS Installer \\d[\\d.]* \\([0-9a-f]{7,}, built \\d{4}-\\d\\d-\\d\\dT[\\d:]+Z\\)\\s*"),
                run.out());
        assertFalse(run.out().contains("dev"), run.out());
    }

    @Test
    void helpPrintsTheUsageAndAnUnknownCommandFails() throws Exception {
        StandIns.Run help = StandIns.program(Map.of(), List.of(), "help");
        assertEquals(0, help.exit());
        assertTrue(help.out().contains("Usage:") && help.out().contains("check --host H"), help.out());

        StandIns.Run unknown = StandIns.program(Map.of(), List.of(), "frobnicate");
        assertEquals(2, unknown.exit());
        assertTrue(unknown.out().contains("unknown command: frobnicate") && unknown.out().contains("Usage:"),
                unknown.out());
    }

    @Test
    void checkNeedsAHostAndAUserAndAPassword() throws Exception {
        // With --host alone, check is refused with exit code 2.
        assertEquals(2, StandIns.program(Map.of(), List.of(), "check", "--host", StandIns.BOARD).exit());
        // Host and user are given, but no ORBIT_SETUP_PASSWORD, which StandIns.program removes
        // from the child's environment; the message names that variable.
        StandIns.Run noPassword = StandIns.program(Map.of(), List.of(), "check", "--host", StandIns.BOARD,
                "--user", "pi");
        assertEquals(2, noPassword.exit());
        assertTrue(noPassword.out().contains("set ORBIT_SETUP_PASSWORD"), noPassword.out());
    }

    @Test
    void settingsKeepTheThemeAndForgetTheDeviceUnlessRemembered(@TempDir Path home) throws Exception {
        // Settings lives under user.home, so the test points it at a temporary folder and restores
        // the real one in finally.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Settings s = new Settings();
            s.theme = "dark";
            s.host = "10.0.0.9";
            s.user = "pi";
            s.keyPath = "/keys/id";
            // With rememberDevice false, save keeps the theme, but host, user and key path load
            // back empty.
            s.rememberDevice = false;
            s.save();
            Settings loaded = Settings.load();
            assertTrue(loaded.dark());
            assertEquals("", loaded.host);
            assertEquals("", loaded.user);
            assertEquals("", loaded.keyPath);

            // With rememberDevice on, the host survives a save and load.
            loaded.rememberDevice = true;
            loaded.host = "10.0.0.9";
            loaded.save();
            assertEquals("10.0.0.9", Settings.load().host);

            // An unknown platform id still loads and maps to LINUX, and text that is not JSON
            // loads defaults, with dark() false, instead of failing.
            Files.writeString(Settings.file(), "{\"platform\": \"toaster\"}");
            assertEquals(Platform.LINUX, Platform.fromId(Settings.load().platform));
            Files.writeString(Settings.file(), "{ not json");
            assertFalse(Settings.load().dark());
        } finally {
            System.setProperty("user.home", realHome);
        }
    }
}

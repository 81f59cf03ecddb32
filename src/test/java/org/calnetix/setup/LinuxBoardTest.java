/*
 * Tests the check and find commands and the device clock checks against a board reached over SSH
 * at StandIns.BOARD as user pi. Each test gets its own user.home, set before it and restored
 * after, so known_hosts starts empty; a child JVM from StandIns.program receives that home through
 * -Duser.home. The check tests read the child's combined output and exit code. The clock test
 * opens a DeviceSession directly, moves the board's clock and reads the resulting report from
 * DeviceChecks.run.
 */
package org.calnetix.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.calnetix.setup.device.Check;
import org.calnetix.setup.device.DeviceChecks;
import org.calnetix.setup.device.DeviceReport;
import org.calnetix.setup.device.DeviceSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** check, find and the clock fix, against the LAN stand-in (stubs/lan/start). */
class LinuxBoardTest {

    /** A home of its own, so known_hosts starts empty (the stand-in's host key is new each start). */
    @TempDir
    Path home;
    /**
     * The user.home in effect before each test, put back after it.
     */
    String realHome;

    @BeforeEach
    void ownHome() {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void checkReportsAReadyBoard() throws Exception {
        // The password reaches the child only through the ORBIT_SETUP_PASSWORD variable.
        StandIns.Run run = StandIns.program(Map.of("ORBIT_SETUP_PASSWORD", "raspberry"), List.of(),
                "check", "--host", StandIns.BOARD, "--user", "pi");
        assertEquals(0, run.exit(), run.out());
        // A first connection with an empty known_hosts records the board's ed25519 key under its
        // address.
        assertTrue(Files.readString(home.resolve(".ssh/known_hosts")).startsWith(StandIns.BOARD + " ssh-ed25519 "));
        // Each line is a status prefix plus the start of a check's text. Memory and Disk values
        // vary, so only their beginnings are matched.
        for (String line : List.of("[  ok  ] Architecture: arm64", "[  ok  ] Memory: ", "[  ok  ] Disk: ",
                "[  ok  ] sudo works for user \"pi\"", "[  ok  ] Internet access on the device", "[ note ] ")) {
            assertTrue(run.out().contains(line), line + " in\n" + run.out());
        }
        // Takes the last line of the stripped output; orElse covers empty output.
        String last = run.out().strip().lines().reduce((a, b) -> b).orElse("");
        // The final line expected depends on whether /usr/gravity exists on the machine running
        // the test.
        if (Files.exists(Path.of("/usr/gravity"))) {
            assertTrue(last.matches("Orbit OS .* is installed, running\\."), last);
        } else {
            assertEquals("Orbit OS is not installed.", last);
        }
    }

    @Test
    void checkWithAWrongPasswordFails() throws Exception {
        // A wrong password gives exit code 2 and a message that names the host.
        StandIns.Run run = StandIns.program(Map.of("ORBIT_SETUP_PASSWORD", "wrong"), List.of(),
                "check", "--host", StandIns.BOARD, "--user", "pi");
        assertEquals(2, run.exit());
        assertTrue(run.out().contains("could not check " + StandIns.BOARD + ": "), run.out());
    }

    @Test
    void checkRefusesABoardWhoseHostKeyChanged() throws Exception {
        // Another key kept for the board's address, as when something else answers in its place.
        String otherKey = Files.readString(Path.of("/run/orbit-lan/pi_key.pub")).split(" ")[1];
        Files.createDirectories(home.resolve(".ssh"));
        // Pins the board's address to that other key, so the board's own key no longer matches;
        // check must stop with exit code 2 and mention the host key.
        Files.writeString(home.resolve(".ssh/known_hosts"), StandIns.BOARD + " ssh-ed25519 " + otherKey + "\n");
        StandIns.Run run = StandIns.program(Map.of("ORBIT_SETUP_PASSWORD", "raspberry"), List.of(),
                "check", "--host", StandIns.BOARD, "--user", "pi");
        assertEquals(2, run.exit(), run.out());
        assertTrue(run.out().contains("host key"), run.out());
    }

    @Test
    void findListsTheBoardOnItsLan() throws Exception {
        // Only ever inside orbit-pc, whose one link leads to the board.
        StandIns.Run run = StandIns.program(Map.of(), List.of("ip", "netns", "exec", "orbit-pc"), "find");
        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("Looking on 10.78.0.0/24"), run.out());
        // A found line starts with the address, names the .local host and ends with the service
        // label.
        assertTrue(run.out().lines().anyMatch(l -> l.startsWith("10.78.0.2 ")
                && l.contains("raspberrypi.local") && l.endsWith("SSH - Raspberry Pi")), run.out());
    }

    @Test
    void aWrongClockIsNotedAndSetFromThisComputer() throws Exception {
        // Connects without the child JVM, to set and read the board's clock directly.
        try (DeviceSession session = DeviceSession.connect(StandIns.BOARD, 22, "pi", "raspberry")) {
            // 185 minutes behind is 3 h 05 min, and the title reads "3 hours behind", so the extra
            // 5 minutes are dropped.
            DeviceChecks.setClock(session, Instant.now().minus(Duration.ofMinutes(185)));
            Check clock = clockCheck(DeviceChecks.run(session, Instant.now()));
            assertEquals("W-CLOCK-01", clock.code());
            assertEquals(Check.Action.SET_CLOCK, clock.action());
            assertEquals("Device clock is 3 hours behind", clock.title());

            // Setting the clock back to now returns the check to OK.
            DeviceChecks.setClock(session, Instant.now());
            assertEquals(Check.Level.OK, clockCheck(DeviceChecks.run(session, Instant.now())).level());
        }
    }

    /**
     * Picks the first check whose title contains "lock" or "time", which covers both the warning
     * title and the OK title. orElseThrow fails the test if none matches.
     */
    private static Check clockCheck(DeviceReport report) {
        return report.checks().stream().filter(c -> c.title().contains("lock") || c.title().contains("time"))
                .findFirst().orElseThrow();
    }
}

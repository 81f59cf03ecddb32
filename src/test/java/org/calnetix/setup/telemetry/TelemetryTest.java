/*
 * Tests Telemetry against a release server process started fresh for each test over a temporary
 * folder. There each post is appended as one JSON line to events.jsonl, and a report is written as
 * report-<installId>.txt. Events are held until release and then leave in order, each post
 * carrying the install id. close adds a cancelled step unless the run ended with LAUNCHER_OK. With
 * statistics off nothing is posted and sendReport returns that reason. A failure report has the
 * given strings and a password value replaced with [removed], and is cut to its tail within
 * MAX_REPORT_BYTES.
 */
package org.calnetix.setup.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.calnetix.setup.StandIns;
import org.calnetix.setup.device.Arch;
import org.calnetix.setup.device.Check;
import org.calnetix.setup.device.DeviceReport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Statistics and the failure report, posted to the release server stand-in. */
class TelemetryTest {

    @TempDir
    Path folder;
    StandIns.Started server;
    URI base;

    @BeforeEach
    void serve() throws IOException {
        server = StandIns.certserver(folder);
        base = URI.create(StandIns.base(server));
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Reads events.jsonl, one JSON object per post; a missing file means nothing was posted.
     */
    private List<JsonObject> posted() throws IOException {
        Path events = folder.resolve("events.jsonl");
        return !Files.exists(events) ? List.of()
                : Files.readAllLines(events).stream().map(l -> JsonParser.parseString(l).getAsJsonObject()).toList();
    }

    private static String step(JsonObject post) {
        // Each post carries an events array, and the step of its first event names the post.
        return post.getAsJsonArray("events").get(0).getAsJsonObject().get("step").getAsString();
    }

    @Test
    void eventsWaitForReleaseThenLeaveInOrderWithWhitelistedFields() throws Exception {
        // Statistics on, log lines discarded.
        Telemetry t = new Telemetry(base, () -> true, line -> { });
        t.step(Telemetry.APP_OPENED);
        // Its fields are checked below: architecture, RAM and previous version must be posted,
        // while the board name and kernel must be dropped.
        t.device(new DeviceReport(Arch.ARM64, "aarch64", "192.168.1.20", "Debian", "6.1.0-rpi7 #1 SMP",
                3906, List.of(), new DeviceReport.Existing(true, true, "0.20261101.1"), "debian", "13",
                "a".repeat(64), "raspberrypi"));
        t.step(Telemetry.DEVICE_CONNECTED);
        // Waits 300 ms so that any early send would have time to arrive; nothing may be posted
        // before release.
        Thread.sleep(300);
        assertEquals(List.of(), posted());

        t.release();
        t.step(Telemetry.CHECKS_PASSED);
        // By the time close returns, all four posts are in the file: the three steps and a final
        // cancelled one, because this run did not finish.
        t.close();
        List<JsonObject> posts = posted();
        assertEquals(List.of("app_opened", "device_connected", "checks_passed", "cancelled"),
                posts.stream().map(TelemetryTest::step).toList());
        assertTrue(posts.stream().allMatch(p -> p.get("install_id").getAsString().equals(t.installId())));
        assertTrue(posts.get(0).has("app_version") && posts.get(0).has("host_os"));
        JsonObject device = posts.get(1).getAsJsonObject("device");
        assertEquals("arm64", device.get("architecture").getAsString());
        // Board and kernel values that fail their shape checks are left out of the device object,
        // not sent.
        assertFalse(device.has("board"), "a board name that looks like an address is dropped");
        assertFalse(device.has("kernel"), "a kernel string outside its shape is dropped");
        assertEquals(3906, device.get("ram_mb").getAsInt());
        assertEquals("0.20261101.1", posts.get(1).get("previous_version").getAsString());
    }

    @Test
    void nothingLeavesWithStatisticsOffOrAfterAFinishedRun() throws Exception {
        Telemetry off = new Telemetry(base, () -> false, line -> { });
        // Even after release, a supplier returning false keeps every event from being posted, and
        // sendReport answers with the reason instead of null.
        off.release();
        off.step(Telemetry.APP_OPENED);
        off.close();
        assertEquals("statistics are off", off.sendReport("log", List.of()).get());

        Telemetry done = new Telemetry(base, () -> true, line -> { });
        done.release();
        done.step(Telemetry.LAUNCHER_OK);
        done.close();
        // A run that ended with LAUNCHER_OK posts no cancelled step on close.
        assertEquals(List.of("launcher_ok"), posted().stream().map(TelemetryTest::step).toList());
    }

    @Test
    void theReportIsCleanedOfSecretsAndCutToItsTail() throws Exception {
        Telemetry t = new Telemetry(base, () -> true, line -> { });
        t.release();
        // A FAILED step with its code is what makes canReport true.
        t.step(Telemetry.FAILED, "E-INST-01", "run", null);
        assertTrue(t.canReport());
        // The first two lines, with an address, a user and a password, are followed by
        // MAX_REPORT_BYTES of x, so only the tail can survive the cut.
        String log = "connected to 10.77.0.2 as pi-admin\nsudo password: hunter2\n" + "x".repeat(Telemetry.MAX_REPORT_BYTES)
                + "\nlast line from 10.77.0.2\n";
        // null from get() means the report was accepted.
        assertNull(t.sendReport(log, List.of("10.77.0.2", "pi-admin")).get());
        String report = Files.readString(folder.resolve("report-" + t.installId() + ".txt"));
        // The cut is marked by a leading "[…]" line; "…" is 3 bytes in UTF-8, and the whole
        // report, marker included, must still fit in MAX_REPORT_BYTES.
        assertTrue(report.startsWith("[…]\n"), report.substring(0, 10));
        assertTrue(report.endsWith("\nlast line from [removed]\n"));
        assertTrue(report.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= Telemetry.MAX_REPORT_BYTES);

        // clean replaces each listed string with [removed], and it also removes the value after
        // password= even though that value is not in the list.
        String small = Telemetry.clean("login pi-admin@10.77.0.2, password=hunter2 ok", List.of("10.77.0.2", "pi-admin", "x"));
        assertEquals("login [removed]@[removed], password=[removed] ok", small);
        t.close();
    }
}

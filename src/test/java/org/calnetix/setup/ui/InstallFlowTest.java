/*
 * Runs one install flow twice against the board host from StandIns. The first run uses a release
 * file whose script prints to stderr and exits with 3, and it must end in an InstallFailure at the
 * RUN phase that quotes that line. The second run first copies a working installer over the same
 * file, then starts again from the phase the failure names. For both runs, user.home points at a
 * temporary folder, so known_hosts begins empty. A listener records every finished phase, so the
 * final list shows how the two runs add up.
 */
package org.calnetix.setup.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.calnetix.setup.StandIns;
import org.calnetix.setup.device.Arch;
import org.calnetix.setup.install.InstallFailure;
import org.calnetix.setup.install.InstallFlow;
import org.calnetix.setup.install.Phase;
import org.calnetix.setup.release.LocalReleaseSource;
import org.calnetix.setup.release.Release;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An install on the LAN stand-in's board, joined as InstallScreen joins it. */
class InstallFlowTest {

    @Test
    void aFailedInstallerIsQuotedAndTheRetryInstalls(@TempDir Path releases, @TempDir Path home) throws Exception {
        // The property is JVM-wide, so it is saved here and put back in finally; otherwise the
        // temporary folder would carry into later tests.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());  // known_hosts starts empty
        try {
            install(releases);
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    private static void install(Path releases) throws Exception {
        Path run = releases.resolve("orbit-os-installer-arm64-0.20261201.3.run");
        // The script prints one line to stdout and one to stderr, then exits with status 3, so the
        // install breaks in the RUN phase.
        Files.writeString(run, "echo 'preparing'\necho 'no space left on /usr/gravity' >&2\nexit 3\n");
        WizardState state = new WizardState();
        state.host = StandIns.BOARD;
        state.user = "pi";
        state.password = "raspberry".toCharArray();
        LocalReleaseSource source = new LocalReleaseSource(releases);
        // The folder holds only the file written above, so the first ARM64 release is that
        // version.
        Release release = source.list(Arch.ARM64).get(0);
        List<Phase> done = new ArrayList<>();
        // The same flow object is run twice, and the done list collects phases from both runs.
        InstallFlow flow = new InstallFlow(state::connect, source, release, state.host, InstallFlow.Timing.NORMAL,
                new InstallFlow.Listener() {
                    @Override public void started(Phase phase) { }
                    @Override public void progress(Phase phase, double fraction) { }
                    // Only finished calls are recorded, and the expected list below relies on the
                    // failed RUN never reaching finished.
                    @Override public void finished(Phase phase, Duration took) { done.add(phase); }
                    @Override public void log(String line) { }
                });

        InstallFailure failure = assertThrows(InstallFailure.class, () -> flow.run(Phase.DOWNLOAD));
        assertEquals("E-INST-01", failure.code());
        assertEquals(Phase.RUN, failure.phase());
        // The advice must quote the installer's stderr line in typographic quotes; the advice is
        // passed as the message so a mismatch shows it.
        assertTrue(failure.advice().contains("“no space left on /usr/gravity”"), failure.advice());

        // The fixed installer takes the failed one's place; the retry copies it again.
        Files.copy(Path.of("stubs/orbit-os/orbit-os-installer.run"), run,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        InstallFlow.Outcome outcome = flow.run(failure.phase().retryFrom());
        assertEquals("0.20261201.3", outcome.version());
        assertEquals("http://10.77.0.2/", outcome.launcherUrl());
        // The first run finished DOWNLOAD and COPY before RUN failed. The retry from RUN's
        // retryFrom finishes COPY, RUN, RESTART and LAUNCHER, so COPY appears twice and the failed
        // RUN appears once.
        assertEquals(List.of(Phase.DOWNLOAD, Phase.COPY, Phase.COPY, Phase.RUN, Phase.RESTART, Phase.LAUNCHER), done);
    }
}

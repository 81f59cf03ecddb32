package org.calnetix.setup.install;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.calnetix.setup.device.DeviceChecks;
import org.calnetix.setup.device.DeviceSession;
import org.calnetix.setup.release.LocalReleaseSource;
import org.calnetix.setup.release.Release;
import org.calnetix.setup.release.ReleaseSource;

/**
 * One install attempt, top to bottom: Download → Copy → Run → Restart → Launcher.
 *
 * It talks to the device only through a {@link Connector} and fetches the release only through the
 * chosen {@link ReleaseSource}. Every step surfaces through the {@link Listener}.
 */
public final class InstallFlow {

    /** Where the installer is uploaded on the device. */
    static final String REMOTE_DIR = "/var/tmp";

    /** Opens a fresh login to the device; each phase uses its own. */
    @FunctionalInterface
    public interface Connector {
        DeviceSession open() throws IOException;
    }

    public interface Listener {
        /** A phase begins. */
        void started(Phase phase);

        /** Progress within the phase: a fraction in [0, 1], or a negative value where nothing is known. */
        void progress(Phase phase, double fraction);

        /** A phase finished, with the time it took. */
        void finished(Phase phase, Duration took);

        /** A log line (the installer's own output, checksum, restart facts). */
        void log(String line);
    }

    /**
     * @param version  the installed release version; null when it could not be read
     * @param took     total time from flow start
     */
    public record Outcome(String version, String launcherUrl, Duration took) {}

    /** Waiting budgets for the restart and Launcher phases. */
    public record Timing(Duration rebootGrace, Duration rebootLimit, Duration launcherLimit, Duration poll) {

        public static final Timing NORMAL = new Timing(
                Duration.ofSeconds(15), Duration.ofMinutes(5), Duration.ofMinutes(3), Duration.ofSeconds(5));
    }

    private final Connector connector;
    private final ReleaseSource source;
    private final Release release;
    private final String host;
    private final Timing timing;
    private final Listener listener;
    private final long startedNanos = System.nanoTime();

    private Path local;

    // The last lines of installer output, quoted when the installer fails.
    private final Deque<String> tail = new ArrayDeque<>();

    public InstallFlow(
            Connector connector,
            ReleaseSource source,
            Release release,
            String host,
            Timing timing,
            Listener listener) {
        this.connector = connector;
        this.source = source;
        this.release = release;
        this.host = host;
        this.timing = timing;
        this.listener = listener;
    }

    /** The Launcher's address over plain HTTP on port 80; IPv6 literals get brackets. */
    public static String launcherUrl(String host) {
        String h = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return "http://" + h + "/";
    }

    /**
     * Runs every phase in order, starting at {@code from}.
     *
     * @param from the phase to (re)start from
     * @throws InstallFailure   a phase failed, with its code and advice
     * @throws InterruptedException the run was interrupted while waiting
     */
    public Outcome run(Phase from) throws InstallFailure, InterruptedException {
        String version = null;
        for (Phase phase : Phase.values()) {
            if (phase.compareTo(from) < 0) {
                continue;
            }
            long t0 = System.nanoTime();
            listener.started(phase);
            switch (phase) {
                case DOWNLOAD -> download();
                case COPY -> copy();
                case RUN -> runInstaller();
                case RESTART -> restart();
                case LAUNCHER -> version = launcher();
            }
            listener.finished(phase, Duration.ofNanos(System.nanoTime() - t0));
        }
        return new Outcome(version, launcherUrl(host), Duration.ofNanos(System.nanoTime() - startedNanos));
    }

    private void download() throws InstallFailure {
        listener.log("Getting " + release.fileName() + " (" + mb(release.sizeBytes()) + ") from " + source.describe());
        try {
            local = source.fetch(release, n -> listener.progress(Phase.DOWNLOAD, fraction(n)));
        } catch (ReleaseSource.ChecksumMismatch e) {
            throw new InstallFailure(Phase.DOWNLOAD, "E-DL-02",
                    "The installer is not the expected file.",
                    "Try again. If it happens again, report it: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new InstallFailure(Phase.DOWNLOAD, "E-DL-01",
                    "The installer could not be obtained.",
                    "Check this computer's internet connection and try again. " + e.getMessage(), e);
        }
        // Without a published checksum, log the computed one and say it was not verified.
        if (release.sha256().isEmpty()) {
            try {
                listener.log("SHA-256 " + LocalReleaseSource.sha256(local, null)
                        + " (no checksum published; downloaded over HTTPS from " + source.describe() + ")");
            } catch (IOException e) {
                listener.log("Could not compute the SHA-256: " + e.getMessage());
            }
        } else {
            listener.log("SHA-256 ok: " + release.sha256());
        }
    }

    /** Uploads the installer to the device over SCP; nothing runs as root yet. */
    private void copy() throws InstallFailure {
        String remote = remotePath();
        try (DeviceSession session = connector.open()) {
            listener.log("Connected to " + host);
            session.prepareForLongOperation();
            session.upload(local, remote, n -> listener.progress(Phase.COPY, fraction(n)));
            listener.log("Copied to " + remote);
        } catch (IOException e) {
            throw new InstallFailure(Phase.COPY, "E-UP-01",
                    "The installer could not be copied to the device.",
                    "Check the device is on and on the network, and that it has free space, then try again. "
                            + e.getMessage(), e);
        }
    }

    private void runInstaller() throws InstallFailure {
        listener.progress(Phase.RUN, -1); // indeterminate: the installer reports no percentage
        int exit;
        try (DeviceSession session = connector.open()) {
            session.prepareForLongOperation(); // the install runs for minutes
            listener.log("$ sudo sh " + remotePath() + " -- -v --yes --no-reboot");
            exit = session.runInstaller(remotePath(), line -> {
                remember(line);
                listener.log("[installer] " + line);
            });
        } catch (DeviceSession.SudoPasswordRejected e) {
            throw new InstallFailure(Phase.RUN, "E-SUDO-01",
                    "sudo on the device did not accept the password.",
                    "Go back to Device and enter the password sudo asks for.", e);
        } catch (IOException e) {
            throw new InstallFailure(Phase.RUN, "E-INST-01",
                    "The connection was lost while the installer ran.",
                    "Check the device and try again. " + e.getMessage(), e);
        }
        if (exit != 0) {
            throw new InstallFailure(Phase.RUN, "E-INST-01",
                    "The installer stopped with status " + exit + ".",
                    "The log says why" + (tail.isEmpty() ? "." : ": “" + tail.peekLast() + "”.")
                            + " On the device, the full log is /var/log/orbit-os-install.log.",
                    null);
        }
        listener.log("The installer finished.");
    }

    // ---- Restart: this app's own step (the installer runs with --no-reboot) --------------------

    /**
     * Issues a detached reboot, waits the grace period, then polls until an SSH login succeeds or
     * the reboot limit passes.
     */
    private void restart() throws InstallFailure, InterruptedException {
        listener.progress(Phase.RESTART, -1);
        try (DeviceSession session = connector.open()) {
            session.rebootDetached();
        } catch (IOException e) {
            throw new InstallFailure(Phase.RESTART, "E-BOOT-01",
                    "The device could not be restarted.",
                    "Restart it by hand, then try again. " + e.getMessage(), e);
        }
        listener.log("Restarting — waiting for the device to come back…");
        long t0 = System.nanoTime();
        Thread.sleep(timing.rebootGrace().toMillis());
        long deadline = t0 + timing.rebootLimit().toNanos();
        IOException last = null;
        while (System.nanoTime() < deadline) {
            try (DeviceSession session = connector.open()) {
                listener.log("The device answers on SSH after "
                        + Duration.ofNanos(System.nanoTime() - t0).toSeconds() + " s");
                return; // reachability is the whole claim; the Launcher phase proves the rest
            } catch (IOException e) {
                last = e;
                Thread.sleep(timing.poll().toMillis());
            }
        }
        throw new InstallFailure(Phase.RESTART, "E-BOOT-01",
                "The device did not come back within " + timing.rebootLimit().toMinutes() + " minutes.",
                "Check the device is on and on the network, then try again."
                        + (last == null ? "" : " Last attempt: " + last.getMessage()), last);
    }

    // ---- Launcher: the HTTP proof, then one SSH read for the version string --------------------

    /**
     * Polls the Launcher page until it answers below HTTP 400 or the limit passes, then reads the
     * installed version over SSH. A failure to read the version is only logged.
     */
    private String launcher() throws InstallFailure, InterruptedException {
        listener.progress(Phase.LAUNCHER, -1);
        String url = launcherUrl(host);
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        long deadline = System.nanoTime() + timing.launcherLimit().toNanos();
        String lastProblem = "no answer";
        while (true) {
            try {
                HttpResponse<Void> r = http.send(
                        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).GET().build(),
                        HttpResponse.BodyHandlers.discarding());
                if (r.statusCode() < 400) {
                    listener.log("GET " + url + " → " + r.statusCode() + " (Launcher)");
                    break;
                }
                lastProblem = "HTTP " + r.statusCode();
            } catch (IOException e) {
                lastProblem = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            if (System.nanoTime() > deadline) {
                throw new InstallFailure(Phase.LAUNCHER, "E-LAUNCH-01",
                        "Orbit OS does not answer at " + url + ".",
                        "Wait a minute and try again. If it still does not answer, send the install report. ("
                                + lastProblem + ")",
                        null);
            }
            Thread.sleep(timing.poll().toMillis());
        }
        String version = installedVersion();
        listener.log("Orbit OS " + (version == null ? "(version unknown)" : version) + " is running.");
        return version;
    }

    /**
     * Reads {@code version} from /usr/gravity/system/etc/os-release.json as root over SSH.
     * Best-effort: any failure is logged and yields null.
     */
    private String installedVersion() {
        try (DeviceSession session = connector.open()) {
            DeviceSession.Result r = session.runAsRoot(
                    "cat " + DeviceChecks.OS_RELEASE_JSON + " 2>/dev/null");
            if (r.ok()) {
                return JsonParser.parseString(r.output().trim()).getAsJsonObject()
                        .get("version").getAsString();
            }
        } catch (IOException | RuntimeException e) {
            listener.log("Could not read the installed version: " + e.getMessage());
        }
        return null;
    }

    private String remotePath() {
        return REMOTE_DIR + "/" + release.fileName();
    }

    private double fraction(long bytes) {
        return release.sizeBytes() <= 0 ? -1 : Math.min(1.0, (double) bytes / release.sizeBytes());
    }

    private void remember(String line) {
        tail.addLast(line);
        while (tail.size() > 20) {
            tail.removeFirst();
        }
    }

    private static String mb(long bytes) {
        return Math.max(1, Math.round(bytes / 1_048_576.0)) + " MB";
    }
}

/*
 * Collects install-wizard events as small JSON documents and posts them, plus an optional cleaned
 * failure report, to a statistics endpoint. Callers attach fields with newRun, device, board and
 * target; each step call then wraps those fields with the install id and one event, and clears
 * them so the next event starts empty. Until release is called, finished documents wait in held;
 * after that they go straight to send. Every post runs on one single-thread worker, so events and
 * the report leave in the order they were queued. close ends an unfinished run with a cancelled
 * event and waits briefly for that worker.
 */
package org.calnetix.setup.telemetry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.calnetix.setup.BuildInfo;
import org.calnetix.setup.device.DeviceReport;

/**
 * Usage statistics.
 *
 * <p>Each event is one small JSON document posted to {@code base}. Events raised before
 * {@link #release()} are held back and sent when it is called. The {@code enabled} switch is
 * read again for every send; while it is off nothing is sent.
 *
 * <p>Free strings are only attached when they match a whitelist shape, and the board and
 * kernel names are refused if they look like an IP address. The device id is a SHA-256 hash
 * of the board's MAC, never the MAC itself. The installation id is a random key generated
 * for each run.
 *
 * <p>The failure report carries the installer log. Before it is sent it is cleaned: every
 * secret given to {@link #clean} is replaced by {@code [removed]}, password values are
 * removed, and an oversized log is cut to its tail.
 *
 * <p>Sends are fire-and-forget: a failure is only written to the log.
 */
public final class Telemetry {

    /**
     * Values for an event's step field; step treats LAUNCHER_OK, FAILED, CHECKS_BLOCKED and
     * CANCELLED as the end of a run.
     */
    public static final String APP_OPENED = "app_opened";
    public static final String DEVICE_CONNECTED = "device_connected";
    public static final String CHECKS_PASSED = "checks_passed";
    public static final String CHECKS_BLOCKED = "checks_blocked";
    public static final String INSTALL_CLICKED = "install_clicked";
    public static final String DOWNLOADED = "downloaded";
    public static final String COPIED = "copied";
    public static final String INSTALLER_FINISHED = "installer_finished";
    public static final String LAUNCHER_OK = "launcher_ok";
    public static final String FAILED = "failed";
    public static final String CANCELLED = "cancelled";

    /** The failure report keeps at most this many bytes of the log. */
    static final int MAX_REPORT_BYTES = 256 * 1024;

    /**
     * Used as the connect timeout and as the per-request timeout for events; the failure report
     * uses its own 20-second timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** Whitelist shapes: a free string that does not match one of these was not meant to leave. */
    private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z.+-]{1,32}");
    /**
     * Accepts dotted numbers with up to four parts and an optional suffix, e.g. "2.1.0-rc1"
     * passes, while "v2.1" fails because it must start with a digit.
     */
    private static final Pattern OS_VERSION = Pattern.compile("[0-9]+(\\.[0-9]+){0,3}([-+][0-9A-Za-z.-]+)?");
    private static final Pattern ARCH = Pattern.compile("[a-z0-9_]{1,16}");
    private static final Pattern DISTRO = Pattern.compile("[a-z0-9._-]{1,32}");
    private static final Pattern DISTRO_VERSION = Pattern.compile("[0-9A-Za-z._-]{1,32}");
    private static final Pattern KERNEL = Pattern.compile("[0-9A-Za-z._+~-]{1,64}");
    /**
     * "E-USB-01" matches; a code such as "W-PSRAM-01" does not, so step drops it.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("E-[A-Z]+-[0-9]{2}");
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");
    /**
     * Used with find, so a match anywhere refuses the whole string; two or more colons with
     * optional hex groups count as an address, so a string holding "::" is refused too.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "\\b\\d{1,3}(\\.\\d{1,3}){3}\\b|[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,}");

    /**
     * Trailing slashes are stripped, so the paths appended in send and sendReport never produce a
     * double slash; null means no request is ever made.
     */
    private final URI base;
    private final BooleanSupplier enabled;
    private final Consumer<String> log;
    private final HttpClient http;
    /**
     * Daemon thread, so pending posts never keep the JVM alive; being single-threaded also keeps
     * the posting order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "telemetry");
        t.setDaemon(true);
        return t;
    });

    /**
     * Replaced by every newRun; read under the lock because sendReport captures it for the report
     * URL.
     */
    private String installId;
    /**
     * Set once by release and never cleared, so a second release does nothing.
     */
    private boolean released;
    /** Events raised before {@link #release()} - nothing leaves while they accumulate. */
    private final List<JsonObject> held = new ArrayList<>();
    /** Fields attached since the last event - carried by the next event. */
    private JsonObject details = new JsonObject();
    /**
     * True after a non-terminal step and false after a terminal one; close only sends CANCELLED
     * while it is true.
     */
    private boolean open;
    /** The last reported step was a failure or a blocked device - the failure report flag. */
    private boolean reportable;

    /**
     * A sender that holds every event until {@link #release()} and then posts to
     * {@code base} (null means nothing ever leaves). {@code enabled} is read again for
     * every event. A fresh installation id is assigned immediately.
     */
    public Telemetry(URI base, BooleanSupplier enabled, Consumer<String> log) {
        // A base ending in "/v1//" becomes "/v1".
        this.base = base == null ? null : URI.create(base.toString().replaceAll("/+$", ""));
        this.enabled = enabled;
        this.log = log;
        this.http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // The constructor calls newRun so the first run already has an install id and the
        // app_version/host_os attachments.
        newRun();
    }

    /** A sender that sends nothing at all - for callers and tests with no endpoint. */
    public static Telemetry none() {
        return new Telemetry(null, () -> false, line -> {});
    }

    /** The installation id - a random key, not the computer. */
    public synchronized String installId() {
        return installId;
    }

    /** Permit delivery: the held events are sent now, later ones as they are raised. */
    public void release() {
        final List<JsonObject> retained;
        synchronized (this) {
            if (released) return;
            released = true;
            // The held list is copied, cleared and queued under the lock, so a step raised
            // meanwhile waits and is queued after them; send only queues work on the worker, which
            // posts the events in their raised order.
            retained = List.copyOf(held);
            held.clear();
            retained.forEach(this::send);
        }
    }

    /**
     * Start a run: fresh installation id, and no carried-over attachments - the
     * previous attachments are abandoned, not sent.
     */
    public synchronized void newRun() {
        installId = UUID.randomUUID().toString();
        details = new JsonObject();
        // Attachments set here ride on the next event only, because batch clears details after
        // each step.
        put(details, "app_version", BuildInfo.VERSION, VERSION);
        details.addProperty("host_os", hostOs(System.getProperty("os.name", "")));
        open = false;
        reportable = false;
    }

    /** Attach the wizard-side device report - counts and kernel, never addresses. */
    public synchronized void device(DeviceReport r) {
        JsonObject d = new JsonObject();
        // Falls back to the raw machine string when no Arch was recognised; put still drops it
        // unless it fits the ARCH shape.
        String arch = r.arch() != null ? r.arch().id() : r.machine();
        put(d, "architecture", arch, ARCH);
        // The board name as the board reports it has no shape to whitelist, so it is only
        // refused when it looks like an address or holds control characters. Capped, so no
        // device string can grow the document.
        String board = r.model() == null ? "" : r.model().trim();
        if (!board.isEmpty() && board.length() <= 128 && !ADDRESS.matcher(board).find()
                && board.chars().noneMatch(c -> c < 0x20 || c == 0x7F))
            d.addProperty("board", board);
        put(d, "distro", r.distro(), DISTRO);
        put(d, "distro_version", r.distroVersion(), DISTRO_VERSION);
        if (r.kernel() != null && !ADDRESS.matcher(r.kernel()).find())
            put(d, "kernel", r.kernel(), KERNEL);
        if (r.ramTotalMb() >= 0) d.addProperty("ram_mb", r.ramTotalMb());
        put(d, "id_hash", r.idHash(), HASH);
        // Replaces any device object set earlier by device or board in the same stretch between
        // events.
        details.add("device", d);
        // previous_version is only attached when an existing installation was found and its
        // version fits OS_VERSION.
        if (r.existing().installed())
            put(details, "previous_version", r.existing().version(), OS_VERSION);
    }

    /**
     * The board, once read: its architecture, a short board description, and
     * SHA-256 of its MAC under the hash field.
     */
    public synchronized void board(String arch, String board, byte[] mac) {
        JsonObject d = new JsonObject();
        put(d, "architecture", arch, ARCH);
        // Unlike device, this board string is attached after a length cap and trim only.
        if (board != null && !board.isBlank() && board.length() <= 128) {
            d.addProperty("board", board.trim());
        }
        if (mac != null && mac.length > 0) {
            try {
                // SHA-256 is required on every Java platform, so the empty catch is not expected
                // to run; a null or empty MAC simply leaves id_hash out.
                byte[] h = MessageDigest.getInstance("SHA-256").digest(mac);
                put(d, "id_hash", HexFormat.of().formatHex(h), HASH);
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        details.add("device", d);
    }

    /** The version about to be installed, once downloaded. */
    public synchronized void target(String version) {
        put(details, "target_version", version, OS_VERSION);
    }

    public void step(String step) {
        step(step, null, null, null);
    }

    /** One event on the wizard timeline, carrying the fields attached since the last one. */
    public void step(String step, String errorCode, String phase, Duration took) {
        JsonObject e = new JsonObject();
        e.addProperty("step", step);
        // Truncated to whole seconds, e.g. an ISO instant ending in ":07Z" with no fraction.
        e.addProperty("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // A negative duration is dropped rather than sent.
        if (took != null && !took.isNegative()) e.addProperty("duration_ms", took.toMillis());
        if (errorCode != null && ERROR_CODE.matcher(errorCode).matches()) {
            e.addProperty("error_code", errorCode);
        }
        // A phase such as "Copy" is sent as "copy".
        if (phase != null && !phase.isEmpty()) e.addProperty("phase", phase.toLowerCase(Locale.ROOT));

        JsonObject batch;
        synchronized (this) {
            // The event is built outside the lock; only the run-state flags, the batch and the
            // held list are touched inside it.
            boolean ends = step.equals(LAUNCHER_OK) || step.equals(FAILED)
                    || step.equals(CHECKS_BLOCKED) || step.equals(CANCELLED);
            open = !ends;
            // CANCELLED leaves reportable as it was, so a failure followed by a cancel still lets
            // the report be offered.
            if (!step.equals(CANCELLED)) {
                reportable = step.equals(FAILED) || step.equals(CHECKS_BLOCKED);
            }
            // batch consumes the current attachments while still holding the lock, so two
            // concurrent steps never carry the same fields.
            batch = batch(e);
            // Before release the document is kept, not sent; its content is fixed now, with the
            // attachments of this moment.
            if (!released) {
                held.add(batch);
                return;
            }
        }
        send(batch);
    }

    /**
     * One event's body: a copy of everything attached since the previous body, and
     * the attachments cleared. Callers hold the lock.
     */
    private JsonObject batch(JsonObject event) {
        // The copy includes every attachment since the last event; afterwards only install_id and
        // the next event are certain to appear.
        JsonObject b = details.deepCopy();
        b.addProperty("install_id", installId);
        JsonArray events = new JsonArray();
        events.add(event);
        b.add("events", events);
        details = new JsonObject();
        return b;
    }

    /** Send a cancelled event if the run never reached a terminal step, then stop the worker. */
    public void close() {
        final boolean cancel;
        // Only a released run in progress is cancelled; a run that ended or never released sends
        // nothing.
        synchronized (this) { cancel = open && released; }
        if (cancel) step(CANCELLED);
        // After shutdown the worker accepts no more tasks, so close is meant to be the last call.
        worker.shutdown();
        try {
            worker.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** May the failure report be offered for this run? */
    public synchronized boolean canReport() {
        // Requires an endpoint, a released sender, a run whose last non-cancel step was FAILED or
        // CHECKS_BLOCKED, and the switch on right now.
        return base != null && released && reportable && enabled.getAsBoolean();
    }

    /**
     * Send the failure report - the log {@link #clean}ed of every {@code secrets} and of
     * password values.
     *
     * @return null when the report arrived, otherwise a message saying why not.
     */
    public CompletableFuture<String> sendReport(String installLog, List<String> secrets) {
        String id;
        // The id is captured before the async work, so a newRun that starts meanwhile does not
        // change which run the report belongs to.
        synchronized (this) { id = installId; }
        if (base == null || !enabled.getAsBoolean()) {
            return CompletableFuture.completedFuture("statistics are off");
        }
        // Cleaning runs on the calling thread before queuing.
        String body = clean(installLog, secrets);
        // Runs on the same worker as the events, so it goes after every event already queued.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(
                                base + "/installs/" + id + "/report"))
                        .timeout(Duration.ofSeconds(20))
                        .header("User-Agent", "CalneTixInstaller/" + BuildInfo.VERSION)
                        .header("Content-Type", "text/plain; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build(), HttpResponse.BodyHandlers.ofString());
                // Only 200 counts as arrived; any other status becomes the returned message, e.g.
                // "the server answered 503".
                return r.statusCode() == 200 ? null
                        : "the server answered " + r.statusCode();
            } catch (IOException e) {
                return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "interrupted";
            }
        }, worker);
    }

    /**
     * The installer log made safe to send: password values removed, every given secret
     * replaced by {@code [removed]}, and - should the log exceed the size limit - cut to
     * its tail.
     */
    static String clean(String log, List<String> secrets) {
        String out = log == null ? "" : log;
        // secrets must not be null; entries that are null or shorter than two characters are
        // skipped, since replacing a single character would mangle the whole log.
        for (String s : secrets) {
            if (s != null && s.length() >= 2) out = out.replace(s, "[removed]");
        }
        // Runs after the secrets pass; "password: abc" becomes "password: [removed]",
        // case-insensitively, up to the next whitespace.
        out = out.replaceAll("(?i)(password\\s*[:=]\\s*)\\S+", "$1[removed]");
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        // Example: a 307200-byte log starts at byte 307200 - 262144 + 64 = 45120 and keeps 262080
        // bytes; the 64-byte margin leaves room for the "[…]\n" marker.
        if (bytes.length > MAX_REPORT_BYTES) {
            String tail = new String(
                    bytes, bytes.length - MAX_REPORT_BYTES + 64, MAX_REPORT_BYTES - 64,
                    StandardCharsets.UTF_8);
            // Drops the partial first line so the tail starts at a line boundary; if there is no
            // newline the whole tail is kept.
            int nl = tail.indexOf('\n');
            out = "[…]\n" + (nl >= 0 ? tail.substring(nl + 1) : tail);
        }
        return out;
    }

    private void send(JsonObject batch) {
        if (base == null) return;
        worker.execute(() -> {
            // The switch is read when the task runs on the worker, not when it was queued, so
            // turning it off also stops events already waiting.
            if (!enabled.getAsBoolean()) return;
            try {
                HttpResponse<String> r = http.send(HttpRequest.newBuilder(
                                URI.create(base + "/installs/events"))
                        .timeout(TIMEOUT)
                        .header("User-Agent", "CalneTixInstaller/" + BuildInfo.VERSION)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                batch.toString(), StandardCharsets.UTF_8))
                        .build(), HttpResponse.BodyHandlers.ofString());
                // A refusal is logged with the server's reason, any other failure with its code.
                if (r.statusCode() == 400) {
                    log.accept("WARN statistics refused: " + r.body().trim());
                } else if (r.statusCode() != 200) {
                    log.accept("statistics not sent: HTTP " + r.statusCode());
                }
            } catch (IOException e) {
                log.accept("statistics not sent: " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * The value is trimmed and must match the rule in full; a null or non-matching value is
     * silently left out, e.g. ARCH takes "x86_64" but not "ARM64".
     */
    private static void put(JsonObject o, String name, String value, Pattern rule) {
        if (value != null && rule.matcher(value.trim()).matches()) o.addProperty(name, value.trim());
    }

    static String hostOs(String osName) {
        // Checked in this order, so "Windows 11" gives "windows", "Mac OS X" gives "macos", and
        // anything unmatched gives "other".
        String n = osName.toLowerCase(Locale.ROOT);
        if (n.contains("win")) return "windows";
        if (n.contains("mac") || n.contains("darwin")) return "macos";
        if (n.contains("linux")) return "linux";
        return "other";
    }
}

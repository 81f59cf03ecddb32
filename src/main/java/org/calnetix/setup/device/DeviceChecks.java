/*
 * Gathers facts from a device in one SSH call, probes sudo, and turns the findings into a
 * DeviceReport. run() sends the key=value script through sh -c, parses it with parse(), probes
 * root access and, where possible, reads the installed version file as root. It then hands
 * everything to evaluate(), which does no I/O. Each check method maps one fact to an ok, note or
 * fail Check with a stable code, and kb() turns missing numbers into -1, which the checks read as
 * unknown. setClock() applies the fix offered by the clock check.
 */
package org.calnetix.setup.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The preflight checks the wizard runs against a device. It reads the facts
 * in one SSH call, probes {@code sudo}, and maps every finding to a stable
 * code and a message that names the fix. The same checks run in the CLI mode.
 */
public final class DeviceChecks {

    /** Installed Orbit OS version info. */
    public static final String OS_RELEASE_JSON = "/usr/gravity/system/etc/os-release.json";

    /** Orbit OS systemd service. */
    public static final String RUNTIME_SERVICE = "orbit-os-boot";

    /** Minimum free RAM. */
    static final long MIN_FREE_RAM_MB = 256;

    /** Minimum free space in /var/tmp. */
    static final long MIN_FREE_TMP_MB = 512;

    /** Below this, the installed system leaves little room for apps. */
    static final long COMFORTABLE_FREE_TMP_MB = 1024;

    /** How far the device clock may differ from this computer's before it is called wrong. */
    static final Duration CLOCK_TOLERANCE = Duration.ofMinutes(5);

    /**
     * DT {@code compatible} vendor prefixes the shipped HAL layer supports. A
     * missing HAL is a note, not a blocker.
     */
    static final Map<String, String> HAL_VENDORS = Map.of(
            "raspberrypi", "Raspberry Pi",
            "arduino", "Arduino");

    /**
     * Everything the checks need, gathered in one SSH call. Output is
     * {@code key=value} lines; os-release lines are prefixed {@code osr.} so
     * their keys cannot collide.
     */
    static final String READ_SCRIPT = String.join("\n",
            "echo \"machine=$(uname -m)\"",
            "echo \"user=$(id -un)\"",
            "echo \"kernel=$(uname -r)\"",
            "model=$({ tr -d '\\000' < /proc/device-tree/model; } 2>/dev/null)",
            "[ -n \"$model\" ] || model=$(cat /sys/class/dmi/id/product_name 2>/dev/null)",
            "echo \"model=$model\"",
            "echo \"compatible=$({ tr '\\000' ' ' < /proc/device-tree/compatible; } 2>/dev/null)\"",
            // The device's own clock, for the date-and-time check.
            "echo \"epoch=$(date -u +%s)\"",
            "awk '/^MemTotal:/{print \"memtotal_kb=\"$2} /^MemAvailable:/{print \"memavail_kb=\"$2}' /proc/meminfo",
            "echo \"tmp_free_kb=$(df -Pk /var/tmp 2>/dev/null | awk 'NR==2{print $4}')\"",
            "command -v apt-get >/dev/null 2>&1 && echo apt=yes || echo apt=no",
            "[ -d /usr/gravity ] && echo gravity=yes || echo gravity=no",
            "echo \"service=$(systemctl is-active " + RUNTIME_SERVICE + " 2>/dev/null)\"",
            "sed 's/^/osr./' /etc/os-release 2>/dev/null",
            // The machine id (hashed before use) and the hostname.
            "echo \"machine_id=$(cat /etc/machine-id 2>/dev/null)\"",
            "echo \"hostname=$(hostname 2>/dev/null)\"",
            // Classify the device's network access to deb.debian.org:
            // ok/dns/tcp, or "unknown" when the tools to test it are missing.
            "if ! command -v getent >/dev/null 2>&1 || ! command -v timeout >/dev/null 2>&1; then echo net=unknown",
            "elif ! getent hosts deb.debian.org >/dev/null 2>&1; then echo net=dns",
            "elif timeout 6 bash -c '</dev/tcp/deb.debian.org/80' >/dev/null 2>&1; then echo net=ok",
            "else echo net=tcp; fi");

    private DeviceChecks() {
    }

    /** Runs every check. */
    public static DeviceReport run(DeviceSession session, Instant now) throws IOException {
        // The whole script is shell-quoted and run with sh -c, so its multi-line if/elif/fi and
        // its pipes reach a single shell; an IOException from this call ends run(). The script
        // strips NUL bytes from the device-tree model, falling back to the DMI product name, and
        // turns the NULs in compatible into spaces, which halVendor splits on.
        Map<String, String> facts = parse(session.output("sh -c " + DeviceSession.shellQuote(READ_SCRIPT)));

        // Probe sudo first; when it works and Orbit OS is present, read the
        // installed version as root.
        SudoResult sudo;
        String osReleaseJson = null;
        try {
            // Running "true" as root tests sudo without changing anything. A rejected password
            // surfaces as SudoPasswordRejected, and a refusal as a failed result whose output is
            // kept for the message.
            DeviceSession.Result probe = session.runAsRoot("true");
            sudo = probe.ok() ? SudoResult.OK : SudoResult.notAllowed(probe.output());
            // The version file is read only when sudo works and /usr/gravity exists; otherwise
            // osReleaseJson stays null and the version is reported as unknown.
            if (probe.ok() && "yes".equals(facts.get("gravity"))) {
                DeviceSession.Result read = session.runAsRoot("cat " + OS_RELEASE_JSON + " 2>/dev/null");
                osReleaseJson = read.ok() ? read.output() : null;
            }
        } catch (DeviceSession.SudoPasswordRejected e) {
            // A rejected password skips the version read, leaving osReleaseJson null.
            sudo = SudoResult.WRONG_PASSWORD;
        }

        return evaluate(facts, sudo, osReleaseJson, now);
    }

    /** Applies a check's offered fix: sets the device clock from this computer. */
    public static void setClock(DeviceSession session, Instant now) throws IOException {
        // date -u -s @N sets the clock to N seconds since the epoch in UTC, with N taken from the
        // Instant passed in.
        DeviceSession.Result r = session.runAsRoot("date -u -s @" + now.getEpochSecond() + " >/dev/null");
        if (!r.ok()) {
            throw new IOException("could not set the clock: " + r.output().trim());
        }
    }

    /** Outcome of the {@code sudo} probe. */
    record SudoResult(boolean ok, boolean wrongPassword, String output) {
        /**
         * There are three outcomes: ok, wrongPassword, or neither. Neither means sudo refused, and
         * output then holds its reason, trimmed by notAllowed.
         */
        static final SudoResult OK = new SudoResult(true, false, "");
        static final SudoResult WRONG_PASSWORD = new SudoResult(false, true, "");

        static SudoResult notAllowed(String output) {
            return new SudoResult(false, false, output.trim());
        }
    }

    /** Parses the {@code key=value} facts. First occurrence wins. */
    static Map<String, String> parse(String output) {
        // Insertion order is kept. Lines without '=' or starting with it are skipped, and keys and
        // values are trimmed.
        Map<String, String> facts = new LinkedHashMap<>();
        for (String line : output.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // os-release values are usually quoted.
            if (key.startsWith("osr.") && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // putIfAbsent keeps the first value when a key repeats.
            facts.putIfAbsent(key, value);
        }
        return facts;
    }

    /** SHA-256 of the device's {@code /etc/machine-id}, hex-encoded; empty when there is no id. */
    static String idHash(String machineId) {
        // The id is trimmed before hashing, so a trailing newline does not change the result. The
        // hex is lowercase and 64 characters long.
        String id = machineId.trim();
        if (id.isEmpty()) {
            return "";
        }
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            return ""; // SHA-256 is always present on the JVM
        }
    }

    /** Turns raw facts into the report. Pure. */
    static DeviceReport evaluate(Map<String, String> f, SudoResult sudo, String osReleaseJson,
            Instant now) {
        // Missing facts default to empty strings, or to -1 through kb(), so every check still
        // produces a result.
        String machine = f.getOrDefault("machine", "");
        Arch arch = Arch.fromMachine(machine);
        String model = f.getOrDefault("model", "");
        String osName = f.getOrDefault("osr.PRETTY_NAME", "");

        // The checks are added in a fixed order, and describe() prints them in that order.
        List<Check> checks = new ArrayList<>();
        checks.add(architecture(arch, machine, model));
        checks.add(hardwareSupport(f.getOrDefault("compatible", "")));
        checks.add(operatingSystem(f, osName));
        checks.add(memory(kb(f.get("memavail_kb"))));
        checks.add(disk(kb(f.get("tmp_free_kb"))));
        checks.add(sudo(sudo, f.getOrDefault("user", "")));
        checks.add(internet(f.getOrDefault("net", "unknown")));
        checks.add(clock(f.get("epoch"), now));

        // Total RAM is converted from kB to MB by integer division, keeping -1 for unknown. For
        // example, 3906552 kB gives 3815 MB.
        long ramTotal = kb(f.get("memtotal_kb"));
        return new DeviceReport(arch, machine, model, osName, f.getOrDefault("kernel", ""),
                ramTotal < 0 ? -1 : ramTotal / 1024, List.copyOf(checks),
                existing(f, osReleaseJson),
                f.getOrDefault("osr.ID", "").toLowerCase(),
                f.getOrDefault("osr.VERSION_ID", ""),
                idHash(f.getOrDefault("machine_id", "")),
                f.getOrDefault("hostname", ""));
    }

    // --- The individual checks -------------------------------------------------

    static Check architecture(Arch arch, String machine, String model) {
        // Only ARM64 passes, with the model as its detail.
        if (arch == Arch.ARM64) {
            return Check.ok("Architecture: arm64", model);
        }
        String fix = "If the board can run a 64-bit system (Raspberry Pi 3, 4, 5 and Zero 2W can),"
                + " install one, such as Raspberry Pi OS (64-bit), and check again.";
        // When called from evaluate, a non-null arch here can only be ARMV7 or ARMV6, so it gets
        // the 32-bit message E-ARCH-02.
        if (arch != null) {
            return Check.fail("E-ARCH-02",
                    "32-bit ARM (" + arch.id() + ") is not part of the Community Edition",
                    "The free Community Edition is for ARM64 (ARMv8) devices. Builds for 32-bit ARM"
                            + " are provided to manufacturers for their products; they are not a"
                            + " public download. " + fix);
        }
        // An unrecognized or empty machine name gives E-ARCH-01, and a blank name is shown as
        // unknown.
        return Check.fail("E-ARCH-01",
                "Architecture " + (machine.isBlank() ? "unknown" : machine) + " is not supported",
                "The free Community Edition is for ARM64 (ARMv8) devices. " + fix);
    }

    static Check hardwareSupport(String compatible) {
        // For example, "raspberrypi,4-model-b brcm,bcm2711" yields raspberrypi, which maps to
        // Raspberry Pi.
        String vendor = halVendor(compatible);
        String name = HAL_VENDORS.get(vendor);
        if (name != null) {
            return Check.ok("Hardware support: " + name, "Included in Orbit OS.");
        }
        String detail = "Orbit OS includes hardware support (HAL) for Raspberry Pi and Arduino UNO Q"
                + " boards. It will install and run here, but apps cannot use GPIO, I2C, SPI or"
                + " the other peripherals.";
        // An empty vendor means the compatible string was absent or failed halVendor's checks.
        if (vendor.isEmpty()) {
            return Check.note("W-BOARD-02", "The board could not be identified", detail);
        }
        return Check.note("W-BOARD-01", "No hardware support for this board",
                detail + " (board vendor: " + vendor + ")");
    }

    /** The first DT {@code compatible} value's vendor prefix ({@code acme,board} -> {@code acme}). */
    static String halVendor(String compatible) {
        // Only the first whitespace-separated entry is used. An empty string splits to one empty
        // token, which has no comma and so gives an empty vendor.
        String first = compatible.trim().split("\\s+", 2)[0];
        int comma = first.indexOf(',');
        // The vendor must be non-empty and followed by a model after the comma. The entry must
        // contain no slash, backslash or "..", or the result is empty.
        if (comma <= 0 || comma == first.length() - 1 || first.contains("/")
                || first.contains("\\") || first.contains("..")) {
            return "";
        }
        return first.substring(0, comma);
    }

    static Check operatingSystem(Map<String, String> f, String osName) {
        String name = osName.isBlank() ? "unknown" : osName;
        // Only an explicit apt=no fails. A missing apt fact falls through to the os-release tests.
        if ("no".equals(f.get("apt"))) {
            return Check.fail("E-OS-01", "Operating system: " + name,
                    "The installer uses apt, which this system does not have. Use Debian 13,"
                            + " Raspberry Pi OS or Ubuntu.");
        }
        String id = f.getOrDefault("osr.ID", "");
        String version = f.getOrDefault("osr.VERSION_ID", "");
        String like = f.getOrDefault("osr.ID_LIKE", "");
        // Debian counts as supported only at VERSION_ID 13, while any Ubuntu version does.
        if ((id.equals("debian") && version.equals("13")) || id.equals("ubuntu")) {
            return Check.ok("Operating system: " + name, "Supported.");
        }
        // ID_LIKE is matched by substring, so a system whose ID_LIKE lists debian or ubuntu gets
        // the milder W-OS-01.
        if (id.equals("debian") || like.contains("debian") || like.contains("ubuntu")) {
            return Check.note("W-OS-01", "Operating system: " + name,
                    "Orbit OS is tested on Debian 13 and Ubuntu. This system is close enough to try.");
        }
        return Check.note("W-OS-02", "Operating system: " + name,
                "Orbit OS is tested on Debian 13 and Ubuntu. The installation may fail on this system.");
    }

    static Check memory(long availableKb) {
        // -1 from kb() marks a value that could not be read.
        if (availableKb < 0) {
            return Check.note("W-RAM-01", "Memory: unknown", "The amount of free memory could not be read.");
        }
        // Integer division rounds down. For example, 200000 kB is 195 MB, below the 256 MB
        // minimum, so the result is E-RAM-01.
        long mb = availableKb / 1024;
        String title = "Memory: " + size(mb) + " free";
        if (mb < MIN_FREE_RAM_MB) {
            return Check.fail("E-RAM-01", title,
                    "At least " + MIN_FREE_RAM_MB + " MB is needed. Stop other programs on the device and check again.");
        }
        return Check.ok(title, "At least " + MIN_FREE_RAM_MB + " MB needed.");
    }

    static Check disk(long freeKb) {
        if (freeKb < 0) {
            return Check.note("W-DISK-01", "Disk: unknown", "The free space in /var/tmp could not be read.");
        }
        // There are three tiers: under 512 MB fails, 512 to 1023 MB is a note, and 1024 MB or more
        // passes. For example, 800000 kB is 781 MB, giving W-DISK-02.
        long mb = freeKb / 1024;
        String title = "Disk: " + size(mb) + " free";
        if (mb < MIN_FREE_TMP_MB) {
            return Check.fail("E-DISK-01", title,
                    "The installer needs at least " + MIN_FREE_TMP_MB + " MB in /var/tmp. Free some space, or use a larger card.");
        }
        if (mb < COMFORTABLE_FREE_TMP_MB) {
            return Check.note("W-DISK-02", title, "Enough to install, but little room for apps afterwards.");
        }
        return Check.ok(title, "");
    }

    static Check sudo(SudoResult sudo, String user) {
        // The user reported by id -un is named when it is known.
        if (sudo.ok()) {
            return Check.ok(user.isBlank() ? "sudo works" : "sudo works for user “" + user + "”", "");
        }
        if (sudo.wrongPassword()) {
            return Check.fail("E-SUDO-01", "sudo did not accept the password",
                    "Go back and check the password. It must be the one sudo asks for on the device.");
        }
        // A result that is neither ok nor a wrong password means sudo refused, and only the first
        // line of its output is quoted.
        return Check.fail("E-SUDO-02", "This user cannot use sudo",
                "The installer must run as root. Use an account in the sudo group."
                        + (sudo.output().isBlank() ? "" : " The device said: " + firstLine(sudo.output())));
    }

    static Check internet(String net) {
        // The cases match the script's net values. unknown, a missing fact or any other value
        // falls to the W-NET-01 note.
        return switch (net) {
            case "ok" -> Check.ok("Internet access on the device", "");
            case "dns" -> Check.fail("E-NET-01", "The device cannot look up names (DNS)",
                    "The installer needs to download packages with apt. The device could not resolve"
                            + " deb.debian.org. Check the DNS settings of the device and its network.");
            case "tcp" -> Check.fail("E-NET-02", "No internet access on the device",
                    "The installer needs to download packages with apt. The device could not reach"
                            + " deb.debian.org. Check the network cable or Wi-Fi.");
            default -> Check.note("W-NET-01", "Internet access could not be tested",
                    "The installer needs to download packages with apt. Make sure the device is online.");
        };
    }

    static Check clock(String epoch, Instant now) {
        long device;
        try {
            // A null epoch becomes an empty string, so it takes the same NumberFormatException
            // path and is reported as unreadable.
            device = Long.parseLong(epoch == null ? "" : epoch.trim());
        } catch (NumberFormatException e) {
            return Check.note("W-CLOCK-02", "The device's clock could not be read", "");
        }
        // A positive offset means the device is ahead. The tolerance is inclusive, so an offset of
        // exactly 300 seconds still passes.
        long offset = device - now.getEpochSecond();
        if (Math.abs(offset) <= CLOCK_TOLERANCE.toSeconds()) {
            return Check.ok("Date and time are right", "");
        }
        // For example, a device 10800 seconds behind gives offset -10800 and the title "Device
        // clock is 3 hours behind".
        String title = "Device clock is " + describeOffset(Math.abs(offset))
                + (offset < 0 ? " behind" : " ahead");
        // Only this check offers an action: the note carries SET_CLOCK, which the caller applies
        // through setClock.
        return Check.note("W-CLOCK-01", title,
                "Downloads and secure connections fail with a wrong date. Orbit OS Installer can set"
                        + " the clock from this computer.")
                .with(Check.Action.SET_CLOCK);
    }

    static DeviceReport.Existing existing(Map<String, String> f, String osReleaseJson) {
        // The installation counts as present only when the script found /usr/gravity.
        if (!"yes".equals(f.get("gravity"))) {
            return DeviceReport.Existing.NONE;
        }
        // The service counts as running only when systemctl reports exactly active.
        boolean running = "active".equals(f.get("service"));
        String version = null;
        if (osReleaseJson != null && !osReleaseJson.isBlank()) {
            try {
                // Non-object JSON, or a version that is not a plain value, throws here and is
                // caught, leaving the version null.
                JsonObject json = JsonParser.parseString(osReleaseJson.trim()).getAsJsonObject();
                if (json.has("version") && !json.get("version").getAsString().isBlank()) {
                    version = json.get("version").getAsString().trim();
                }
            } catch (RuntimeException ignored) {
                // Unreadable version info leaves the version unknown.
            }
        }
        return new DeviceReport.Existing(true, running, version);
    }

    // --- Formatting ------------------------------------------------------------

    private static long kb(String value) {
        // -1 is the unknown marker. An empty df result, for example, fails to parse and gives -1.
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String size(long mb) {
        // For example, 512 prints as 512 MB and 1536 as 1.5 GB.
        if (mb < 1024) {
            return mb + " MB";
        }
        // Locale.ROOT: a fixed decimal point regardless of the user's locale.
        return String.format(Locale.ROOT, "%.1f GB", mb / 1024.0);
    }

    static String describeOffset(long seconds) {
        // Units are truncated, with 30-day months and 365-day years. For example, 45 days gives 1
        // month, and anything under a minute shows as 1 minute.
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days >= 365) {
            return plural(days / 365, "year");
        }
        if (days >= 30) {
            return plural(days / 30, "month");
        }
        if (days >= 1) {
            return plural(days, "day");
        }
        if (hours >= 1) {
            return plural(hours, "hour");
        }
        return plural(Math.max(1, minutes), "minute");
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    private static String firstLine(String s) {
        // The text is trimmed first, so a leading blank line does not make the first line empty.
        String t = s.trim();
        int nl = t.indexOf('\n');
        return nl < 0 ? t : t.substring(0, nl);
    }

}

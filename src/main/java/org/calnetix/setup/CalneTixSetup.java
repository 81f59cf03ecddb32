/*
 * Dispatches the command line: a recognized first argument runs a subcommand and ends the process
 * with its exit code, and no argument loads the saved settings, applies the theme and opens the
 * wizard. The check path reads options, obtains a password, opens an SSH session, runs
 * DeviceChecks and prints describe()'s lines through ascii(). The find path prints the networks it
 * scans and each device NetworkScan reports. Exit code 0 means success or a ready device, 1 a
 * device that is not ready, and 2 bad usage or a failure.
 */
package org.calnetix.setup;

import java.io.Console;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.calnetix.setup.device.Check;
import org.calnetix.setup.device.DeviceChecks;
import org.calnetix.setup.device.DeviceReport;
import org.calnetix.setup.device.DeviceSession;
import org.calnetix.setup.network.NetworkScan;
import org.calnetix.setup.release.ReleaseSource;
import org.calnetix.setup.ui.Theme;
import org.calnetix.setup.ui.WizardWindow;

/**
 * Entry point for the Orbit OS installer.
 *
 * <p>With no arguments it opens the setup wizard. The subcommands are:</p>
 *
 * <pre>
 * orbit-os-installer --version
 * orbit-os-installer check --host 203.0.113.10 --user pi   # password from ORBIT_SETUP_PASSWORD or asked
 * orbit-os-installer find                                  # SSH devices on this computer's networks
 * </pre>
 *
 * <p>{@code check} connects over SSH, runs the device readiness checks and
 * prints them; it never installs anything. The password comes from the
 * {@code ORBIT_SETUP_PASSWORD} environment variable when set, so it is never
 * part of the command line, or it is asked for on the terminal.</p>
 */
public final class CalneTixSetup {

    private CalneTixSetup() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            // Only the first argument selects a command. Version and help return, so the wizard is
            // never opened. Check, find and unknown commands end the process through System.exit.
            switch (args[0]) {
                case "-v", "--version", "version" -> {
                    System.out.println("Orbit OS Installer " + BuildInfo.full());
                    return;
                }
                case "check" -> System.exit(check(args));
                case "find" -> System.exit(find());
                case "-h", "--help", "help" -> {
                    usage();
                    return;
                }
                default -> {
                    System.err.println("unknown command: " + args[0]);
                    usage();
                    // Exit code 2 marks bad usage, the same code check and find return for their
                    // own failures.
                    System.exit(2);
                }
            }
        }

        // The theme is installed first, and the window is then created on the event dispatch
        // thread through invokeLater.
        Settings settings = Settings.load();
        Theme.install(settings.dark());
        SwingUtilities.invokeLater(() -> new WizardWindow(settings, ReleaseSource.standard()).setVisible(true));
    }

    private static void usage() {
        System.out.println("""
                Orbit OS Installer — installs Orbit OS Community Edition on a Linux board over SSH,
                or on a microcontroller (ESP32-S3) over USB (in the wizard).

                Usage:
                  orbit-os-installer                        the wizard
                  orbit-os-installer check --host H [--port 22] --user U
                                                        check a board, install nothing; the password
                                                        comes from ORBIT_SETUP_PASSWORD or is asked for
                  orbit-os-installer find                   list the devices answering SSH on this computer's networks
                  orbit-os-installer --version
                """);
    }

    /** The "find" subcommand: list the devices answering SSH. */
    static int find() {
        try {
            // join puts "0/24, " between the entries returned by localNetworks, and the
            // concatenation adds "0/24" after the last one, so every entry is followed by it.
            System.out.println("Looking on " + String.join("0/24, ", NetworkScan.localNetworks()) + "0/24 ...");
            // Each line pads the address to 15 characters and the name to 24, and appends the kind
            // only when it is not empty.
            for (NetworkScan.Found d : NetworkScan.scan()) {
                System.out.println(ascii(String.format("%-15s  %-24s  SSH%s", d.address(), d.name(),
                        d.kind().isEmpty() ? "" : " - " + d.kind())));
            }
            return 0;
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to the caller, and the
            // command then exits with 2.
            Thread.currentThread().interrupt();
            return 2;
        }
    }

    /** The "check" subcommand. Returns the process exit code. */
    static int check(String[] args) {
        String host = null;
        String user = null;
        int port = 22;
        // Options are read in pairs from index 1. A trailing option with no value is left out by
        // the i + 1 bound, and an unknown option or a port that is not a number stops with 2.
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host" -> host = args[i + 1];
                case "--user" -> user = args[i + 1];
                case "--port" -> {
                    try {
                        port = Integer.parseInt(args[i + 1]);
                    } catch (NumberFormatException e) {
                        System.err.println("not a port number: " + args[i + 1]);
                        return 2;
                    }
                }
                default -> {
                    System.err.println("unknown option: " + args[i]);
                    return 2;
                }
            }
        }
        // Host and user are required, while the port defaults to 22.
        if (host == null || user == null) {
            usage();
            return 2;
        }

        // The password never goes on the command line.
        String password = System.getenv("ORBIT_SETUP_PASSWORD");
        // Without the environment variable, the password is read from the console with echo off.
        // With no console, as when input is redirected, the command cannot ask and exits with 2.
        if (password == null) {
            Console console = System.console();
            if (console == null) {
                System.err.println("set ORBIT_SETUP_PASSWORD: there is no terminal to ask for the password");
                return 2;
            }
            char[] typed = console.readPassword("SSH password for %s@%s: ", user, host);
            // readPassword returns null at end of input, which becomes an empty password.
            password = typed == null ? "" : new String(typed);
        }

        // try-with-resources closes the session after the report is printed, and also on failure.
        // Any exception from connecting or checking becomes exit code 2 with its message.
        try (DeviceSession session = DeviceSession.connect(host, port, user, password)) {
            DeviceReport report = DeviceChecks.run(session, Instant.now());
            for (String line : describe(report)) {
                System.out.println(ascii(line));
            }
            // A report that is not ready gives 1, kept apart from the 2 used when the check could
            // not run at all.
            return report.ready() ? 0 : 1;
        } catch (Exception e) {
            System.err.println("could not check " + host + ": " + e.getMessage());
            return 2;
        }
    }

    /** Formats a report as plain text lines. */
    static List<String> describe(DeviceReport report) {
        // The summary comes first, then one line per check in report order, then the line about an
        // existing installation.
        List<String> lines = new ArrayList<>();
        lines.add(report.summary());
        for (Check c : report.checks()) {
            // Every mark is six characters wide so the titles line up. The switch covers every
            // Level without a default, so a new level will not compile until it is added here.
            String mark = switch (c.level()) {
                case OK -> "  ok  ";
                case NOTE -> " note ";
                case FAIL -> " FIX  ";
            };
            lines.add("[" + mark + "] " + c.title()
                    + (c.code().isEmpty() ? "" : "  (" + c.code() + ")"));
            // Details are printed only for notes and failures. They are indented nine spaces to
            // sit under the title, after the one-character "[", the six-character mark and the
            // two-character "] ".
            if (!c.detail().isBlank() && c.level() != Check.Level.OK) {
                lines.add("         " + c.detail());
            }
        }
        DeviceReport.Existing e = report.existing();
        // A null version prints as "(version unknown)", giving for example "Orbit OS (version
        // unknown) is installed, not running.".
        lines.add(e.installed()
                ? "Orbit OS " + (e.version() == null ? "(version unknown)" : e.version())
                        + " is installed" + (e.running() ? ", running." : ", not running.")
                : "Orbit OS is not installed.");
        return lines;
    }

    /** Replaces the non-ASCII characters the installer's own strings use, so any console can show them. */
    static String ascii(String s) {
        // Only these four characters are replaced: the middle dot, both curly quotes and the long
        // dash. Any other non-ASCII text passes through unchanged.
        return s.replace('·', '-').replace('“', '"').replace('”', '"').replace('—', '-');
    }
}

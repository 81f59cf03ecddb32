/*
 * Updates the installed app in place by writing a shell or cmd script to updatesDir and starting
 * it as a separate process whose output goes to update.log. obstacle should be checked first; it
 * returns a message for layouts that cannot update themselves. installAndRestart picks a script
 * builder by format. Every script polls until this process's pid is gone, installs, then starts
 * the launcher again, so the caller must exit soon after starting it.
 */
package org.calnetix.setup.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Replaces the running installation with a downloaded one. The program's
 * files cannot be replaced while it runs, so a helper script waits for this
 * process to exit, installs the update and starts the new version.
 */
public final class UpdateInstaller {

    private UpdateInstaller() {}

    /** Folder for the update scripts and their logs. */
    public static Path updatesDir() {
        return Paths.get(System.getProperty("user.home", "."), ".orbit-os-installer", "updates");
    }

    /**
     * Why this installation cannot update itself, as a message to show.
     * Null when it can.
     */
    public static String obstacle(Installation installation) {
        if (installation == null) {
            return "This copy cannot update itself. Download the new version from downloads.example.";
        }
        // The tar.gz script creates its temp folder in root's parent and renames root there, so
        // that parent must be writable by the user.
        if ("tar.gz".equals(installation.format())) {
            Path parent = installation.root().getParent();
            if (parent == null || !Files.isWritable(parent)) {
                return "The folder Orbit OS Installer is in cannot be written to, "
                        + "so it cannot replace itself. Download the new version from downloads.example.";
            }
        }
        // Package formats install as root through pkexec, so pkexec must be on PATH. An msi
        // install has no check here.
        if (("deb".equals(installation.format()) || "rpm".equals(installation.format()))
                && !Installation.onPath("pkexec")) {
            return "This computer has no pkexec to install the update with. "
                    + "Download the new version from downloads.example.";
        }
        return null;
    }

    /**
     * Starts the platform's install of {@code installer} as a helper that
     * waits for this process to end, installs, and starts
     * {@code installation.launcher()} again. The caller exits right after.
     */
    public static void installAndRestart(Installation installation, Path installer) throws IOException {
        Path dir = updatesDir();
        Files.createDirectories(dir);
        // The scripts poll this pid to know when the app has exited and its files can be replaced.
        long pid = ProcessHandle.current().pid();
        ProcessBuilder pb;
        switch (installation.format()) {
            case "msi" -> {
                Path script = dir.resolve("update.cmd");
                Files.writeString(script, windowsScript(pid, installer, installation.launcher(),
                        dir.resolve("msiexec.log")), StandardCharsets.UTF_8);
                // The deb/rpm and tar.gz cases write the same update.sh, and every case writes
                // update.log, so each update overwrites the last one's files.
                pb = new ProcessBuilder("cmd.exe", "/c", script.toString());
            }
            case "tar.gz" -> {
                Path script = dir.resolve("update.sh");
                Files.writeString(script,
                        tarScript(pid, installer, installation.root(), installation.launcher()),
                        StandardCharsets.UTF_8);
                pb = new ProcessBuilder("/bin/sh", script.toString());
            }
            case "deb", "rpm" -> {
                Path script = dir.resolve("update.sh");
                // Packages are installed as root through pkexec.
                String install = "deb".equals(installation.format()) ? "dpkg -i" : "rpm -U";
                Files.writeString(script, packageScript(pid, install, installer, installation.launcher()),
                        StandardCharsets.UTF_8);
                pb = new ProcessBuilder("/bin/sh", script.toString());
            }
            // Installation.of only produces msi, tar.gz, deb or rpm, so this is reached only with
            // a record built some other way.
            default -> throw new IOException("cannot update an installation from a ."
                    + installation.format());
        }
        // stdout and stderr from the script and the commands it runs both go to update.log.
        // Nothing here waits for the process to finish.
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.to(dir.resolve("update.log").toFile()));
        // The jpackage launcher marks this process's environment for itself; a launcher started
        // with that mark passes its arguments to java instead of starting the app.
        pb.environment().remove("_JPACKAGE_LAUNCHER");
        pb.start();
    }

    /** Waits for this process to exit, runs the MSI, then starts the launcher. */
    static String windowsScript(long pid, Path msi, Path launcher, Path msiLog) {
        return "@echo off\r\n"
                + "rem Orbit OS Installer update: waits for the app to close, installs, starts it again.\r\n"
                + ":wait\r\n"
                + "tasklist /FI \"PID eq " + pid + "\" 2>nul | find \" " + pid + " \" >nul\r\n"
                + "if not errorlevel 1 (\r\n"
                + "  timeout /t 1 /nobreak >nul\r\n"
                + "  goto wait\r\n"
                + ")\r\n"
                + "msiexec /i \"" + msi + "\" /passive /norestart /l*v \"" + msiLog + "\"\r\n"
                + "start \"\" \"" + launcher + "\"\r\n";
    }

    /**
     * The folder inside the portable archive that holds the app; the
     * installation folder is swapped for it.
     */
    static final String TAR_FOLDER = "Orbit OS Installer";

    static String tarScript(long pid, Path archive, Path root, Path launcher) {
        Path parent = root.getParent();
        return "#!/bin/sh\n"
                + "# Orbit OS Installer update: waits for the app to close, replaces its folder, starts it again.\n"
                + "while kill -0 " + pid + " 2>/dev/null; do sleep 1; done\n"
                + "set -e\n"
                + "tmp=$(mktemp -d " + q(parent + "/.orbit-os-installer-update.XXXXXX") + ")\n"
                + "tar -xzf " + q(archive.toString()) + " -C \"$tmp\"\n"
                + "rm -rf " + q(root + ".old") + "\n"
                + "mv " + q(root.toString()) + " " + q(root + ".old") + "\n"
                + "mv \"$tmp\"/" + q(TAR_FOLDER) + " " + q(root.toString()) + "\n"
                + "rm -rf " + q(root + ".old") + " \"$tmp\"\n"
                + "exec " + q(launcher.toString()) + "\n";
    }

    /** {@code install} is "dpkg -i" or "rpm -U"; only root may run either. */
    static String packageScript(long pid, String install, Path file, Path launcher) {
        return "#!/bin/sh\n"
                + "# Orbit OS Installer update: waits for the app to close, installs the package, starts it again.\n"
                + "while kill -0 " + pid + " 2>/dev/null; do sleep 1; done\n"
                + "pkexec " + install + " " + q(file.toString()) + "\n"
                + "exec " + q(launcher.toString()) + "\n";
    }

    static String q(String s) {
        // Single-quoted strings carry no metacharacters, so the path needs no
        // escaping beyond ending a quote.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}

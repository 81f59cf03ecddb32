/*
 * Works out where the running installer was installed and in which package format, from the
 * jpackage launcher path, the OS name and architecture, and whether dpkg is on PATH. current reads
 * these from system properties and the environment and passes them to of, which holds all the
 * logic and returns null for any layout it cannot place. onPath is also used by UpdateInstaller to
 * check for helper tools.
 */
package org.calnetix.setup.update;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Where this copy of the installer lives, read from the jpackage launcher
 * path, and in which format it was installed.
 */
public record Installation(String os, String arch, String format, Path launcher, Path root) {

    /** Roots under this folder are taken as package installs. */
    static final Path PACKAGE_PARENT = Paths.get("/opt");

    /**
     * This installation, or null when not started from a jpackage launcher
     * or on an unsupported system.
     */
    public static Installation current() {
        return of(System.getProperty("jpackage.app-path"),
                System.getProperty("os.name"),
                System.getProperty("os.arch"),
                onPath("dpkg"));
    }

    /** Works from the given values only, so each layout can be tested. */
    static Installation of(String appPath, String osName, String osArch, boolean hasDpkg) {
        // With no jpackage.app-path, for example when run from an IDE or a plain jar, there is no
        // launcher to restart, so the result is null.
        if (appPath == null || appPath.isBlank()) {
            return null;
        }
        Path launcher = Paths.get(appPath).normalize();
        String name = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        // Any architecture other than aarch64 or arm64 is treated as x64.
        String arch = "aarch64".equals(osArch) || "arm64".equals(osArch) ? "arm64" : "x64";
        if (name.contains("windows")) {
            // Either separator is accepted. A cut of 0 or -1 means there is no parent folder, so
            // the result is null.
            int cut = Math.max(appPath.lastIndexOf('\\'), appPath.lastIndexOf('/'));
            if (cut <= 0) {
                return null;
            }
            return new Installation("windows", arch, "msi", Paths.get(appPath),
                    Paths.get(appPath.substring(0, cut)));
        }
        if (name.contains("linux")) {
            // The launcher is assumed to sit in a bin folder under the root: /opt/app/bin/App
            // gives the root /opt/app.
            Path bin = launcher.getParent();
            Path root = bin == null ? null : bin.getParent();
            if (root == null) {
                return null;
            }
            // Path.startsWith compares whole name parts, so /opt/app counts as a package install
            // and /optional/app does not. A root under /opt is deb when dpkg is present and rpm
            // otherwise; anything outside /opt is tar.gz.
            String format = !root.startsWith(PACKAGE_PARENT) ? "tar.gz" : hasDpkg ? "deb" : "rpm";
            return new Installation("linux", arch, format, launcher, root);
        }
        return null;
    }

    static boolean onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        // Each PATH entry is checked for an executable file named exactly tool, without adding an
        // extension.
        for (String dir : path.split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, tool))) {
                return true;
            }
        }
        return false;
    }
}

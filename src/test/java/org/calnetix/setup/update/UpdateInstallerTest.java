/*
 * Checks three parts of self-update. Installation.of turns an executable path, OS name,
 * architecture and a flag into a layout, or null when none matches. UpdateInstaller.obstacle gives
 * the reason an installation cannot update itself, or null when it can. The script from tarScript
 * is run for real with /bin/sh. That test packs a tar.gz, starts a one-second sleep whose pid
 * plays the running app, and checks that the folder was swapped, the backup removed and the new
 * launcher started.
 */
package org.calnetix.setup.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where this installation lives, whether it can update itself, and the tar.gz swap. */
class UpdateInstallerTest {

    @Test
    void eachLayoutIsRecognised() {
        // A path under a home folder with bin/<name> gives tar.gz with the root two levels up, and
        // amd64 comes out as x64.
        assertEquals(new Installation("linux", "x64", "tar.gz", Path.of("/home/me/Orbit OS Installer/bin/Orbit OS Installer"),
                        Path.of("/home/me/Orbit OS Installer")),
                Installation.of("/home/me/Orbit OS Installer/bin/Orbit OS Installer", "Linux", "amd64", true));
        // Under /opt/orbit-os-installer, the format is deb when the flag is true and rpm when it
        // is false, and aarch64 becomes arm64.
        assertEquals("deb", Installation.of("/opt/orbit-os-installer/bin/app", "Linux", "aarch64", true).format());
        assertEquals("arm64", Installation.of("/opt/orbit-os-installer/bin/app", "Linux", "aarch64", true).arch());
        assertEquals("rpm", Installation.of("/opt/orbit-os-installer/bin/app", "Linux", "x86_64", false).format());
        // A path outside that folder falls back to tar.gz.
        assertEquals("tar.gz", Installation.of("/optional/app/bin/app", "Linux", "x86_64", false).format());
        Installation windows = Installation.of("C:\\Program Files\\Orbit\\Orbit.exe", "Windows 11", "amd64", false);
        assertEquals("msi", windows.format());
        // For the Windows path, the root is the folder holding the exe.
        assertEquals(Path.of("C:\\Program Files\\Orbit"), windows.root());
        // A null path, a bare /app with no bin folder, and a macOS bundle all give null.
        assertNull(Installation.of(null, "Linux", "amd64", true));
        assertNull(Installation.of("/app", "Linux", "amd64", true));
        assertNull(Installation.of("/Applications/Orbit.app/Contents/MacOS/Orbit", "Mac OS X", "aarch64", false));
    }

    @Test
    void obstaclesNameWhyAnInstallationCannotUpdateItself(@TempDir Path dir) throws Exception {
        assertTrue(UpdateInstaller.obstacle(null).startsWith("This copy cannot update itself."));
        Path root = Files.createDirectories(dir.resolve("app"));
        // A writable temporary root has nothing in the way.
        assertNull(UpdateInstaller.obstacle(new Installation("linux", "x64", "tar.gz", root.resolve("bin/app"), root)));
        // A root of / is reported as not writable.
        assertTrue(UpdateInstaller.obstacle(new Installation("linux", "x64", "tar.gz", Path.of("/bin/app"), Path.of("/")))
                .contains("cannot be written to"));
        Installation deb = new Installation("linux", "x64", "deb", Path.of("/opt/app/bin/app"), Path.of("/opt/app"));
        // The expectation follows whether pkexec is on this machine's PATH, so the test holds
        // either way.
        assertEquals(Installation.onPath("pkexec") ? null
                : "This computer has no pkexec to install the update with. Download the new version from downloads.example.",
                UpdateInstaller.obstacle(deb));
        assertNull(UpdateInstaller.obstacle(new Installation("windows", "x64", "msi", Path.of("C:/a/b.exe"), Path.of("C:/a"))));
    }

    @Test
    void theTarScriptSwapsTheFolderOnceTheAppHasEndedAndStartsIt(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("Orbit OS Installer"));
        Files.writeString(root.resolve("old-file"), "0.1.0");
        // The archive's top entry must be TAR_FOLDER, which tar -C staging TAR_FOLDER produces.
        Path staging = Files.createDirectories(dir.resolve("staging/" + UpdateInstaller.TAR_FOLDER + "/bin"));
        Path launcher = staging.resolve("Orbit OS Installer");
        // The launcher writes started next to its own bin folder, which shows it ran from the
        // swapped root.
        Files.writeString(launcher, "#!/bin/sh\necho started > \"$(dirname \"$0\")/../started\"\n");
        launcher.toFile().setExecutable(true);
        Path archive = dir.resolve("update.tar.gz");
        assertEquals(0, new ProcessBuilder("tar", "-czf", archive.toString(), "-C", dir.resolve("staging").toString(),
                UpdateInstaller.TAR_FOLDER).start().waitFor());

        // The script waits for this pid to end before swapping, so the app is gone once the script
        // returns.
        Process app = new ProcessBuilder("sleep", "1").start();
        Path script = Files.writeString(dir.resolve("update.sh"), UpdateInstaller.tarScript(app.pid(), archive, root,
                root.resolve("bin/Orbit OS Installer")));
        Process update = new ProcessBuilder("/bin/sh", script.toString()).inheritIO().start();
        assertTrue(update.waitFor(20, TimeUnit.SECONDS));
        assertFalse(app.isAlive());
        assertEquals(0, update.exitValue());
        assertTrue(Files.exists(root.resolve("bin/Orbit OS Installer")));
        // old-file is gone and no .old folder is left, so the whole folder was replaced and its
        // backup removed.
        assertFalse(Files.exists(root.resolve("old-file")));
        assertFalse(Files.exists(dir.resolve("Orbit OS Installer.old")));
        assertEquals("started\n", Files.readString(root.resolve("started")));
    }
}

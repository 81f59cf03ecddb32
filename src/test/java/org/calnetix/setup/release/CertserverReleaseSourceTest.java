/*
 * Tests CertserverReleaseSource against a release server process that is started once for the
 * class over a temporary folder of release files. The folder holds two arm64 versions, one armv7
 * file, one ESP32-S3 image and three installer packages under installer/. The tests check listing,
 * resuming and verifying downloads, refusing an unlisted release and offering an installer update
 * against those files. A separate in-process HttpServer that answers with HTML checks the error
 * for an unreadable answer. Each test passes its own cache folder; the server and its base URI are
 * shared static state, set in serve and closed in stop.
 */
package org.calnetix.setup.release;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.calnetix.setup.StandIns;
import org.calnetix.setup.device.Arch;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The release listing, downloads and installer updates, against the release server stand-in. */
class CertserverReleaseSourceTest {

    @TempDir
    static Path folder;
    static StandIns.Started server;
    static URI base;

    @BeforeAll
    static void serve() throws IOException {
        // The newer arm64 file is 200,000 bytes and the older one 300,000, so the size check tells
        // the versions apart, and the larger file is not the one listed first.
        Files.write(folder.resolve("orbit-os-installer-arm64-0.20261101.1.run"), content(300_000, 1));
        Files.write(folder.resolve("orbit-os-installer-arm64-0.20261201.2.run"), content(200_000, 2));
        // Files of other architectures must stay out of the arm64 list; the single ESP32-S3 image
        // is listed alone for its arch.
        Files.write(folder.resolve("orbit-os-installer-armv7-0.20261201.2.run"), content(10, 3));
        Files.write(folder.resolve("0.20261201.2_esp32s3_installer.bin"), content(10, 4));
        Files.createDirectories(folder.resolve("installer"));
        // Installer packages: 0.1.0 and 0.2.0 as linux-x64 tar.gz, and 0.2.0 as a linux-arm64 deb.
        // Only tar.gz on linux x64 therefore finds an update.
        Files.write(folder.resolve("installer/orbit-os-installer-0.1.0-linux-x64.tar.gz"), content(10, 5));
        Files.write(folder.resolve("installer/orbit-os-installer-0.2.0-linux-x64.tar.gz"), content(70_000, 6));
        Files.write(folder.resolve("installer/orbit-os-installer-0.2.0-linux-arm64.deb"), content(10, 7));
        server = StandIns.certserver(folder);
        base = URI.create(StandIns.base(server));
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    @Test
    void listsTheReleasesOfOneArchitectureNewestFirst(@TempDir Path cache) throws IOException {
        List<Release> arm64 = new CertserverReleaseSource(base, cache).list(Arch.ARM64);
        // Order follows the version, newest first, not file size or name order in the folder.
        assertEquals(List.of("0.20261201.2", "0.20261101.1"), arm64.stream().map(Release::version).toList());
        assertTrue(arm64.get(0).latest());
        assertFalse(arm64.get(1).latest());
        assertEquals(200_000, arm64.get(0).sizeBytes());
        // The listed checksum must equal a SHA-256 computed locally over the served file.
        assertEquals(LocalReleaseSource.sha256(folder.resolve(arm64.get(0).fileName()), null), arm64.get(0).sha256());
        assertEquals(1, new CertserverReleaseSource(base, cache).list(Arch.ESP32S3).size());
    }

    @Test
    void anAnswerThatIsNotJsonNamesTheHost(@TempDir Path cache) throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        html.start();
        try {
            URI url = URI.create("http://localhost:" + html.getAddress().getPort() + "/public/v1/community");
            IOException e = assertThrows(IOException.class, () -> new CertserverReleaseSource(url, cache).list(Arch.ARM64));
            // The message names only the host from the URI, not the whole URL.
            assertEquals("localhost sent an answer Orbit OS Installer cannot read", e.getMessage());
        } finally {
            html.stop(0);
        }
    }

    @Test
    void fetchDownloadsResumesAndVerifies(@TempDir Path cache) throws IOException {
        CertserverReleaseSource source = new CertserverReleaseSource(base, cache);
        Release latest = source.list(Arch.ARM64).get(0);
        byte[] expected = Files.readAllBytes(folder.resolve(latest.fileName()));

        // A part left by a broken download is resumed with a Range request.
        Files.write(cache.resolve(latest.fileName() + ".part"), java.util.Arrays.copyOf(expected, 50_000));
        List<Long> progress = new ArrayList<>();
        Path file = source.fetch(latest, progress::add);
        assertArrayEquals(expected, Files.readAllBytes(file));
        // The first progress value already exceeds 50,000, so the download continued from the part
        // instead of starting at zero; afterwards the part is gone.
        assertTrue(progress.get(0) > 50_000, "resumed, not restarted: " + progress.get(0));
        assertFalse(Files.exists(cache.resolve(latest.fileName() + ".part")));
    }

    @Test
    void aWrongChecksumLeavesNoFileAndAnUnlistedReleaseIsRefused(@TempDir Path cache) throws IOException {
        CertserverReleaseSource source = new CertserverReleaseSource(base, cache);
        Release older = source.list(Arch.ARM64).get(1);
        // The same release with a checksum of 64 zeros, which the downloaded bytes cannot match.
        Release forged = new Release(older.version(), older.arch(), older.sizeBytes(), "0".repeat(64),
                older.published(), older.notes(), false);
        assertThrows(ReleaseSource.ChecksumMismatch.class, () -> source.fetch(forged, null));
        try (var files = Files.list(cache)) {
            // A failed checksum leaves the cache empty: neither the part nor the final file
            // remains.
            assertEquals(0, files.count());
        }

        // A version the server never listed. The message names the server's host and the file name
        // built from arch and version.
        Release unknown = new Release("9.9.9", Arch.ARM64, 1, "", null, "", false);
        IOException e = assertThrows(IOException.class, () -> source.fetch(unknown, null));
        assertEquals("127.0.0.1 no longer offers orbit-os-installer-arm64-9.9.9.run", e.getMessage());
    }

    @Test
    void theNewestInstallerBuildIsOfferedAndDownloaded(@TempDir Path dir) throws IOException {
        CertserverReleaseSource source = new CertserverReleaseSource(base, dir);
        // 0.2.0 is the highest installer version in the folder, above 0.1.0.
        assertEquals("0.2.0", source.latestAppVersion());
        // A combination without a matching file gives null: there is no windows file, and linux
        // x64 has no deb.
        assertNull(source.appUpdate("windows", "x64", "msi"));
        assertNull(source.appUpdate("linux", "x64", "deb"));

        AppUpdate update = source.appUpdate("linux", "x64", "tar.gz");
        assertEquals("orbit-os-installer-0.2.0-linux-x64.tar.gz", update.fileName());
        // Downloads into a subfolder of dir, and the result must equal the served package byte for
        // byte.
        Path file = update.download(dir.resolve("updates"), null);
        assertArrayEquals(Files.readAllBytes(folder.resolve("installer").resolve(update.fileName())),
                Files.readAllBytes(file));

        // Same URL with a zero checksum and size -1; the failed download must leave neither a part
        // nor a final file.
        AppUpdate forged = new AppUpdate(update.version(), "forged.tar.gz", update.url(), "0".repeat(64), -1);
        assertThrows(ReleaseSource.ChecksumMismatch.class, () -> forged.download(dir.resolve("updates"), null));
        assertFalse(Files.exists(dir.resolve("updates/forged.tar.gz.part")));
        assertFalse(Files.exists(dir.resolve("updates/forged.tar.gz")));
    }

    /**
     * n bytes of i*seed + i/251, cut to 8 bits. The i/251 term shifts the pattern every 251 bytes,
     * so long files do not simply repeat every 256 bytes.
     */
    static byte[] content(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * seed + i / 251);
        return b;
    }
}

/*
 * Runs VendorImageBuilder with the python3 at /usr/bin and checks the file it produces and the
 * lines it logs. The first test decodes the built partition: OVND at the start, a little-endian
 * part count at offset 8, then one entry per part with an 8-byte zero-padded kind, offset and
 * length, each pointing at that part's bytes. The other tests cover a part too large for the
 * partition, whose script failure becomes an IOException, and a vendor_image.py already in the
 * work folder, which runs in place of the bundled one.
 */
package org.calnetix.esp32s3flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VendorImageBuilder running the bundled vendor_image.py with this machine's python3. */
class VendorImageBuilderTest {

    /**
     * A fixed path, so these tests need python3 at exactly this location.
     */
    private static final Path PYTHON = Path.of("/usr/bin/python3");

    @Test
    void buildsTheVendorPartitionWithATableOfItsParts(@TempDir Path dir) throws Exception {
        // Three parts with different sizes and seeds, so each table entry can be matched to its
        // own bytes.
        byte[][] parts = {bytes(1000, 1), bytes(5000, 2), bytes(300, 3)};
        Path gcrt = Files.write(dir.resolve("device.gcrt"), parts[0]);
        Path gbsp = Files.write(dir.resolve("board.gbsp"), parts[1]);
        Path gprd = Files.write(dir.resolve("product.gprd"), parts[2]);
        List<String> log = new ArrayList<>();
        Path out = VendorImageBuilder.build(PYTHON, gcrt, Optional.of(gbsp), Optional.of(gprd), dir, log::add);

        byte[] image = Files.readAllBytes(out);
        assertEquals(FlashLayout.VENDOR_SIZE, image.length);
        ByteBuffer table = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("OVND", new String(image, 0, 4));
        table.position(8);
        // The count sits at bytes 8 to 11; bytes 4 to 7 are not checked.
        assertEquals(3, table.getInt());
        String[] kinds = {"gcrt", "gbsp", "gprd"};
        for (int i = 0; i < 3; i++) {
            byte[] kind = new byte[8];
            table.get(kind);
            // Each entry is read in order from the buffer's position: 8 kind bytes, then offset
            // and length as little-endian ints.
            int offset = table.getInt(), length = table.getInt();
            assertEquals(kinds[i], new String(kind).replace("\0", ""));
            assertArrayEquals(parts[i], Arrays.copyOfRange(image, offset, offset + length));
        }
        // The last byte lies past every part, so the 0xFF there shows the free space up to
        // VENDOR_SIZE is filled with 0xFF.
        assertEquals((byte) 0xFF, image[image.length - 1]);
        // The first log line echoes the command, prefixed with "$ " and the python path.
        assertTrue(log.get(0).startsWith("$ " + PYTHON), log.get(0));
    }

    @Test
    void partsThatDoNotFitFailWithTheScriptsReason(@TempDir Path dir) throws Exception {
        // A gcrt of exactly VENDOR_SIZE leaves no room beside the table, so the script exits with
        // 1.
        Path gcrt = Files.write(dir.resolve("big.gcrt"), new byte[FlashLayout.VENDOR_SIZE]);
        List<String> log = new ArrayList<>();
        IOException e = assertThrows(IOException.class,
                () -> VendorImageBuilder.build(PYTHON, gcrt, Optional.empty(), Optional.empty(), dir, log::add));
        // Only the exit code reaches the exception; the script's reason appears only in the logged
        // output.
        assertEquals("vendor_image.py failed (exit 1)", e.getMessage());
        assertTrue(log.stream().anyMatch(l -> l.contains("does not fit")), log.toString());
    }

    @Test
    void aScriptAlreadyInTheWorkFolderIsTheOneThatRuns(@TempDir Path dir) throws Exception {
        // This script ignores the parts, prints one line and writes a single byte to its first
        // argument, so a 1-byte output proves that it ran.
        Files.writeString(dir.resolve("vendor_image.py"),
                "import sys\nprint('local script')\nopen(sys.argv[1], 'wb').write(b'x')\n");
        Path gcrt = Files.write(dir.resolve("a.gcrt"), bytes(10, 1));
        List<String> log = new ArrayList<>();
        Path out = VendorImageBuilder.build(PYTHON, gcrt, Optional.empty(), Optional.empty(), dir, log::add);
        assertEquals(1, Files.size(out));
        assertTrue(log.contains("local script"), log.toString());
    }

    /**
     * n bytes of i*seed + seed, cut to 8 bits.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * seed + seed);
        return b;
    }
}

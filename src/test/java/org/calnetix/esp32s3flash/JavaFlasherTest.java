/*
 * Tests JavaFlasher through the board process that StandIns.board starts over a flash file of a
 * chosen size; the first line that process prints is the serial port that probe and flash are
 * given. The flash tests start from a zero-filled flash file and an installer image built here,
 * with a partition table and its MD5 record. After a clean install, each region of the flash file
 * is checked byte by byte: the fitted image is written, the vendor area and the head and tail of
 * storage read 0xFF, and the gaps stay zero. Each test closes the board process at the end of its
 * try block, and any flash file check comes after that.
 */
package org.calnetix.esp32s3flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.calnetix.setup.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Probe and flash through JavaFlasher, against the ESP32-S3 board stand-in. */
public class JavaFlasherTest {

    /**
     * Drops log lines and progress, so the tests assert only on return values, thrown messages and
     * the flash file.
     */
    private static final FlashListener QUIET = new FlashListener() {
        @Override public void log(String line) { }
        @Override public void progress(int percent) { }
    };

    @Test
    void probeReadsTheChipTheFlashSizeAndTheMac(@TempDir Path dir) throws Exception {
        // The board process's first printed line is its serial port. Closing it at the end of the
        // block ends the process.
        try (var board = StandIns.board(16, dir.resolve("flash.bin"))) {
            JavaFlasher.Board b = JavaFlasher.probe(board.firstLine(), QUIET);
            assertEquals("ESP32-S3", b.chip());
            // 16 << 20 is 16,777,216 bytes, matching the 16 MB the board was started with.
            assertEquals(16 << 20, b.flashBytes());
            assertEquals("DC:DA:0C:12:34:56", b.macText());
        }
    }

    @Test
    void aCleanInstallWritesTheFittedImageAndErasesStorageAndVendor(@TempDir Path dir) throws Exception {
        Path flash = filled(dir, 16);
        byte[] installer = installer();
        try (var board = StandIns.board(16, flash)) {
            JavaFlasher.Boot boot = JavaFlasher.flash(board.firstLine(), 921_600,
                    List.of(new JavaFlasher.Image("0.2.0_esp32s3_installer.bin", 0, installer, true)), true, QUIET);
            // Both names end in 3456, the last two bytes of the MAC that the probe test reads
            // (DC:DA:0C:12:34:56).
            assertEquals(new JavaFlasher.Boot("orbit-3456", "orbit-3456"), boot);
        }
        // Read only after the try block has closed the board process.
        byte[] now = Files.readAllBytes(flash);
        // Recomputes the image the flasher should have written: the 8 MB installer fitted to 16
        // MB, whose byte 3 high nibble goes from 0x30 to 0x40.
        byte[] fitted = FlashLayout.forFlashSize(installer, 16 << 20);
        assertEquals(0x40, fitted[3] & 0xF0);
        // Storage keeps its start at 0x620000 but now runs to the end of flash: 16,777,216 −
        // 6,422,528 = 10,354,688 bytes, where the 8 MB table had 0x1E0000 and ended exactly at
        // 0x800000.
        assertArrayEquals(new int[]{0x620000, (16 << 20) - 0x620000}, FlashLayout.storage(fitted));
        assertArrayEquals(fitted, Arrays.copyOf(now, fitted.length));
        // The flash file started all zero, so a 0xFF run can only come from an erase: the vendor
        // area, the first STORAGE_HEAD bytes of storage and its last STORAGE_TAIL bytes.
        assertTrue(all(now, FlashLayout.VENDOR_OFFSET, FlashLayout.VENDOR_SIZE, 0xFF));
        assertTrue(all(now, 0x620000, JavaFlasher.STORAGE_HEAD, 0xFF));
        assertTrue(all(now, (16 << 20) - JavaFlasher.STORAGE_TAIL, JavaFlasher.STORAGE_TAIL, 0xFF));
        // Bytes between the image's end and the vendor area, and the 1 MiB after the storage head,
        // stay zero, so the erase covered only those ranges and not whole partitions.
        assertTrue(all(now, fitted.length, FlashLayout.VENDOR_OFFSET - fitted.length, 0x00));
        assertTrue(all(now, 0x620000 + JavaFlasher.STORAGE_HEAD, 0x100000, 0x00));
    }

    @Test
    void aBoardWithFourMegabytesIsRefusedBeforeAnythingIsWritten(@TempDir Path dir) throws Exception {
        // A 4 MB flash file: flash must refuse it, and afterwards the file must still be all zero.
        Path flash = filled(dir, 4);
        try (var board = StandIns.board(4, flash)) {
            Exception e = assertThrows(Exception.class, () -> JavaFlasher.flash(board.firstLine(), 921_600,
                    List.of(new JavaFlasher.Image("x", 0, installer(), true)), true, QUIET));
            // The message is passed as the assertion text, so a failure shows what was actually
            // thrown.
            assertTrue(e.getMessage().contains("needs 8 MB or more"), e.getMessage());
        }
        assertTrue(all(Files.readAllBytes(flash), 0, 4 << 20, 0x00));
    }

    @Test
    void aMissingPortIsNamed() {
        // A port path that does not exist fails with a message that names it and points at the
        // cable or port.
        IOException e = assertThrows(IOException.class, () -> JavaFlasher.probe("/dev/ttyNOTHERE0", QUIET));
        assertEquals("/dev/ttyNOTHERE0 is not there: is the board connected? (unplugged, or another cable/port)",
                e.getMessage());
    }

    /** A flash file of the given size holding zeros, so that erased regions stand out. */
    private static Path filled(Path dir, int mb) throws IOException {
        // mb << 20 turns megabytes into bytes; 16 gives 16,777,216 zero bytes.
        return Files.write(dir.resolve("flash.bin"), new byte[mb << 20]);
    }

    /**
     * An installer image for 8 MB: the bootloader header, a blank stretch, and a partition table
     * with storage at 0x620000 and its MD5 record.
     */
    public static byte[] installer() throws Exception {
        // 0x20000 bytes (128 KiB), first set to 0xFF so anything not written later reads as
        // erased.
        byte[] image = new byte[0x20000];
        Arrays.fill(image, (byte) 0xFF);
        // Bytes below 0x4000 get a pattern that changes from byte to byte (i*31+7, cut to 8 bits),
        // so a misplaced copy fails the whole-image comparison.
        for (int i = 0; i < 0x4000; i++)
            image[i] = (byte) (i * 31 + 7);
        // Header bytes are set after the pattern so they override it. Byte 3 = 0x30 is the value
        // that the 16 MB fitting above turns into 0x40.
        image[0] = (byte) 0xE9;
        image[1] = 0;
        image[3] = 0x30;
        image[23] = 0;
        // Entries start at FlashLayout.TABLE_OFFSET; partition() writes 32 bytes each and returns
        // the next free offset.
        int entry = FlashLayout.TABLE_OFFSET;
        entry = partition(image, entry, 0x10000, 0x510000, "factory");
        entry = partition(image, entry, 0x620000, 0x1E0000, "storage");
        // The record follows the last entry, and its 16-byte digest goes at entry + 16.
        image[entry] = (byte) 0xEB;
        image[entry + 1] = (byte) 0xEB;
        // The digest covers exactly the bytes from TABLE_OFFSET up to the record, which here are
        // the two entries, 64 bytes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(image, FlashLayout.TABLE_OFFSET, entry));
        System.arraycopy(md5, 0, image, entry + 16, 16);
        // Runs last, so from 0x10000 on every byte becomes the low 8 bits of its offset, and any
        // table bytes at or above 0x10000 would be overwritten.
        for (int i = 0x10000; i < image.length; i++)
            image[i] = (byte) i;
        return image;
    }

    /**
     * Writes one 32-byte entry: 0x50 0xAA at the start, a little-endian offset at +4 and size at
     * +8, the ASCII label from +12, and zeros elsewhere. A label over 20 bytes would run into the
     * next entry.
     */
    private static int partition(byte[] image, int at, int offset, int size, String label) {
        Arrays.fill(image, at, at + 32, (byte) 0);
        image[at] = 0x50;
        image[at + 1] = (byte) 0xAA;
        FlashLayout.putLe32(image, at + 4, offset);
        FlashLayout.putLe32(image, at + 8, size);
        byte[] name = label.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, image, at + 12, name.length);
        return at + 32;
    }

    /**
     * True only when every byte in [from, from + length) equals value, compared unsigned. A zero
     * length gives true.
     */
    private static boolean all(byte[] data, int from, int length, int value) {
        for (int i = from; i < from + length; i++)
            if ((data[i] & 0xFF) != value)
                return false;
        return true;
    }
}

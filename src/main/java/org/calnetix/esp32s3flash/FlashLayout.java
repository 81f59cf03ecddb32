/*
 * Holds the fixed flash layout constants and rewrites a copy of an installer image to fit a chip
 * of a given flash size. forFlashSize checks the size and the image's first byte, then updates the
 * bootloader header's size nibble and the storage partition's length. After each change it
 * recomputes the digest that covers it. The 32-byte entry walk from 0x8000 and the little-endian
 * helpers are shared by storage lookup and resizing.
 */
package org.calnetix.esp32s3flash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The flash layout, and how the bootloader header and the partition table of an
 * installer image are adjusted to the flash size of the chip.
 */
public final class FlashLayout {
    /** Chip the images are built for. */
    public static final String CHIP = "esp32s3";

    /** Flash offset of the bootloader; the partition table follows at 32 KB. */
    public static final int SYSTEM_OFFSET = 0x00000;

    /** Offset and size of the vendor partition. */
    public static final int VENDOR_OFFSET = 0x520000;
    public static final int VENDOR_SIZE = 0x100000;

    /** Smallest supported flash. */
    public static final int MIN_FLASH = 8 * 1024 * 1024;

    /** Label of the partition that holds storage. */
    static final String STORAGE = "storage";

    /** Offset of the partition table. */
    static final int TABLE_OFFSET = 0x8000;

    private FlashLayout() {
    }

    /**
     * The flash size implied by the JEDEC identifier, or 0 if it is outside
     * 512 KB to 64 MB. The third identifier byte holds log2 of the size.
     */
    public static int sizeFromJedec(int jedec) {
        // Example: 0x184020 gives 0x18 = 24, so the result is 1 << 24 = 16 MB. The accepted range
        // 0x13 to 0x1A covers 512 KB to 64 MB.
        int log2 = (jedec >> 16) & 0xFF;
        return log2 >= 0x13 && log2 <= 0x1A ? 1 << log2 : 0;
    }

    /**
     * Returns the installer adjusted for a chip with {@code flash} bytes, or
     * {@code installer} itself when nothing needs to change or the image does
     * not start with a bootloader.
     */
    public static byte[] forFlashSize(byte[] installer, int flash) {
        // This check runs before the image is looked at, so a small chip is rejected even for an
        // image that would come back unchanged.
        if (flash < MIN_FLASH) {
            throw new IllegalArgumentException("This module has " + (flash >> 20)
                    + " MB of flash; Gravity ESP32 needs 8 MB or more.");
        }
        // The image comes back as given if it is shorter than 0x9000 bytes, too short for the
        // table page at 0x8000, or if its first byte isn't 0xE9.
        if (installer.length < TABLE_OFFSET + 0x1000 || (installer[0] & 0xFF) != 0xE9) {
            return installer;
        }
        // Edits go to a clone, so the caller's array is never modified. If neither edit changed
        // anything, the original is returned.
        byte[] customized = installer.clone();
        boolean changed = setBootloaderFlashSize(customized, flash);
        changed |= setStorageSize(customized, flash);
        return changed ? customized : installer;
    }

    /** The header's flash-size field: 2<sup>n</sup> megabytes. */
    static int sizeCode(int flash) {
        int megabytes = flash >> 20;
        int n = 0;
        // Example: 8 MB gives megabytes 8 and n stops at 3. For 12 MB, n stops at 4 and 16 ≠ 12
        // throws; anything above 128 MB also throws (n > 7).
        while ((1 << n) < megabytes) {
            n++;
        }
        if ((1 << n) != megabytes || n > 7) {
            throw new IllegalArgumentException("unexpected flash size " + flash);
        }
        return n;
    }

    static boolean setBootloaderFlashSize(byte[] image, int flash) {
        int before = image[3] & 0xFF;
        // The low nibble of byte 3 is kept and the high nibble replaced, so 16 MB puts code 4 into
        // bits 4 to 7.
        image[3] = (byte) ((before & 0x0F) | (sizeCode(flash) << 4));
        if (image[3] == before) {
            return false;
        }
        // The header is covered by the appended SHA-256, if there is one, so
        // the digest is redone over the changed image.
        int body = imageEnd(image);
        // A 1 in byte 23 marks an appended SHA-256. It is recomputed over bytes 0 up to the padded
        // end and written right there.
        if ((image[23] & 0xFF) == 1) {
            byte[] digest = sha256(image, 0, body);
            System.arraycopy(digest, 0, image, body, 32);
        }
        return true;
    }

    /** End of the image padded to sixteen bytes, where the SHA-256 is appended. */
    static int imageEnd(byte[] image) {
        int position = 24;
        // The walk starts past the 24-byte header and steps over image[1] segments. Each segment
        // is an 8-byte header plus the length stored at its offset 4.
        for (int i = image[1] & 0xFF; i > 0; i--) {
            position += 8 + le32(image, position + 4);
        }
        // This rounds up past position to the next multiple of 16: 24 becomes 32, while an already
        // aligned 32 becomes 48.
        position += 15 - position % 16;
        return position + 1;
    }

    /**
     * The {@code storage} partition's offset and length, or null when this
     * image has none.
     */
    public static int[] storage(byte[] image) {
        // Entries are read in 32-byte steps from 0x8000, and the first storage label found wins.
        // The first entry not starting with 0xAA50, including the 0xEBEB one, ends the search.
        for (int entry = TABLE_OFFSET; entry + 32 <= image.length; entry += 32) {
            int magic = (image[entry] & 0xFF) | ((image[entry + 1] & 0xFF) << 8);
            if (magic != 0xAA50) {
                break;
            }
            // The 16-byte label at offset 12 has its NUL padding stripped before comparison.
            String label = new String(image, entry + 12, 16, StandardCharsets.US_ASCII)
                    .replace("\0", "");
            if (STORAGE.equals(label)) {
                return new int[]{le32(image, entry + 4), le32(image, entry + 8)};
            }
        }
        return null;
    }

    public static int storageOffset(byte[] image) {
        int[] storage = storage(image);
        return storage == null ? -1 : storage[0];
    }

    /**
     * Rewrites the {@code storage} partition so that it ends at the end of the
     * chip, and redoes the table's MD5.
     */
    static boolean setStorageSize(byte[] image, int flash) {
        boolean changed = false;
        int md5 = -1;
        for (int entry = TABLE_OFFSET; entry + 32 <= image.length; entry += 32) {
            int magic = (image[entry] & 0xFF) | ((image[entry + 1] & 0xFF) << 8);
            // The 0xEBEB entry is remembered as the MD5 record and ends the walk; entries after it
            // are not examined.
            if (magic == 0xEBEB) {
                md5 = entry;
                break;
            }
            if (magic != 0xAA50) {
                break;
            }
            String label = new String(image, entry + 12, 16, StandardCharsets.US_ASCII)
                    .replace("\0", "");
            if (STORAGE.equals(label)) {
                int offset = le32(image, entry + 4);
                // Example: storage at 0x620000 on a 16 MB chip gets 0x1000000 - 0x620000 =
                // 0x9E0000 bytes.
                int size = flash - offset;
                if (size <= 0) {
                    throw new IllegalArgumentException("storage starts past the end of the flash");
                }
                if (le32(image, entry + 8) != size) {
                    putLe32(image, entry + 8, size);
                    changed = true;
                }
            }
        }
        if (changed) {
            // The MD5 covers the entries, so it is redone over them as they now stand.
            if (md5 < 0) {
                throw new IllegalArgumentException("the partition table has no MD5");
            }
            // The MD5 spans every entry before the MD5 record and is stored at that record's
            // offset 16.
            byte[] digest = digest("MD5", image, TABLE_OFFSET, md5 - TABLE_OFFSET);
            System.arraycopy(digest, 0, image, md5 + 16, 16);
        }
        return changed;
    }

    static int le32(byte[] a, int i) {
        return (a[i] & 0xFF) | ((a[i + 1] & 0xFF) << 8)
                | ((a[i + 2] & 0xFF) << 16) | ((a[i + 3] & 0xFF) << 24);
    }

    static void putLe32(byte[] a, int i, int v) {
        for (int j = 0; j < 4; j++) {
            a[i + j] = (byte) (v >>> (8 * j));
        }
    }

    private static byte[] sha256(byte[] a, int from, int len) {
        return digest("SHA-256", a, from, len);
    }

    /**
     * MD5 and SHA-256 are required on every Java platform, so the exception is only wrapped.
     */
    private static byte[] digest(String algorithm, byte[] a, int from, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(a, from, len);
            return md.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

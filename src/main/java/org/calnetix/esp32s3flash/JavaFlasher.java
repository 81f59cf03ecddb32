/*
 * Flashes a list of images onto an ESP32-S3 over one serial port and reports what the board prints
 * on its next boot. flash opens the port, resets the chip into its ROM bootloader and checks the
 * chip type. It then loads the stub, reads the flash size from the SPI registers, and fits and
 * checks every image. Each image is written piece by piece, with blank sectors erased instead of
 * sent, and a clean install also wipes storage and the vendor region before the reset and the
 * boot-log watch. probe follows the same connection steps but only reads the chip, the flash size
 * and the MAC. SDK internals are reached by reflection, and one Progress instance turns per-piece
 * percentages into a single overall byte count.
 */
package org.calnetix.esp32s3flash;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.dkaukov.esp32.chip.Esp32ChipId;
import org.dkaukov.esp32.core.EspFlasherApi;
import org.dkaukov.esp32.io.ProgressCallback;
import org.dkaukov.esp32.protocol.EspFlasherProtocol;

/**
 * Pure-Java flasher for ESP32-S3 boards on top of the esp32 flasher SDK.
 * The things the SDK lacks are handled here:
 *  - auto-reset into the ROM bootloader,
 *  - a flash-size read: JEDEC RDID through the raw SPI registers, with
 *    save/restore of the registers it touches,
 *  - erasing regions with the stub's ERASE_REGION command,
 *  - watching the first boot after the write.
 */
public final class JavaFlasher {

    /** Longest run of data sent in one write. */
    static final int PIECE = 131072;

    /** Flash sector size: blank detection works on whole sectors. */
    static final int SECTOR = 4096;

    /** Erased at the start of storage on a clean install. */
    static final int STORAGE_HEAD = 65536;

    /** Erased at the end of storage on a clean install. */
    static final int STORAGE_TAIL = 65536;

    /**
     * One image to write at a flash offset; installer marks the image that forFlashSize may refit
     * to the flash size and whose partition table gives the storage region.
     */
    public record Image(String name, int offset, byte[] data, boolean installer) {
        /**
         * Shorthand for an image that is not the installer.
         */
        public Image(String name, int offset, byte[] data) {
            this(name, offset, data, false);
        }
    }

    private JavaFlasher() {}

    /**
     * Same as the full overload, without a clean install.
     */
    public static Boot flash(String port, int baud, List<Image> images,
                             FlashListener feed) throws Exception {
        return flash(port, baud, images, false, feed);
    }

    /**
     * Runs the whole write in one session on one open port, which is closed at the end whether the
     * steps succeed or throw. Returns what the board printed on its first boot, with null fields
     * where nothing matched.
     */
    public static Boot flash(String port, int baud, List<Image> images,
                             boolean cleanInstall, FlashListener feed)
            throws Exception {
        SerialPort sp = open(port);
        JSerialTransport transport = new JSerialTransport(sp);
        // Progress is created before the connection so it can also act as the SDK callback during
        // sync and stub loading, when it ignores percentages because no image is current.
        Progress progress = new Progress(images, feed);
        try {
            var link = connectWithAutoReset(sp, transport, feed, progress);
            feed.log("ROM sync OK, baud " + baud);
            // The sync happens at the 115200 set by open; only then is the rate raised, and the
            // SDK is handed sp::setBaudRate so the port follows the new rate.
            var stage = link.withBaudRate(baud, sp::setBaudRate)
                            .chipDetect();
            Esp32ChipId chip = stage.getChipId();
            feed.log("Chip: " + chip.getReadableName());
            // Any chip other than the ESP32-S3 stops the run before the stub is loaded, so nothing
            // is written.
            if (chip != Esp32ChipId.ESP32S3)
                throw new IOException("This is an " + chip.getReadableName()
                        + "; Gravity ESP32 images are for the ESP32-S3.");
            // The flash size is read once the stub is up, straight from the
            // SPI registers.
            feed.log("Loading stub\u2026");
            // Compression is enabled on the stub stage, and writeFlash below also passes true for
            // each piece.
            var ready = stage.loadStub()
                             .withCompression(true);
            // Raw register reads and writes need the SDK's protocol object, which the stages do
            // not expose.
            EspFlasherProtocol proto = protocolOf(ready);
            var fid = readJedecId(proto);
            int flashBytes = FlashLayout.sizeFromJedec(fid);
            // A zero size means the JEDEC id gave no usable size, and nothing is written in that
            // case.
            if (flashBytes == 0)
                throw new IOException("Could not read the flash size of this module.");
            feed.log("Flash: " + (flashBytes >> 20) + " MB");
            // The detected size is handed to the protocol before any write.
            proto.setFlashSize(flashBytes);
            // The installer is fitted to the module's flash size (storage
            // grows to the end of the flash); every image has to fit.
            List<Image> fitted = new ArrayList<>();
            for (Image img : images) {
                if (img.installer()) {
                    // forFlashSize may return the same array when no change is needed; the
                    // identity check below only decides whether to log the refit.
                    var data = FlashLayout.forFlashSize(img.data(), flashBytes);
                    if (data != img.data())
                        feed.log("  installer fitted to " + (flashBytes >> 20)
                                + " MB (storage to the end of the flash)");
                    img = new Image(img.name(), img.offset(), data, true);
                }
                // The long cast keeps offset plus length from overflowing int. For example,
                // 0x10000 bytes at 0x3F0000 on a 4 MB flash end at exactly 0x400000 and pass,
                // while one more byte fails.
                if ((long) img.offset() + img.data().length > flashBytes)
                    throw new IOException(img.name() + " does not fit in "
                            + (flashBytes >> 20) + " MB of flash.");
                fitted.add(img);
            }
            // Everything after this point uses the fitted list, including Progress, because
            // fitting may change the installer's length.
            images = fitted;
            progress.images = images;
            progress.total = Math.max(1, images.stream().mapToLong(im -> im.data().length).sum());

            // Clean install: where storage is comes from the installer's
            // partition table, checked before anything is written.
            int[] storage = cleanInstall ? storageOf(images, flashBytes) : null;

            // Images are written in list order, and progress.start sums the lengths of the earlier
            // images in that same order.
            for (int i = 0; i < images.size(); i++) {
                Image img = images.get(i);
                feed.log("Writing " + img.name() + " ("
                        + img.data().length + " bytes) @ 0x"
                        + Integer.toHexString(img.offset()) + "\u2026");
                progress.start(i);
                long t0 = System.currentTimeMillis();
                // Counts the blank bytes erased instead of sent; it is used only for the log line.
                long erased = 0;
                // Each range is {from, to, kind}, relative to the image start; kind 1 is data and
                // kind 0 is a run of whole 0xFF sectors.
                for (int[] piece : ranges(img.data())) {
                    int offset = img.offset() + piece[0];
                    int len = piece[1] - piece[0];
                    // Reporting the piece start first moves the bar even for an erase, which sends
                    // no progress of its own.
                    progress.piece(piece[0], len);
                    if (piece[2] == 1) {
                        // The stub write reports progress per step, which is
                        // what the onProgress bar above listens to.
                        ready.writeFlash(offset,
                                Arrays.copyOfRange(img.data(), piece[0], piece[1]),
                                true);
                    } else {
                        // Erasing leaves 0xFF, the same bytes the image holds there, so the result
                        // matches a full write without sending the data.
                        eraseRegion(ready, offset, len);
                        erased += len;
                    }
                }
                // finish sets current back to -1, so late callbacks cannot move the bar, and it
                // reports the image's full length.
                progress.finish(i);
                // The time covers both writes and erases; the erased byte count is shown in KB by
                // shifting right by 10.
                feed.log("  verified in "
                        + (System.currentTimeMillis() - t0) / 1000 + " s"
                        + (erased > 0
                        ? " (" + (erased >> 10) + " KB of 0xFF erased, not sent)"
                        : ""));
            }
            // The clean-install erases run only after every image is written, using the storage
            // region checked before the writes began.
            if (cleanInstall)
                cleanInstall(ready, images, storage, feed);
            feed.log("Resetting the board\u2026");
            // Resetting takes the chip out of download mode so it boots the new firmware, and
            // watchBoot reads that boot on the same port.
            ready.reset();
            return watchBoot(sp, feed);
        } finally {
            // Closing in finally frees the port on every path, including a failed sync or a
            // refused chip.
            sp.closePort();
        }
    }

    /**
     * Splits an image into runs of whole blank (0xFF) sectors, erased instead
     * of sent, and runs of data of at most PIECE bytes each:
     * {from, to, 1 for data or 0 for blank}.
     */
    static List<int[]> ranges(byte[] data) {
        // Walks the image in SECTOR steps and opens a new range whenever the kind changes or an
        // open data range has reached PIECE bytes. A trailing part shorter than SECTOR always
        // counts as data, even if it is all 0xFF, and blank runs are never split. Example: 3 blank
        // sectors followed by 163840 bytes of data give {0,12288,0}, {12288,143360,1} and
        // {143360,176128,1}. An empty array gives an empty list.
        List<int[]> out = new ArrayList<>();
        int start = 0;
        // -1 means no range is open yet, so the first sector opens one without emitting anything.
        int kind = -1;
        for (int p = 0; p < data.length; p += SECTOR) {
            int end = Math.min(data.length, p + SECTOR);
            int k = end - p == SECTOR && blank(data, p, end) ? 0 : 1;
            if (k != kind || k == 1 && p - start >= PIECE) {
                if (kind >= 0)
                    out.add(new int[] { start, p, kind });
                start = p;
                kind = k;
            }
        }
        // Closes the last open range at the data's end; this is skipped only for an empty image.
        if (kind >= 0)
            out.add(new int[] { start, data.length, kind });
        return out;
    }

    /**
     * True when every byte in [from, to) is 0xFF; ranges calls it only for full sectors.
     */
    private static boolean blank(byte[] data, int from, int to) {
        for (int i = from; i < to; i++) {
            if (data[i] != (byte) 0xFF)
                return false;
        }
        return true;
    }

    /** Offset and size of storage, from the installer's partition table. */
    private static int[] storageOf(List<Image> images, int flashBytes) throws IOException {
        // Only the first installer image is used. With no installer, or a table that yields no
        // storage, the clean install is refused.
        Image installer = images.stream()
                                .filter(Image::installer)
                                .findFirst()
                                .orElse(null);
        int[] storage = installer == null ? null : FlashLayout.storage(installer.data());
        // Storage must start past offset 0, hold both the head and tail erases without overlap (at
        // least 128 KB), and end within the flash, with a long sum to avoid overflow. This runs
        // before any image is written, so a bad table stops the run with the flash untouched.
        if (storage != null && storage[0] > 0 && storage[1] >= STORAGE_HEAD + STORAGE_TAIL
                && (long) storage[0] + storage[1] <= flashBytes)
            return storage;
        throw new IOException("A clean install needs the system installer (its partition table says where storage is).");
    }

    /**
     * Erases the vendor partition (unless one of the images was written
     * over it) and the start and the end of storage.
     */
    private static void cleanInstall(EspFlasherApi.StubReadyStage stage, List<Image> images,
                                     int[] storage, FlashListener feed) throws Exception {
        long t0 = System.currentTimeMillis();
        // An image counts as covering the vendor partition when it starts at or before its offset
        // and runs past it. In that case the vendor erase is skipped so freshly written data is not
        // wiped.
        boolean vendorWritten = images.stream()
                                      .anyMatch(i -> i.offset() <= FlashLayout.VENDOR_OFFSET
                                              && i.offset() + i.data().length > FlashLayout.VENDOR_OFFSET);
        if (!vendorWritten) {
            feed.log("Clean install: erasing the vendor partition\u2026");
            eraseRegion(stage, FlashLayout.VENDOR_OFFSET, FlashLayout.VENDOR_SIZE);
        }
        feed.log("Clean install: erasing the start and the end of storage (Wi-Fi, apps, settings: formatted on the first boot)\u2026");
        // Only the first and last 64 KB of storage are erased, not the whole region; the log
        // message says the rest is formatted on the first boot.
        eraseRegion(stage, storage[0], STORAGE_HEAD);
        // The tail erase starts STORAGE_TAIL bytes before the end of storage; storageOf already
        // made sure the two erases cannot overlap.
        eraseRegion(stage, storage[0] + storage[1] - STORAGE_TAIL, STORAGE_TAIL);
        feed.log("  erased in " + (System.currentTimeMillis() - t0) / 1000 + " s");
    }

    /** What the board said about itself on the boot after the write. */
    public record Boot(String hostname, String accessPoint) {}

    /** How long to wait for the board to say its name after the reset. */
    static final int BOOT_WAIT_MS = 15_000;

    /**
     * Once the name is in, this much more waiting for the Wi-Fi lines means
     * boot is over.
     */
    static final int AFTER_HOST_MS = 4_000;

    /** Host name and setup access point from the boot log, null where missing. */
    static Boot parseBoot(String log) {
        // Each pattern is searched across the whole log so far; the first match wins, and a
        // pattern with no match leaves its field null.
        var h = HOST.matcher(log);
        var a = AP.matcher(log);
        return new Boot(h.find() ? h.group(1) : null, a.find() ? a.group(1) : null);
    }

    /**
     * Captures the name in front of .local on the mDNS line.
     */
    static final Pattern HOST =
            Pattern.compile("host name \\(mDNS\\): (\\S+)\\.local");

    /**
     * Captures the quoted access point name, which may contain spaces but not a quote.
     */
    static final Pattern AP =
            Pattern.compile("setup AP \"([^\"]+)\" on");

    /** An IP address in the log: the board joined a Wi-Fi network. */
    static final Pattern JOINED =
            Pattern.compile("\\bIP \\d+\\.\\d+\\.\\d+\\.\\d+");

    /**
     * Reads the boot log until the name and the Wi-Fi state are in, or the
     * wait runs out.
     */
    private static Boot watchBoot(SerialPort sp, FlashListener feed) {
        // The boot log is read at 115200, so the port is brought back from the flashing rate.
        // Reads block at most 200 ms, so the time limit is checked often.
        sp.setBaudRate(115_200);
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        var log = new StringBuilder();
        byte[] buf = new byte[4096];
        long t0 = System.currentTimeMillis();
        // When the name arrived: the wait runs on past it a bit, because it is
        // followed by the Wi-Fi section.
        long hostSeenAt = 0;
        Boot boot = new Boot(null, null);
        // Every pass reparses the whole accumulated log, so a line split across two reads still
        // matches once the rest arrives.
        while (System.currentTimeMillis() - t0 < BOOT_WAIT_MS) {
            int n = sp.readBytes(buf, buf.length);
            if (n > 0)
                log.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            boot = parseBoot(log.toString());
            // Only the first sighting is recorded; it starts the AFTER_HOST_MS grace period.
            if (boot.hostname() != null && hostSeenAt == 0)
                hostSeenAt = System.currentTimeMillis();
            // Stops early once the name is in and one of three things holds: a setup AP was seen,
            // an IP line was seen, or 4 s have passed since the name. Otherwise the loop runs to
            // BOOT_WAIT_MS and returns whatever was parsed.
            if (boot.hostname() != null && (boot.accessPoint() != null
                    || JOINED.matcher(log).find()
                    || System.currentTimeMillis() - hostSeenAt > AFTER_HOST_MS))
                break;
        }
        if (boot.hostname() != null) {
            feed.log("Orbit OS started: " + boot.hostname() + ".local");
        } else {
            feed.log("The board did not say its name yet (it may still be starting).");
        }
        if (boot.accessPoint() != null)
            feed.log("  setup Wi-Fi: " + boot.accessPoint());
        return boot;
    }

    /** Facts read from the chip, shown to the user. */
    public record Board(String chip, int flashBytes, byte[] mac) {
        /** AA:BB:CC:DD:EE:FF, empty when it was not read. */
        public String macText() {
            // Each byte becomes two uppercase hex digits, joined by colons; an empty array also
            // gives an empty string.
            if (mac == null)
                return "";
            var sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++)
                sb.append(i == 0 ? "" : ":")
                  .append(String.format("%02X", mac[i] & 0xff));
            return sb.toString();
        }
    }

    /**
     * Chip, flash size and MAC, read through the same bootloader sync the
     * write uses; the chip is reset afterwards.
     */
    public static Board probe(String port, FlashListener feed) throws Exception {
        // Stays at the sync baud rate, skips compression and passes a silent callback, since
        // nothing is written.
        SerialPort sp = open(port);
        JSerialTransport transport = new JSerialTransport(sp);
        try {
            var link = connectWithAutoReset(sp, transport, feed,
                    new ProgressCallback() {

                        @Override
                        public void onProgress(float pct) {
                        }

                        @Override
                        public void onInfo(String msg) {
                        }
                    });
            var stage = link.chipDetect();
            Esp32ChipId chip = stage.getChipId();
            feed.log("Chip: " + chip.getReadableName());
            // A chip other than the S3 is returned with size 0 and no MAC instead of raising an
            // error, and the port is closed without a reset.
            if (chip != Esp32ChipId.ESP32S3)
                return new Board(chip.getReadableName(), 0, null);
            var ready = stage.loadStub();
            EspFlasherProtocol proto = protocolOf(ready);
            // Unlike flash, a zero size is returned as it is here rather than refused.
            int flash = FlashLayout.sizeFromJedec(readJedecId(proto));
            byte[] mac = readMac(proto);
            feed.log("Flash: " + (flash >> 20) + " MB");
            // Resets so the board leaves download mode before the port closes.
            ready.reset();
            return new Board(chip.getReadableName(), flash, mac);
        } finally {
            sp.closePort();
        }
    }

    /** eFuse words holding the factory MAC: low word first, then the high one. */
    private static final int EFUSE_MAC = 0x6000_7044;

    /** The factory MAC: two bytes from the high word, four from the low one. */
    static byte[] readMac(EspFlasherProtocol proto) throws IOException {
        // The MAC is the low 16 bits of the high word followed by the low word, top byte first.
        // For example, hi=0x0000AABB and lo=0xCCDDEEFF give AA:BB:CC:DD:EE:FF.
        int lo = proto.readReg(EFUSE_MAC);
        int hi = proto.readReg(EFUSE_MAC + 4);
        return new byte[]{ (byte) (hi >> 8),
                           (byte) hi,
                           (byte) (lo >> 24),
                           (byte) (lo >> 16),
                           (byte) (lo >> 8),
                           (byte) lo };
    }

    private static SerialPort open(String port) throws IOException {
        SerialPort sp;
        try {
            // A RuntimeException from getCommPort is reported as the port being absent.
            sp = SerialPort.getCommPort(port);
        } catch (RuntimeException gone) {
            throw new IOException(port + " is not there: is the board connected?" + " (unplugged, or another cable/port)");
        }
        if (!sp.openPort())
            throw new IOException("Could not open " + port + "." + permissionHint());
        // 115200 8N1 is the rate the ROM sync runs at; flash raises the rate later and watchBoot
        // sets it back.
        sp.setComPortParameters(115_200,
                8,
                SerialPort.ONE_STOP_BIT,
                SerialPort.NO_PARITY);
        // Reads return after at most 3 s if no data arrives.
        sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 3000, 0);
        return sp;
    }

    /** Auto-reset attempts before giving up on the ROM bootloader. */
    private static final int SYNC_ATTEMPTS = 5;

    /**
     * Tries up to SYNC_ATTEMPTS times; each attempt triggers a reset into download mode, passing
     * the attempt number, and then runs the SDK connect. Failed attempts are logged and followed
     * by a 100 ms pause. The last failure becomes the cause of the final IOException.
     */
    private static EspFlasherApi.StartStage connectWithAutoReset(SerialPort sp,
            JSerialTransport transport, FlashListener feed, ProgressCallback cb)
            throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= SYNC_ATTEMPTS; attempt++) {
            try {
                feed.log("Auto-reset into download mode (attempt " + attempt + ")\u2026");
                BootloaderReset.intoDownloadMode(sp, attempt);
                // Muting is enabled only around connect and is cleared again on both success and
                // failure.
                transport.setMuteBootloaderLines(true);
                var link = EspFlasherApi.connect(transport)
                                        .withCallBack(cb);
                transport.setMuteBootloaderLines(false);
                return link;
            } catch (Exception e) {
                // The bootloader lines are only muted during the sync.
                transport.setMuteBootloaderLines(false);
                last = e;
                if (attempt < SYNC_ATTEMPTS) {
                    feed.log("  no sync yet: " + e.getMessage());
                    Thread.sleep(100);
                }
            }
        }
        throw new IOException("Could not sync with the ROM bootloader after "
                + SYNC_ATTEMPTS + " tries. Check the USB cable and the port;"
                + " boards without auto-reset need BOOT held while pressing RESET.", last);
    }

    /**
     * Wipe one whole region of flash with the stub's ERASE_REGION command
     * (0xD1), sent through the protocol's private exchange() since the SDK
     * has no call for it. The timeout scales with the region: 30 s per MB,
     * at least 3 s.
     */
    static void eraseRegion(EspFlasherApi.StubReadyStage stage, int offset,
                            int len) throws Exception {
        // Builds the SDK's private CommandPacket for opcode 0xD1 and wraps it in a dynamic proxy
        // of the private EspCommand interface. It then calls the private exchange method with a
        // size-based timeout, and reads the reply's isSuccess and errorMessage the same way. If
        // these SDK internals change, the failure surfaces as a reflection exception at run time.
        EspFlasherProtocol proto = protocolOf(stage);
        // The arguments are two 32-bit little-endian words: the offset, then the length.
        var args = ByteBuffer.allocate(8)
                             .order(ByteOrder.LITTLE_ENDIAN)
                             .putInt(offset)
                             .putInt(len)
                             .array();
        var cmdCls = Class.forName("org.dkaukov.esp32.protocol.EspFlasherProtocol$CommandPacket");
        var ctor = cmdCls.getDeclaredConstructor(byte.class,
                int.class,
                byte[].class);
        ctor.setAccessible(true);
        Object packet = ctor.newInstance((byte) 0xD1, 0, args);
        var iface = Class.forName("org.dkaukov.esp32.protocol.EspFlasherProtocol$EspCommand");
        // The proxy answers toPacket with the prepared packet, gives a readable toString, and uses
        // identity for equals and hashCode; any other call throws.
        Object command = java.lang.reflect.Proxy.newProxyInstance(iface.getClassLoader(),
                new Class<?>[] { iface },
                (p, m, a) -> switch (m.getName()) {
                    case "toPacket" -> packet;
                    case "toString" -> "ERASE_REGION 0x" + Integer.toHexString(offset)
                            + " +" + len;
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals" -> p == a[0];
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        var m = EspFlasherProtocol.class.getDeclaredMethod("exchange",
                iface,
                int.class);
        m.setAccessible(true);
        // 30 s per MiB with a 3 s floor: a 64 KB erase computes 1875 ms and is raised to 3000,
        // while 1 MiB gets 30000. The long product avoids overflow for large lengths.
        int timeout = Math.max(3000,
                (int) (30_000L * len / (1 << 20)));
        Object reply;
        try {
            reply = m.invoke(proto, command, timeout);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the SDK's own exception; a cause that
            // is not an Exception keeps the wrapper.
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
        var replyCls = Class.forName("org.dkaukov.esp32.protocol.EspFlasherProtocol$EspReply");
        var isSuccess = replyCls.getMethod("isSuccess", boolean.class);
        isSuccess.setAccessible(true);
        // A failed reply becomes an IOException naming the offset, the length and the reply's
        // error message.
        if (!(Boolean) isSuccess.invoke(reply, true)) {
            var err = replyCls.getMethod("errorMessage", boolean.class);
            err.setAccessible(true);
            throw new IOException("The board did not erase 0x"
                    + Integer.toHexString(offset) + " (" + len + " bytes): "
                    + err.invoke(reply, true));
        }
    }

    /**
     * The protocol behind a stage: the private "protocol" field of the
     * EspFlasherApi the stage belongs to.
     */
    private static EspFlasherProtocol protocolOf(Object stage) throws Exception {
        // The stages are inner classes of EspFlasherApi, so their synthetic this$0 field leads to
        // the outer API, whose private protocol field is then read. An object that is not such an
        // inner class fails with NoSuchFieldException.
        var outer = stage.getClass()
                         .getDeclaredField("this$0");
        outer.setAccessible(true);
        Object api = outer.get(stage);
        var f = EspFlasherApi.class.getDeclaredField("protocol");
        f.setAccessible(true);
        return (EspFlasherProtocol) f.get(api);
    }

    // SPI1 register addresses (ESP32-S3): the register block that drives
    // the external flash.
    private static final int SPI_BASE = 0x6000_2000;

    private static final int SPI_CMD = SPI_BASE + 0x00;

    private static final int SPI_USR = SPI_BASE + 0x18;

    private static final int SPI_USR2 = SPI_BASE + 0x20;

    private static final int SPI_MISO_DLEN = SPI_BASE + 0x28;

    private static final int SPI_W0 = SPI_BASE + 0x58;

    /**
     * readJedecId sets this bit in SPI_CMD to start the transaction and polls until it reads back
     * 0.
     */
    private static final int SPI_CMD_USR = 1 << 18;

    private static final int SPI_USR_COMMAND = 1 << 31;

    private static final int SPI_USR_MISO = 1 << 28;

    /**
     * Issue JEDEC RDID (0x9F) on SPI1 and return the 24-bit FID: program the
     * command in USER/USER2/MISO_DLEN, start it, wait, then read W0. USER and
     * USER2 are restored afterwards.
     */
    static int readJedecId(EspFlasherProtocol proto) throws IOException {
        // Only USER and USER2 are saved and restored; MISO_DLEN, W0 and CMD keep the values the
        // command set. The finally restores them even when the poll gives up.
        int savedUsr = proto.readReg(SPI_USR);
        int savedUsr2 = proto.readReg(SPI_USR2);
        try {
            // The field holds the bit count minus one, so 0x17 requests 24 bits.
            proto.writeReg(SPI_MISO_DLEN, 0x17); // 24 bits back
            proto.writeReg(SPI_USR, SPI_USR_COMMAND | SPI_USR_MISO);
            // USR_COMMAND_BITLEN=7, VALUE=0x9F (RDID)
            proto.writeReg(SPI_USR2, (7 << 28) | 0x9F);
            // W0 is cleared first, so a transaction that returns nothing reads as zero.
            proto.writeReg(SPI_W0, 0x0);
            proto.writeReg(SPI_CMD, SPI_CMD_USR);
            int spins = 0;
            // Polls up to about 100 times with no pause, and each readReg is a round trip over the
            // serial link.
            while ((proto.readReg(SPI_CMD) & SPI_CMD_USR) != 0) {
                if (spins++ > 100)
                    throw new IOException("the flash did not answer the RDID command");
            }
            // Only the low 24 bits carry the ID.
            return proto.readReg(SPI_W0) & 0xFFFFFF;
        } finally {
            proto.writeReg(SPI_USR, savedUsr);
            proto.writeReg(SPI_USR2, savedUsr2);
        }
    }

    /**
     * Adds the dialout group advice only when os.name contains linux, ignoring case.
     */
    private static String permissionHint() {
        String os = System.getProperty("os.name", "");
        return os.toLowerCase()
                 .contains("linux") ? " Is it in use by another program (serial monitor)?"
                 + " On Linux your user must be in the \"dialout\" group." : " Is it in use by another program (serial monitor)?";
    }

    /** Byte-based overall progress across all images. */
    private static final class Progress implements ProgressCallback {
        /**
         * Replaced after fitting, so start and finish use the lengths actually written.
         */
        private List<Image> images;
        private final FlashListener feed;
        /**
         * Set at construction and again after fitting, and at least 1, so report never divides by
         * zero.
         */
        private long total;
        /**
         * Total bytes of all images before the current one.
         */
        private long before;
        /**
         * -1 while no image is being written; onProgress is ignored then.
         */
        private int current = -1;
        /**
         * The highest percentage already sent; report forwards only increases, so the bar never
         * moves back.
         */
        private int lastPct = -1;
        private int pieceFrom, pieceLen;

        Progress(List<Image> images, FlashListener feed) {
            this.images = images;
            this.feed = feed;
            this.total = Math.max(1, images.stream()
                                           .mapToLong(i -> i.data().length)
                                           .sum());
        }

        void start(int i) {
            // Sums the lengths of images 0..i-1; with images of 20480 and 1048576 bytes, start(1)
            // sets before to 20480.
            before = images.subList(0, i)
                           .stream()
                           .mapToLong(im -> im.data().length)
                           .sum();
            current = i;
        }

        /** the piece of the image being written right now (offset +
         *  length within it), from the loop driving writeFlash */
        void piece(int from, int len) {
            this.pieceFrom = from;
            this.pieceLen = len;
            report(before + from);
        }

        void finish(int i) {
            current = -1;
            report(before + images.get(i).data().length);
        }

        @Override
        public void onProgress(float percent) {
            // Callbacks outside an image, such as during sync or stub loading, are dropped. Inside
            // an image, the percentage is taken as a share of the current piece, capped at 100.
            // For example, 50% of a 131072-byte piece at 262144 reports before + 327680.
            if (current < 0)
                return;
            // The percentage covers the piece being written.
            report(before + pieceFrom + (long) (pieceLen * Math.min(100f, percent) / 100f));
        }

        @Override
        public void onInfo(String message) {
            // Blank info messages are dropped; the rest go to the log, indented.
            if (message != null && ! message.isBlank())
                feed.log("  " + message);
        }

        private void report(long bytesDone) {
            // For example, 327680 of 1310720 total bytes gives 25.
            int pct = (int) (bytesDone * 100 / total);
            if (pct > lastPct) {
                lastPct = pct;
                feed.progress(pct);
            }
        }
    }
}

/*
 * Stand-in for the ESP32 flasher SDK (not served by the registry), written from its callers and
 * Espressif's published serial protocol: connect syncs with the serial loader, and the stages
 * change the baud rate, read the chip, write flash and reset the board.
 *
 * This replacement has no Espressif flasher stub image to upload: loadStub() uploads nothing. It
 * attaches the SPI flash (SPI_ATTACH) and the run goes on talking to the loader the board is in,
 * reading replies in the stub's layout; the board stand-in (stubs/esp32s3-board) answers so,
 * ERASE_REGION included. A real board that only has its ROM loader needs the real SDK.
 */
package org.dkaukov.esp32.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.zip.Deflater;

import org.dkaukov.esp32.chip.Esp32ChipId;
import org.dkaukov.esp32.io.ProgressCallback;
import org.dkaukov.esp32.io.SerialTransport;
import org.dkaukov.esp32.protocol.EspFlasherProtocol;

import static org.dkaukov.esp32.protocol.EspFlasherProtocol.words;

/** The steps of a flash session, each stage leading to the next. */
public final class EspFlasherApi {
    /** SYNC tries before connect gives up. */
    private static final int SYNC_TRIES = 3;

    /** Bytes of data in one FLASH_DATA or FLASH_DEFL_DATA block. */
    private static final int BLOCK = 0x4000;

    private final SerialTransport transport;
    private final EspFlasherProtocol protocol;
    private ProgressCallback callback = new ProgressCallback() {
        @Override
        public void onProgress(float percent) {
        }

        @Override
        public void onInfo(String message) {
        }
    };

    private EspFlasherApi(SerialTransport transport) {
        this.transport = transport;
        this.protocol = new EspFlasherProtocol(transport);
    }

    /** Syncs with the serial loader; throws when nothing answers. */
    public static EspFlasherApi connect(SerialTransport transport) throws IOException {
        EspFlasherApi api = new EspFlasherApi(transport);
        IOException last = null;
        for (int i = 0; i < SYNC_TRIES; i++) {
            try {
                api.protocol.sync(500);
                return api;
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("the board's serial loader does not answer", last);
    }

    public StartStage withCallBack(ProgressCallback callback) {
        this.callback = callback;
        return new StartStage();
    }

    /** Connected: the rate can change, then the chip is read. */
    public final class StartStage {
        /** Asks the loader for the new rate, then hands it to the port. */
        public StartStage withBaudRate(int baud, IntConsumer port) throws IOException {
            protocol.command(EspFlasherProtocol.CHANGE_BAUDRATE, words(baud, 0), 0, EspFlasherProtocol.TIMEOUT);
            port.accept(baud);
            return this;
        }

        public ChipStage chipDetect() throws IOException {
            int magic = protocol.readReg(Esp32ChipId.DETECT_REGISTER);
            Esp32ChipId chip = Esp32ChipId.fromMagic(magic);
            if (chip == null)
                throw new IOException("unknown chip (detect value 0x" + Integer.toHexString(magic) + ")");
            return new ChipStage(chip);
        }
    }

    /** The chip is known. */
    public final class ChipStage {
        private final Esp32ChipId chip;

        private ChipStage(Esp32ChipId chip) {
            this.chip = chip;
        }

        public Esp32ChipId getChipId() {
            return chip;
        }

        /** No stub is uploaded (see the top of this file): the SPI flash is attached. */
        public StubReadyStage loadStub() throws IOException {
            protocol.command(EspFlasherProtocol.SPI_ATTACH, words(0, 0), 0, EspFlasherProtocol.TIMEOUT);
            callback.onInfo("SPI flash attached");
            return new StubReadyStage();
        }
    }

    /** Ready to write. */
    public final class StubReadyStage {
        private boolean compression;

        public StubReadyStage withCompression(boolean compression) {
            this.compression = compression;
            return this;
        }

        /**
         * Writes data at offset in blocks, zlib-compressed when asked for and enabled, then checks
         * the MD5 of the written region against the data.
         */
        public void writeFlash(int offset, byte[] data, boolean compressed) throws IOException {
            boolean deflate = compressed && compression;
            byte[] payload = deflate ? zlib(data) : data;
            int blocks = (payload.length + BLOCK - 1) / BLOCK;
            // Erasing takes time on a real chip: 30 s per MB, at least 3 s.
            int eraseTimeout = Math.max(EspFlasherProtocol.TIMEOUT, (int) (30_000L * data.length >> 20));
            protocol.command(deflate ? EspFlasherProtocol.FLASH_DEFL_BEGIN : EspFlasherProtocol.FLASH_BEGIN,
                    words(data.length, blocks, BLOCK, offset, 0), 0, eraseTimeout);
            for (int seq = 0; seq < blocks; seq++) {
                int from = seq * BLOCK;
                byte[] block = Arrays.copyOfRange(payload, from, deflate ? Math.min(payload.length, from + BLOCK)
                                                                         : from + BLOCK);
                if (!deflate && from + BLOCK > payload.length)
                    Arrays.fill(block, payload.length - from, BLOCK, (byte) 0xFF);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.writeBytes(words(block.length, seq, 0, 0));
                out.writeBytes(block);
                protocol.command(deflate ? EspFlasherProtocol.FLASH_DEFL_DATA : EspFlasherProtocol.FLASH_DATA,
                        out.toByteArray(), EspFlasherProtocol.checksum(block, 0, block.length),
                        EspFlasherProtocol.TIMEOUT * 3);
                callback.onProgress(100f * (seq + 1) / blocks);
            }
            // 1: stay in the loader.
            protocol.command(deflate ? EspFlasherProtocol.FLASH_DEFL_END : EspFlasherProtocol.FLASH_END,
                    words(1), 0, EspFlasherProtocol.TIMEOUT);
            byte[] md5 = protocol.command(EspFlasherProtocol.SPI_FLASH_MD5, words(offset, data.length, 0, 0), 0,
                    Math.max(EspFlasherProtocol.TIMEOUT, (int) (8_000L * data.length >> 20)));
            if (!Arrays.equals(md5, md5(data)))
                throw new IOException("the flash at 0x" + Integer.toHexString(offset)
                        + " does not hold what was written (MD5 differs)");
            if (deflate)
                callback.onInfo("wrote " + data.length + " bytes (" + payload.length + " compressed) at 0x"
                        + Integer.toHexString(offset));
        }

        /** Asks the loader to reboot into the new firmware, and pulses RTS (the reset line). */
        public void reset() throws IOException {
            try {
                // 0: reboot. The loader may reboot before it answers.
                protocol.command(EspFlasherProtocol.FLASH_END, words(0), 0, 500);
            } catch (IOException rebootedFirst) {
                // nothing more to hear from the loader
            }
            transport.setControlLines(false, true);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            transport.setControlLines(false, false);
        }
    }

    private static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

/*
 * Stand-in for the ESP32 flasher SDK (not served by the registry), written from Espressif's
 * published serial protocol: every command is a SLIP frame (0xC0 at both ends, 0xC0 sent as
 * 0xDB 0xDC and 0xDB as 0xDB 0xDD) holding direction 0x00, the op, the data length and a
 * checksum, then the data. Every reply is a frame with direction 0x01, the same op, the data
 * length, a 32-bit value and the data, which ends in the status bytes. Bytes outside frames (a
 * boot log) are skipped, and so are replies to other ops (the extra answers to SYNC).
 */
package org.dkaukov.esp32.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.dkaukov.esp32.io.SerialTransport;

/** Commands and replies of the serial loader. */
public final class EspFlasherProtocol {
    public static final byte FLASH_BEGIN = 0x02, FLASH_DATA = 0x03, FLASH_END = 0x04, SYNC = 0x08,
            WRITE_REG = 0x09, READ_REG = 0x0A, SPI_SET_PARAMS = 0x0B, SPI_ATTACH = 0x0D,
            CHANGE_BAUDRATE = 0x0F, FLASH_DEFL_BEGIN = 0x10, FLASH_DEFL_DATA = 0x11,
            FLASH_DEFL_END = 0x12, SPI_FLASH_MD5 = 0x13;

    /** Timeout of a command that does no flash work. */
    public static final int TIMEOUT = 3000;

    private final SerialTransport transport;
    /** Bytes read but not yet used, from the start of an unfinished frame on. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public EspFlasherProtocol(SerialTransport transport) {
        this.transport = transport;
    }

    /** One SYNC: the loader learns the rate from the 0x55 bytes and answers. */
    public void sync(int timeoutMs) throws IOException {
        byte[] data = new byte[36];
        data[0] = 0x07;
        data[1] = 0x07;
        data[2] = 0x12;
        data[3] = 0x20;
        java.util.Arrays.fill(data, 4, 36, (byte) 0x55);
        command(SYNC, data, 0, timeoutMs);
    }

    public int readReg(int address) throws IOException {
        return exchange(new CommandPacket(READ_REG, 0, words(address)), TIMEOUT).checked().value;
    }

    public void writeReg(int address, int value) throws IOException {
        command(WRITE_REG, words(address, value, 0xFFFFFFFF, 0), 0, TIMEOUT);
    }

    /** Tells the loader the flash geometry: id, size, 64 KB blocks, 4 KB sectors, 256 B pages. */
    public void setFlashSize(int bytes) throws IOException {
        command(SPI_SET_PARAMS, words(0, bytes, 0x10000, 0x1000, 0x100, 0xFFFF), 0, TIMEOUT);
    }

    /** Sends a command and returns the data of its reply without the status; fails on an error. */
    public byte[] command(byte op, byte[] data, int checksum, int timeoutMs) throws IOException {
        EspReply reply = exchange(new CommandPacket(op, checksum, data), timeoutMs).checked();
        return java.util.Arrays.copyOf(reply.data, reply.data.length - 2);
    }

    /** The checksum of a data block: 0xEF, XOR every byte. */
    public static int checksum(byte[] data, int from, int to) {
        int sum = 0xEF;
        for (int i = from; i < to; i++)
            sum ^= data[i] & 0xFF;
        return sum;
    }

    /** Little-endian 32-bit words, the form of every command's arguments. */
    public static byte[] words(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            b.putInt(v);
        return b.array();
    }

    private EspReply exchange(EspCommand command, int timeoutMs) throws IOException {
        CommandPacket packet = command.toPacket();
        byte[] frame = slip(packet.bytes());
        transport.write(frame, frame.length);
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[4096];
        while (true) {
            byte[] body;
            while ((body = nextFrame()) != null) {
                if (body.length >= 8 && body[0] == 0x01 && body[1] == packet.op)
                    return new EspReply(body);
            }
            if (System.currentTimeMillis() > deadline)
                throw new IOException("no answer to command 0x" + Integer.toHexString(packet.op & 0xFF));
            int n = transport.read(buffer, buffer.length);
            if (n < 0)
                throw new IOException("the serial port stopped working");
            pending.write(buffer, 0, n);
        }
    }

    /** The next whole frame in what was read, decoded, or null when none is complete yet. */
    private byte[] nextFrame() {
        byte[] in = pending.toByteArray();
        int start = indexOf(in, 0);
        if (start < 0) {
            pending.reset();
            return null;
        }
        // C0 C0 is the end of one frame and the start of the next: an empty frame is skipped.
        while (start + 1 < in.length && in[start + 1] == (byte) 0xC0)
            start++;
        int end = indexOf(in, start + 1);
        if (end < 0) {
            pending.reset();
            pending.write(in, start, in.length - start);
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = start + 1; i < end; i++) {
            if (in[i] == (byte) 0xDB && i + 1 < end) {
                out.write(in[++i] == (byte) 0xDC ? 0xC0 : 0xDB);
            } else {
                out.write(in[i]);
            }
        }
        pending.reset();
        pending.write(in, end, in.length - end);
        return out.toByteArray();
    }

    private static int indexOf(byte[] in, int from) {
        for (int i = from; i < in.length; i++)
            if (in[i] == (byte) 0xC0)
                return i;
        return -1;
    }

    private static byte[] slip(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC0);
        for (byte b : packet) {
            if (b == (byte) 0xC0) {
                out.write(0xDB);
                out.write(0xDC);
            } else if (b == (byte) 0xDB) {
                out.write(0xDB);
                out.write(0xDD);
            } else {
                out.write(b);
            }
        }
        out.write(0xC0);
        return out.toByteArray();
    }

    /** Anything that can be sent as a command packet. */
    interface EspCommand {
        CommandPacket toPacket();
    }

    /** Direction, op, data length and checksum, then the data. */
    static final class CommandPacket implements EspCommand {
        private final byte op;
        private final int checksum;
        private final byte[] data;

        CommandPacket(byte op, int checksum, byte[] data) {
            this.op = op;
            this.checksum = checksum;
            this.data = data;
        }

        @Override
        public CommandPacket toPacket() {
            return this;
        }

        byte[] bytes() {
            return ByteBuffer.allocate(8 + data.length)
                             .order(ByteOrder.LITTLE_ENDIAN)
                             .put((byte) 0x00)
                             .put(op)
                             .putShort((short) data.length)
                             .putInt(checksum)
                             .put(data)
                             .array();
        }
    }

    /**
     * A reply: its value and its data. The data ends in the status bytes: two from the flasher
     * stub (the layout the board stand-in uses, and the one this replacement reads), four from
     * the ROM loader, of which the first two count. The first is 0 for success, the second the
     * error code.
     */
    static final class EspReply {
        private final int value;
        private final byte[] data;

        EspReply(byte[] body) {
            ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            b.position(4);
            value = b.getInt();
            data = java.util.Arrays.copyOfRange(body, 8, body.length);
        }

        private int status(boolean stub) {
            int at = data.length - (stub ? 2 : 4);
            return at < 0 ? -1 : (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
        }

        public boolean isSuccess(boolean stub) {
            return status(stub) == 0;
        }

        public String errorMessage(boolean stub) {
            int status = status(stub);
            if (status < 0)
                return "the reply is too short";
            return switch (status & 0xFF) {
                case 0x05 -> "the board did not understand the command";
                case 0x06 -> "the board could not carry out the command";
                case 0x07 -> "the checksum of the data was wrong";
                case 0x08 -> "the flash could not be written";
                case 0x09 -> "the flash could not be read";
                case 0x0A -> "a flash read past its length";
                case 0x0B -> "the compressed data could not be inflated";
                default -> "error 0x" + Integer.toHexString(status & 0xFF);
            };
        }

        EspReply checked() throws IOException {
            if (!isSuccess(true))
                throw new IOException("the board refused the command: " + errorMessage(true));
            return this;
        }
    }
}

/*
 * Adapts a jSerialComm port to SerialTransport by passing reads, writes and DTR/RTS changes
 * straight to the port. A switch can make the line changes no-ops.
 */
package org.calnetix.esp32s3flash;

import com.fazecast.jSerialComm.SerialPort;

import org.dkaukov.esp32.io.SerialTransport;

/**
 * {@link SerialTransport} over a port opened through jSerialComm.
 */
final class JSerialTransport implements SerialTransport {
    private final SerialPort port;

    /** When set, requests to change the DTR/RTS lines are ignored. */
    private boolean muteBootloaderLines;

    JSerialTransport(SerialPort port) {
        this.port = port;
    }

    void setMuteBootloaderLines(boolean mute) {
        this.muteBootloaderLines = mute;
    }

    @Override
    public int read(byte[] buffer, int length) {
        return port.readBytes(buffer, length);
    }

    @Override
    public void write(byte[] buffer, int length) {
        // Writes the first length bytes of the buffer, starting at offset 0.
        port.writeBytes(buffer, length, 0);
    }

    /** Sets DTR and RTS as requested, unless the lines are muted. */
    @Override
    public void setControlLines(boolean dtr, boolean rts) {
        // While muted, both lines keep whatever state they already have.
        if (muteBootloaderLines) {
            return;
        }
        if (dtr) {
            port.setDTR();
        } else {
            port.clearDTR();
        }
        if (rts) {
            port.setRTS();
        } else {
            port.clearRTS();
        }
    }
}

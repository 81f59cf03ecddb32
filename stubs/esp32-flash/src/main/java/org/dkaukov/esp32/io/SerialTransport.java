/*
 * Stand-in for the ESP32 flasher SDK (not served by the registry): the serial link the protocol
 * talks over. Written from its callers in the installer.
 */
package org.dkaukov.esp32.io;

/** A serial port as the flasher sees it. */
public interface SerialTransport {
    /** Reads up to length bytes; 0 when nothing came in time, negative on a broken port. */
    int read(byte[] buffer, int length);

    void write(byte[] buffer, int length);

    void setControlLines(boolean dtr, boolean rts);
}

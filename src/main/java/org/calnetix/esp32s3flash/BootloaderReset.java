/*
 * Resets the chip into its ROM downloader by driving DTR and RTS on an open jSerialComm port. It
 * picks one of two timed toggle sequences from the port's USB product ID, its system path and the
 * caller's attempt count. Pending input is drained on both sides of the reset, so the caller's
 * next read sees only bytes sent afterwards.
 */
package org.calnetix.esp32s3flash;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Puts an ESP32-S3 into the ROM download mode over the serial modem-control
 * lines.
 */
final class BootloaderReset {
    /** USB product ID of the USB-JTAG/serial peripheral. */
    private static final int USB_JTAG_SERIAL_PID = 0x1001;

    /** How long to wait after the reset before using the port. */
    private static final int RESET_DELAY_MS = 50;

    private BootloaderReset() {
    }

    /**
     * Resets the board into the ROM downloader.
     *
     * <p>{@code attempt} is the pass this call is on. The classic reset is used
     * unless the port reports the USB-JTAG/serial product ID, or it is a CDC-ACM
     * port and this is the third attempt or later; in those cases the
     * USB-JTAG/serial reset sequence is used instead. Pending input is discarded
     * before and after the reset.
     */
    static void intoDownloadMode(SerialPort port, int attempt) throws InterruptedException {
        drainInput(port);
        // A null system path counts as not CDC-ACM; any other path containing "ACM" does.
        boolean cdcAcm = port.getSystemPortPath() != null
                && port.getSystemPortPath().contains("ACM");
        // Product ID 0x1001 always gets the USB-JTAG/serial sequence. An ACM path with another ID
        // uses the classic sequence on attempts 1 and 2 and switches from attempt 3 on.
        if (port.getProductID() != USB_JTAG_SERIAL_PID && (!cdcAcm || attempt < 3)) {
            classicReset(port);
        } else {
            usbJtagSerialReset(port);
        }
        Thread.sleep(RESET_DELAY_MS);
        drainInput(port);
    }

    /** Classic DTR/RTS reset sequence. */
    private static void classicReset(SerialPort port) throws InterruptedException {
        // RTS is held with DTR clear for 100 ms, then the two swap for 50 ms, and finally DTR
        // drops too, leaving both lines clear.
        port.clearDTR();
        port.setRTS();
        Thread.sleep(100);
        port.setDTR();
        port.clearRTS();
        Thread.sleep(50);
        port.clearDTR();
    }

    /** Reset sequence for the USB-JTAG/serial controller. */
    private static void usbJtagSerialReset(SerialPort port) throws InterruptedException {
        port.clearRTS();
        port.clearDTR();

        Thread.sleep(100);

        port.setDTR();
        port.clearRTS();
        Thread.sleep(100);

        port.setRTS();
        port.clearDTR();
        port.setRTS();
        Thread.sleep(100);
        port.clearDTR();
        port.clearRTS();
    }

    /** Discards whatever input is currently pending on the port. */
    private static void drainInput(SerialPort port) {
        byte[] discard = new byte[4096];
        // Each pass reads at most 4096 bytes, capped by what is available. A non-positive read
        // ends the loop, so a failing port cannot keep it spinning.
        while (port.bytesAvailable() > 0) {
            int read = port.readBytes(discard, Math.min(discard.length, port.bytesAvailable()));
            if (read <= 0) {
                break;
            }
        }
    }
}

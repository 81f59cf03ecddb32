/*
 * Lists the serial ports that report a USB vendor id, sorted by path, and picks a default among
 * them. The order is the last used path, then an Espressif native USB port, then a known
 * USB-serial bridge, then the first port listed. PortInfo.toString builds the label shown for each
 * entry, and pathOf cuts a path back out of such a label or of typed input.
 */
package org.calnetix.esp32s3flash;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * USB serial ports with their USB identity, and choosing the right one:
 * the ESP32-S3 shows up as a native Espressif USB port.
 */
public final class SerialPorts {
    /**
     * A vid above 0 marks a USB device, and list drops every other port.
     */
    public record PortInfo(String path, String description, int vid, int pid) {
        public boolean usb() {
            return vid > 0;
        }

        public boolean espressif() {
            return vid == VID_ESPRESSIF;
        }

        boolean bridge() {
            return Arrays.stream(VID_BRIDGES)
                         .anyMatch(v -> v == vid);
        }

        @Override
        public String toString() {
            // Espressif ports show a fixed chip label instead of the system description.
            if (espressif())
                return path + " · ESP32-S3";
            return description == null || description.isBlank() ? path : path + " · " + description;
        }
    }

    static final int VID_ESPRESSIF = 0x303A;

    // USB-serial bridges (Silicon Labs CP210x, WCH CH34x, FTDI), common on
    // development boards; automatic selection prefers the Espressif port.
    static final int[] VID_BRIDGES = { 0x10C4, 0x1A86, 0x0403 };

    private SerialPorts() {}

    public static List<PortInfo> list() {
        return Arrays.stream(SerialPort.getCommPorts())
                     .map(p -> new PortInfo(p.getSystemPortPath(),
                             p.getPortDescription(),
                             p.getVendorID(),
                             p.getProductID()))
                     .filter(PortInfo::usb)
                     .sorted(Comparator.comparing(PortInfo::path))
                     .toList();
    }

    /**
     * Automatic choice: previous selection if still plugged in, then
     * Espressif, then bridge chips, then the first port listed.
     */
    public static Optional<PortInfo> choose(List<PortInfo> ports, String previous) {
        // Each fallback runs only if the step before found nothing; a null previous matches no
        // path, since equals with null is false.
        return ports.stream()
                    .filter(p -> p.path()
                                  .equals(previous))
                    .findFirst()
                    .or(() -> ports.stream()
                                   .filter(PortInfo::espressif)
                                   .findFirst())
                    .or(() -> ports.stream()
                                   .filter(PortInfo::bridge)
                                   .findFirst())
                    .or(() -> ports.stream()
                                   .findFirst());
    }

    /**
     * The port path out of an entry from list() or of free text.
     */
    public static String pathOf(Object entry) {
        // Text is cut at the first separator that toString uses, so both a label and a bare path
        // yield the path; null gives an empty string.
        if (entry instanceof PortInfo p)
            return p.path();
        if (entry == null)
            return "";
        String text = entry.toString()
                           .trim();
        int at = text.indexOf(" · ");
        return at >= 0 ? text.substring(0, at)
                             .trim() : text;
    }
}

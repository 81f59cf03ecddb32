/*
 * The two kinds of target the wizard installs on, each with the short id that the settings file
 * stores. fromId maps a stored id back, and anything it does not know, null included, gives LINUX,
 * so a damaged settings file still opens the wizard.
 */
package org.calnetix.setup.device;

/** What Orbit OS is installed on: a Linux board over SSH, or a microcontroller over USB. */
public enum Platform {

    LINUX("linux"),

    /** A microcontroller (the ESP32-S3), flashed over USB serial. */
    MCU("mcu");

    private final String id;

    Platform(String id) {
        this.id = id;
    }

    /** The id stored in the settings. */
    public String id() {
        return id;
    }

    public static Platform fromId(String id) {
        for (Platform p : values()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return LINUX;
    }
}

/*
 * Stand-in for the ESP32 flasher SDK (not served by the registry): the chips the loader can be
 * talking to, told apart by the value of the chip-detect register that Espressif documents for
 * each of them.
 */
package org.dkaukov.esp32.chip;

import java.util.Arrays;

/** A chip family, known by its chip-detect magic value. */
public enum Esp32ChipId {
    ESP8266("ESP8266", 0xFFF0C101),
    ESP32("ESP32", 0x00F01D83),
    ESP32S2("ESP32-S2", 0x000007C6),
    ESP32S3("ESP32-S3", 0x00000009),
    ESP32C3("ESP32-C3", 0x6921506F, 0x1B31506F),
    ESP32C6("ESP32-C6", 0x2CE0806F),
    ESP32H2("ESP32-H2", 0xD7B73E80);

    /** The register that holds the magic value, the same on every chip. */
    public static final int DETECT_REGISTER = 0x40001000;

    private final String name;
    private final int[] magic;

    Esp32ChipId(String name, int... magic) {
        this.name = name;
        this.magic = magic;
    }

    public String getReadableName() {
        return name;
    }

    /** The chip with this magic value, or null for none known. */
    public static Esp32ChipId fromMagic(int value) {
        return Arrays.stream(values())
                     .filter(c -> Arrays.stream(c.magic).anyMatch(m -> m == value))
                     .findFirst()
                     .orElse(null);
    }
}

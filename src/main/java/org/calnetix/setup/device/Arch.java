/*
 * Lists the architectures the installer can name, each tied to a short id and a Platform.
 * fromMachine maps the device's uname -m output, and fromId maps stored ids back. toString returns
 * the id, so a constant prints as its id.
 */
package org.calnetix.setup.device;

/**
 * The board architecture a release is installed for.
 *
 * <p>The free Community Edition is for ARM64 (ARMv8). Builds for 32-bit ARM
 * are provided to manufacturers for their products; they are not a public
 * download.</p>
 */
public enum Arch {

    ARM64("arm64", Platform.LINUX),

    // Not a Community Edition download (see the class comment). The entries
    // let the wizard recognize the architecture and explain why it stops.
    ARMV7("armv7", Platform.LINUX),
    ARMV6("armv6", Platform.LINUX),

    /** ESP32-S3, a microcontroller flashed over USB. */
    ESP32S3("esp32s3", Platform.MCU);

    private final String id;

    private final Platform platform;

    Arch(String id, Platform platform) {
        this.id = id;
        this.platform = platform;
    }

    /** The architecture's id. */
    public String id() {
        return id;
    }

    /** Maps the machine name reported by {@code uname -m} on the device; null when unknown. */
    public static Arch fromMachine(String machine) {
        return switch (machine.trim()) {
            // Both kernel spellings are accepted: for example " aarch64\n" trims to aarch64 and
            // gives ARM64. ESP32S3 is never returned here, only through fromId.
            case "aarch64", "arm64" -> ARM64;
            case "armv7l", "armv7" -> ARMV7;
            case "armv6l", "armv6" -> ARMV6;
            default -> null;
        };
    }

    public static Arch fromId(String id) {
        // The comparison is exact and case-sensitive. An unknown id or a null argument gives null.
        for (Arch a : values()) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** The platform this architecture is part of. */
    public Platform platform() {
        return platform;
    }

    /** True for microcontroller targets. */
    public boolean microcontroller() {
        return platform == Platform.MCU;
    }

    @Override
    public String toString() {
        return id;
    }
}

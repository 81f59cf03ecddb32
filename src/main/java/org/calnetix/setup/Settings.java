/*
 * Holds the installer's remembered choices as public fields that Gson maps to and from a JSON file
 * under the user's home folder. load() falls back to defaults whenever the file is missing, empty
 * or malformed. save() writes a fresh copy that drops the device fields when remembering is off,
 * and it ignores write failures.
 */
package org.calnetix.setup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The settings the installer remembers between runs, stored as JSON in the home folder. */
public final class Settings {

    /** The last device the installer was pointed at (only when "remember" was on). */
    public String host = "";
    public int port = 22;
    public String user = "";

    /** Path to the private key file. */
    public String keyPath = "";

    /** Remember the last device between runs (host, user and key path are saved then). */
    public boolean rememberDevice = true;

    /** Whether to send statistics. */
    public boolean sendStatistics = true;

    /** Last-selected platform id (a {@link org.calnetix.setup.device.Platform} id). */
    public String platform = "linux";

    /** Last-selected USB serial port, for an MCU flash. */
    public String serialPort = "";

    /** Last-selected theme: "light" or "dark". */
    public String theme = "light";

    /**
     * Any theme value other than exactly "dark" counts as light.
     */
    public boolean dark() {
        return "dark".equals(theme);
    }

    /**
     * Pretty printing writes the JSON indented, one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static Path file() {
        // The path is resolved on every call from the user.home property.
        return Path.of(System.getProperty("user.home"), ".orbit-os-installer", "settings.json");
    }

    /** Loads the saved settings, or the defaults when there are none yet. */
    public static Settings load() {
        try {
            // An empty file makes Gson return null, and a missing file or bad JSON throws; each
            // case yields the defaults. Gson builds the object through the default constructor, so
            // fields absent from the JSON keep their initial values.
            Settings s = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Settings.class);
            return s == null ? new Settings() : s;
        } catch (IOException | RuntimeException notUsableYet) {
            return new Settings();
        }
    }

    /** Saves the settings, never the device when "remember device" is off. */
    public void save() {
        // A fresh instance is filled instead of serializing this one, so host, user and key path
        // stay empty in the file when rememberDevice is off.
        Settings out = new Settings();
        out.rememberDevice = rememberDevice;
        out.sendStatistics = sendStatistics;
        out.port = port;
        out.platform = platform;
        out.serialPort = serialPort;
        out.theme = theme;
        if (rememberDevice) {
            out.host = host;
            out.user = user;
            out.keyPath = keyPath;
        }
        try {
            // Creates the folder on the first save.
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(out), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Settings that cannot be written are skipped.
        }
    }
}

/*
 * Reads a build-info.properties resource beside this class once, when the class is first
 * initialized, and exposes its version, commit and build time as constants; full() joins them into
 * one line.
 */
package org.calnetix.setup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The installer's build identity, baked in at build time and read at runtime. */
public final class BuildInfo {

    public static final String VERSION;
    public static final String COMMIT;
    public static final String BUILT;

    static {
        Properties props = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("build-info.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException ignored) {
            // A missing or unreadable file leaves the defaults.
        }
        // Each key missing from the resource, or every key when the resource is absent or
        // unreadable, falls back to "dev", so full() then gives "dev (dev, built dev)".
        VERSION = props.getProperty("version", "dev");
        COMMIT = props.getProperty("commit", "dev");
        BUILT = props.getProperty("built", "dev");
    }

    private BuildInfo() {
    }

    /** The full identity, as printed by --version. */
    public static String full() {
        return VERSION + " (" + COMMIT + ", built " + BUILT + ")";
    }
}

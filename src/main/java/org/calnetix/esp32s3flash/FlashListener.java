package org.calnetix.esp32s3flash;

/**
 * Receives progress reported while flashing.
 */
public interface FlashListener {
    /** Called for every human-readable status line. */
    void log(String line);

    /** Called whenever the overall progress changes. */
    void progress(int percent);
}

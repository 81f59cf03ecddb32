/*
 * Stand-in for the ESP32 flasher SDK (not served by the registry): progress of a flash write.
 */
package org.dkaukov.esp32.io;

/** Told how far a write is, and what the flasher is doing. */
public interface ProgressCallback {
    /** Percent of the current write, 0 to 100. */
    void onProgress(float percent);

    void onInfo(String message);
}

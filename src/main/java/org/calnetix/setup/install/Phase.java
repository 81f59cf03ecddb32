package org.calnetix.setup.install;

/** The five steps of an install, in order. */
public enum Phase {
    DOWNLOAD("Download and verify", "Downloading…"),
    COPY("Copy to device", "Copying to the device…"),
    RUN("Run installer", "Running the installer…"),
    RESTART("Restart", "Waiting for the device to restart…"),
    LAUNCHER("Check Launcher", "Checking that Orbit OS answers…");

    private final String label;
    private final String doing;

    Phase(String label, String doing) {
        this.label = label;
        this.doing = doing;
    }

    /** The step's name: "Download and verify", "Copy to device", ... */
    public String label() {
        return label;
    }

    /** The step's progress line: "Downloading…", "Copying to the device…", ... */
    public String doing() {
        return doing;
    }

    /**
     * The phase to retry from after a failure here: a failure in {@link #RUN} retries from
     * {@link #COPY}; every other phase retries itself.
     */
    public Phase retryFrom() {
        return this == RUN ? COPY : this;
    }
}

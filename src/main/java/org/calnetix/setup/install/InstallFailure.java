package org.calnetix.setup.install;

/**
 * A failed phase: a stable code, the message, and how to recover.
 * Cancellation is {@link InterruptedException} instead.
 */
public final class InstallFailure extends Exception {

    private static final long serialVersionUID = 1L;

    private final Phase phase;
    private final String code;
    private final String advice;

    public InstallFailure(Phase phase, String code, String message, String advice, Throwable cause) {
        super(message, cause);
        this.phase = phase;
        this.code = code;
        this.advice = advice;
    }

    public Phase phase() {
        return phase;
    }

    /** The stable failure code, e.g. "E-DL-01". */
    public String code() {
        return code;
    }

    public String advice() {
        return advice;
    }
}

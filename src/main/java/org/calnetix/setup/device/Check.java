/*
 * Value record for one readiness finding. The package-private factories fix the level and give OK
 * results an empty code. with() returns a copy that differs only in the offered action, since
 * records are immutable; DeviceChecks uses it to attach SET_CLOCK to the clock note.
 */
package org.calnetix.setup.device;

/**
 * One readiness check and what to do about a problem.
 *
 * @param code   a stable code for this check ({@code E-DISK-01}, {@code W-CLOCK-01});
 *               empty when there is no problem
 * @param level  whether this is fine, something to think about, or a stop
 * @param title  short summary line for the device report
 * @param detail longer guidance
 * @param action the fix the installer offers for this problem, or {@link Action#NONE}
 */
public record Check(String code, Level level, String title, String detail, Action action) {

    /**
     * OK passes, NOTE warns without blocking, and FAIL is a stop; the CLI marks them ok, note and
     * FIX.
     */
    public enum Level { OK, NOTE, FAIL }

    /** A fix this check offers the wizard as an action. */
    public enum Action {
        /** No automatic fix. */
        NONE,

        /** Set the device clock from this computer. */
        SET_CLOCK
    }

    static Check ok(String title, String detail) {
        return new Check("", Level.OK, title, detail, Action.NONE);
    }

    static Check note(String code, String title, String detail) {
        return new Check(code, Level.NOTE, title, detail, Action.NONE);
    }

    static Check fail(String code, String title, String detail) {
        return new Check(code, Level.FAIL, title, detail, Action.NONE);
    }

    Check with(Action fix) {
        return new Check(code, level, title, detail, fix);
    }
}

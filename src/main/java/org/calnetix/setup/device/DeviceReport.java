package org.calnetix.setup.device;

import java.util.List;

/**
 * Everything learned about the device in one pass: facts plus the compatibility checks.
 */
public record DeviceReport(
        Arch arch,
        String machine,
        String model,
        String osName,
        String kernel,
        long ramTotalMb,
        List<Check> checks,
        Existing existing,
        String distro,
        String distroVersion,
        String idHash,
        String hostName
) {

    public record Existing(boolean installed, boolean running, String version) {
        public static final Existing NONE = new Existing(false, false, null);
    }

    /** True when no check failed. */
    public boolean ready() {
        return checks.stream().noneMatch(c -> c.level() == Check.Level.FAIL);
    }

    public long count(Check.Level level) {
        return checks.stream().filter(c -> c.level() == level).count();
    }

    /** One line: model, architecture and OS, e.g. "Raspberry Pi 5 · arm64 · Debian 13". */
    public String summary() {
        StringBuilder sb = new StringBuilder(shortModel(model));
        for (String part : new String[]{arch != null ? arch.id() : machine, shortOs(osName)}) {
            if (part != null && !part.isBlank()) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /** Drops a trailing " Rev 1.1"-style revision from the model name. */
    static String shortModel(String model) {
        return model == null ? "" : model.replaceAll("\\s+Rev\\s+[0-9.]+$", "").trim();
    }

    /** "Debian GNU/Linux 13 (trixie)" → "Debian 13"; other shapes pass through trimmed. */
    static String shortOs(String pretty) {
        if (pretty == null) return "";
        return pretty.replace(" GNU/Linux", "").replaceAll("\\s*\\(.*\\)$", "").trim();
    }
}

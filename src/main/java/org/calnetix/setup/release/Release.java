/*
 * A record for one installer image, with helpers that derive its file name and the date encoded in
 * its version, and an ordering of dotted versions that the sources use to sort listings newest
 * first.
 */
package org.calnetix.setup.release;

import java.time.LocalDate;

import org.calnetix.setup.device.Arch;

/** One installer image. */
public record Release(String version, Arch arch, long sizeBytes, String sha256,
		LocalDate published, String notes, boolean latest) {

	public String fileName() {
		// A microcontroller image is named by version and board.
		if (arch.microcontroller()) return version + "_" + arch.id() + "_installer.bin";
		return "orbit-os-installer-" + arch.id() + "-" + version + ".run";
	}

	/** The release date embedded in the version: 0.20260707.1 → 2026-07-07. */
	public static LocalDate dateOf(String version) {
		String[] parts = version.split("\\.");
		// Only a second component of exactly eight characters is read, so 1.2.3 gives null.
		// Non-digits or an impossible month or day throw inside the try and also give null.
		if (parts.length >= 2 && parts[1].length() == 8) {
			try {
				return LocalDate.of(Integer.parseInt(parts[1].substring(0, 4)),
						Integer.parseInt(parts[1].substring(4, 6)),
						Integer.parseInt(parts[1].substring(6, 8)));
			} catch (RuntimeException ignored) {
				// Not a date — fall through.
			}
		}
		return null;
	}

	/** Dotted version comparison: 0.20260707.el9 vs 0.20260610.el8. Digits beat words. */
	public static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = component(x, i);
			long q = component(y, i);
			// Missing components count as 0 and non-numeric ones as -1, so 1.0 equals 1 and 1.el9
			// sorts below 1.0.
			if (p != q) return Long.compare(p, q);
		}
		return 0;
	}

	private static long component(String[] parts, int i) {
		if (i >= parts.length) return 0;
		try {
			return Long.parseLong(parts[i]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}

/*
 * Defines the contract every release source meets: listing releases for an architecture, handing
 * back a verified file, describing itself, and optionally reporting installer updates. standard
 * picks the implementation from configuration. ChecksumMismatch is the shared error for bytes that
 * fail verification.
 */
package org.calnetix.setup.release;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.LongConsumer;

import org.calnetix.setup.device.Arch;

/**
 * Where the installer images live.
 *
 * <p>{@link LocalReleaseSource} reads a folder; {@link CertserverReleaseSource}
 * asks the certserver's listing. They all answer {@link #list} with the same
 * shape of thing, so the flow above this never learns which one it is talking to.
 */
public interface ReleaseSource {
	/** The releases for {@code arch}, newest first, the newest marked as latest. */
	List<Release> list(Arch arch) throws IOException;

	/**
	 * A verified local file for the release, downloading it first when the
	 * source needs to. A file whose SHA-256 is not the one the listing named is
	 * never returned: it is reused only if it still matches, reported otherwise.
	 */
	Path fetch(Release release, LongConsumer progress) throws IOException;

	/** What the source is, for the screens: a path or a host, never a secret. */
	String describe();

	/**
	 * The newest Orbit OS Installer the source knows about ({@code ""} when it
	 * does not say). Sources without a notion of a newest installer keep
	 * the default.
	 */
	default String latestAppVersion() { return ""; }

	/**
	 * The newest Orbit OS Installer build this source knows about for the given
	 * platform, or {@code null} when it has none.
	 */
	default AppUpdate appUpdate(String os, String arch, String format) { return null; }

	/** Downloaded bytes that do not hash to what the listing promised. */
	final class ChecksumMismatch extends IOException {
		/**
		 * Exceptions are Serializable, and a fixed id keeps the serialized form stable.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * As an IOException, a mismatch passes through any caller that handles I/O failures, while
		 * callers that care can catch it by type.
		 */
		public ChecksumMismatch(String message) {
			super(message);
		}
	}

	/**
	 * The default chain: the folder named by {@code orbit.setup.releases} or
	 * {@code ORBIT_SETUP_RELEASES}, otherwise the public listing.
	 */
	static ReleaseSource standard() {
		// A blank property falls through to the environment variable.
		String folder = System.getProperty("orbit.setup.releases");
		if (folder == null || folder.isBlank()) folder = System.getenv("ORBIT_SETUP_RELEASES");
		// Once a folder is configured by either means, it replaces the remote listing entirely and
		// no server is consulted.
		if (folder != null && !folder.isBlank()) return new LocalReleaseSource(Path.of(folder));
		return CertserverReleaseSource.standard();
	}

}

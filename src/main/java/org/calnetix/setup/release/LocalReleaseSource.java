/*
 * Lists and serves installers that already sit in one folder. list matches each file name against
 * the two naming patterns, keeps those for the requested architecture, and builds Release records
 * whose digests come from a per-path cache. fetch hashes the file again and compares the result
 * with the digest recorded when it was listed. The static sha256 is also the hashing routine the
 * remote sources use.
 */
package org.calnetix.setup.release;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.calnetix.setup.device.Arch;

/** A folder of installers already on the machine. */
public final class LocalReleaseSource implements ReleaseSource {
	/** Installer names such as orbit-os-installer-arm64-0.20260707.run, also for armv7 and armv6. */
	static final Pattern NAME = Pattern.compile("orbit-os-installer-(arm64|armv7|armv6)-([0-9][0-9.]*[0-9])\\.run");

	/** Microcontroller images are named by version and board — 0.20260709.4_esp32s3_installer.bin. */
	static final Pattern ESP_NAME = Pattern.compile("([0-9][0-9.]*[0-9])_(esp32s3)_installer\\.bin");

	private final Path folder;
	/**
	 * Holds one digest per path for the life of this instance; fetch drops an entry so a changed
	 * file is hashed afresh.
	 */
	private final Map<Path, String> digests = new ConcurrentHashMap<>();

	public LocalReleaseSource(Path folder) {
		this.folder = folder;
	}

	@Override
	public List<Release> list(Arch arch) throws IOException {
		if (!Files.isDirectory(folder)) return List.of();
		List<Release> found = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path p : files.toList()) {
				String name = p.getFileName().toString();
				Matcher m = NAME.matcher(name);
				Matcher e = ESP_NAME.matcher(name);
				String id, version;
				// The two patterns capture in opposite order: NAME gives the architecture and then
				// the version, ESP_NAME the version and then the board.
				if (m.matches()) { id = m.group(1); version = m.group(2); }
				else if (e.matches()) { id = e.group(2); version = e.group(1); }
				else continue;
				if (Arch.fromId(id) != arch || !Files.isRegularFile(p)) continue;
				found.add(new Release(version, arch, Files.size(p), digest(p),
						Release.dateOf(version), "", false));
			}
		}
		found.sort(Comparator.comparing(Release::version, Release::compareVersions).reversed());
		List<Release> out = new ArrayList<>();
		for (int i = 0; i < found.size(); i++) {
			Release r = found.get(i);
			// After the descending sort the first entry is the newest, and it is always marked
			// latest; every other file-based release is not.
			out.add(i == 0 ? new Release(r.version(), r.arch(), r.sizeBytes(), r.sha256(),
					r.published(), r.notes(), true) : r);
		}
		return List.copyOf(out);
	}

	@Override
	public Path fetch(Release release, LongConsumer progress) throws IOException {
		Path file = folder.resolve(release.fileName());
		if (!Files.isRegularFile(file)) throw new IOException(
				"the installer is no longer in " + folder + ": " + release.fileName());
		// Dropping the cached digest forces a fresh hash, so a file replaced after listing
		// surfaces as a ChecksumMismatch.
		digests.remove(file);
		String actual = sha256(file, progress);
		if (!release.sha256().isEmpty() && !release.sha256().equals(actual))
			throw new ChecksumMismatch("the installer " + file.getFileName()
					+ " has changed since it was listed (SHA-256 " + actual
					+ ", expected " + release.sha256() + ")");
		return file;
	}

	@Override
	public String describe() {
		return folder.toString();
	}

	private String digest(Path p) throws IOException {
		String known = digests.get(p);
		if (known == null) {
			known = sha256(p, null);
			digests.put(p, known);
		}
		return known;
	}

	public static String sha256(Path file, LongConsumer progress) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this exception means a broken runtime,
			// not bad input.
			throw new IllegalStateException(e);
		}
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		try (InputStream in = Files.newInputStream(file)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				md.update(buffer, 0, read);
				total += read;
				// Progress is the cumulative count of bytes hashed, the same convention the
				// download loops use.
				if (progress != null) progress.accept(total);
			}
		}
		// Returns 64 lower-case hex characters, which is the form the listings' sha256 values are
		// lower-cased to match.
		return HexFormat.of().formatHex(md.digest());
	}
}

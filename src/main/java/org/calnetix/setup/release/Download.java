/*
 * Holds the HTTP handling shared by the remote sources. fetch turns a Release and its URL into a
 * verified file in the cache folder. It reuses an existing file that still checks out; otherwise
 * it resumes or restarts a .part file with a Range request, checks size and SHA-256, and
 * atomically moves the part into place. getText and send wrap HttpClient so every request carries
 * the same User-Agent and an interruption surfaces as an IOException.
 */
package org.calnetix.setup.release;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.LongConsumer;

import org.calnetix.setup.BuildInfo;

/**
 * Fetching a release, resuming when it can and verifying whenever the listing
 * names a digest.
 *
 * <p>Shared by every remote source, so the resume and verification rules are
 * the same for each of them.
 */
final class Download {
	private Download() {}

	/** The User-Agent every installer request carries, so a server log names its caller's version. */
	static String userAgent() {
		return "CalneTixInstaller/" + BuildInfo.VERSION;
	}

	static Path fetch(HttpClient http, URI url, Release release, Path cache, String from,
			LongConsumer progress) throws IOException {
		String name = release.fileName();
		Path file = cache.resolve(name);
		// The name is built from what the listing says, so it has to be a
		// single file in the cache folder and nothing that leads elsewhere.
		if (file.getFileName() == null || !file.getFileName().toString().equals(name)
				|| !file.normalize().startsWith(cache.normalize()))
			throw new IOException(from + " named a release that is not a plain file name: " + name);
		Files.createDirectories(cache);
		// An existing file is reused only when its size matches any known size and its digest
		// matches any published one. Hashing it reports through the same progress consumer, so
		// progress can run up once before the download itself starts.
		if (Files.isRegularFile(file)
				&& (release.sizeBytes() <= 0 || Files.size(file) == release.sizeBytes())) {
			String digest = LocalReleaseSource.sha256(file, progress);
			if (release.sha256().isEmpty() || release.sha256().equals(digest)) return file;
		}
		Path part = cache.resolve(release.fileName() + ".part");
		long have = Files.isRegularFile(part) ? Files.size(part) : 0;
		// A part already as long as the release has nothing left to request, yet it was never
		// moved into place. It is discarded and the download starts from zero.
		if (have > 0 && release.sizeBytes() > 0 && have >= release.sizeBytes()) {
			Files.delete(part);
			have = 0;
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(url)
				.timeout(Duration.ofMinutes(10))
				.header("User-Agent", userAgent())
				.GET();
		if (have > 0) request.header("Range", "bytes=" + have + "-");
		HttpResponse<InputStream> response = send(http, request.build());
		// A server that ignores the range sends the whole file with 200; one
		// that cannot honour it sends a 416. Both are answered by starting over.
		boolean append = response.statusCode() == 206;
		if (response.statusCode() != 200 && !append) {
			response.body().close();
			if (response.statusCode() == 416) Files.deleteIfExists(part);
			throw new IOException(from + " answered " + response.statusCode() + " for " + url);
		}
		// Progress counts the whole file: with 40 MB already in the part and a 206 reply, the
		// first callback reports 40 MB plus the first read.
		long total = append ? have : 0;
		try (InputStream in = response.body();
				OutputStream out = append
						? Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
						: Files.newOutputStream(part)) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				if (progress != null) progress.accept(total);
			}
		}
		// A short part is kept, so the next call resumes from where this one stopped.
		if (release.sizeBytes() > 0 && Files.size(part) != release.sizeBytes()) {
			long got = Files.size(part);
			// More bytes than promised means a resumed file disagreed with the
			// server, and no amount of resuming from here can ever be right.
			if (got > release.sizeBytes()) Files.deleteIfExists(part);
			throw new IOException("the download stopped at "
					+ got + " of " + release.sizeBytes() + " bytes");
		}
		String digest = LocalReleaseSource.sha256(part, null);
		if (!release.sha256().isEmpty() && !release.sha256().equals(digest)) {
			Files.deleteIfExists(part);
			throw new ReleaseSource.ChecksumMismatch("the download's SHA-256 is "
					+ digest + ", " + from + " says " + release.sha256());
		}
		// ATOMIC_MOVE keeps a half-written file from ever appearing under the final name, and the
		// move fails if the file system cannot do it atomically.
		Files.move(part, file, StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		return file;
	}

	/** A whole text answer, for listings and documents rather than releases. */
	static String getText(HttpClient http, URI url, Duration timeout) throws IOException {
		HttpResponse<String> r = send(http, HttpRequest.newBuilder(url)
				.timeout(timeout)
				.header("User-Agent", userAgent())
				.GET()
				.build(), HttpResponse.BodyHandlers.ofString());
		if (r.statusCode() != 200) throw new IOException(url.getHost() + " answered " + r.statusCode());
		return r.body();
	}

	private static HttpResponse<InputStream> send(HttpClient http, HttpRequest request) throws IOException {
		return send(http, request, HttpResponse.BodyHandlers.ofInputStream());
	}

	static <T> HttpResponse<T> send(HttpClient http, HttpRequest request, HttpResponse.BodyHandler<T> body)
			throws IOException {
		try {
			return http.send(request, body);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so code further up can still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}
}

/*
 * Describes one downloadable installer build and fetches it. parse reads a JSON answer with a
 * top-level version and a files array, and takes the first entry whose os, arch and format all
 * equal the caller's. download streams that entry's URL into a .part file beside the target and
 * checks its SHA-256 with LocalReleaseSource.sha256. Only a file that passes is moved into place,
 * under the sanitised file name.
 */
package org.calnetix.setup.release;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.time.Duration;
import java.util.function.LongConsumer;

/** The newest Orbit OS Installer a release server knows about. */
public record AppUpdate(String version, String fileName, URI url, String sha256, long sizeBytes) {
	/**
	 * Returns null when the version is missing, when files is not an array, or when no entry
	 * matches. Malformed JSON throws a runtime exception from Gson, which
	 * CertserverReleaseSource.appUpdate catches.
	 */
	static AppUpdate parse(String body, String os, String arch, String format) {
		JsonObject root = JsonParser.parseString(body).getAsJsonObject();
		String version = text(root, "version");
		if (version.isEmpty() || !(root.get("files") instanceof JsonArray files))
			return null;
		for (JsonElement el : files) {
			if (!(el instanceof JsonObject f)) continue;
			if (!os.equals(text(f, "os")) || !arch.equals(text(f, "arch"))
					|| !format.equals(text(f, "format")))
				continue;
			String url = text(f, "download_url");
			// file_name goes straight onto disk in the download folder,
			// so it is taken as a name and nothing more: the last element is
			// the whole of it, and no path the server volunteers is followed.
			String name = Path.of(text(f, "file_name")).getFileName().toString();
			// The first matching entry decides: an unusable one ends the search with null instead
			// of falling through to a later match. Names such as .. or .hidden are refused, so the
			// file never lands as a dot entry.
			if (url.isEmpty() || name.isEmpty() || name.startsWith(".")) return null;
			return new AppUpdate(version, name, URI.create(url),
					text(f, "sha256").toLowerCase(),
					f.has("size_bytes") ? f.get("size_bytes").getAsLong() : -1);
		}
		return null;
	}

	/**
	 * The update as a file in {@code dir}, verified by the same rules as
	 * {@link ReleaseSource#fetch}: a file kept from an earlier update is reused
	 * only when its digest still matches, and bytes that do not match the
	 * published digest are deleted and reported.
	 */
	public Path download(Path dir, LongConsumer progress) throws IOException {
		Files.createDirectories(dir);
		Path target = dir.resolve(fileName);
		// Only a published digest allows reuse, so with an empty sha256 the file is always fetched
		// again.
		if (Files.isRegularFile(target) && !sha256.isEmpty()
				&& sha256.equals(LocalReleaseSource.sha256(target, null))) {
			if (progress != null) progress.accept(Files.size(target));
			return target;
		}
		// There is no resume here: the .part file is truncated on every attempt, and the target is
		// replaced only after the digest checks out.
		Path part = dir.resolve(fileName + ".part");
		HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<InputStream> response = Download.send(http,
				HttpRequest.newBuilder(url).timeout(Duration.ofMinutes(10))
						.header("User-Agent", Download.userAgent()).GET().build(),
				HttpResponse.BodyHandlers.ofInputStream());
		if (response.statusCode() != 200) {
			// The body is closed unread to release the connection before the error is thrown.
			response.body().close();
			throw new IOException(url.getHost() + " answered " + response.statusCode());
		}
		long total = 0;
		try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				if (progress != null) progress.accept(total);
			}
		}
		String got = LocalReleaseSource.sha256(part, null);
		if (!sha256.isEmpty() && !sha256.equals(got)) {
			Files.deleteIfExists(part);
			throw new ReleaseSource.ChecksumMismatch("the update's SHA-256 is " + got
					+ ", the server says " + sha256);
		}
		Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
	}
}

/*
 * Reads the release listing and the installer-update answer from a remote server over one shared
 * HttpClient. list fetches the listing for an architecture, and parse turns it into sorted Release
 * records. parse also records each release's download URL in the where map under its file name.
 * fetch looks the URL up there, so a release can be fetched only from an instance that has parsed
 * a listing containing it. Downloading, resuming and verifying are left to Download.fetch, which
 * writes into the cache folder.
 */
package org.calnetix.setup.release;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import org.calnetix.setup.device.Arch;

/** The official listing, published by the certserver. */
public final class CertserverReleaseSource implements ReleaseSource {
	/** The default public listing. */
	public static final URI SERVER = URI.create("https://downloads.example/public/v1/community");

	private final URI base;
	private final Path cache;
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	/**
	 * Maps file name to download URL. It is filled by parse and read by fetch, and a later listing
	 * overwrites an entry with the same name.
	 */
	private final Map<String, URI> where = new ConcurrentHashMap<>();

	public CertserverReleaseSource(URI base, Path cache) {
		// Normalised once, so the endpoints below compose without edge cases.
		String s = base.toString();
		// Exactly one trailing slash is dropped, so .../community/ becomes .../community and base
		// + "/releases" gets a single separator.
		this.base = URI.create(s.endsWith("/") ? s.substring(0, s.length() - 1) : s);
		this.cache = cache;
	}

	/**
	 * The standard endpoint: a system property first, then an environment
	 * variable, then the public listing.
	 */
	public static CertserverReleaseSource standard() {
		String server = System.getProperty("orbit.setup.server");
		if (server == null || server.isBlank()) server = System.getenv("ORBIT_SETUP_SERVER");
		// A blank property falls through to the environment variable, and a blank variable falls
		// through to the default listing.
		URI base = (server != null && !server.isBlank()) ? URI.create(server.trim()) : SERVER;
		return new CertserverReleaseSource(base,
				Path.of(System.getProperty("user.home"), ".orbit-os-installer", "cache"));
	}

	/** The listing endpoint in use. */
	public URI base() {
		return base;
	}

	@Override
	public List<Release> list(Arch arch) throws IOException {
		String body = Download.getText(http,
				URI.create(base + "/releases?architecture=" + arch.id()), Duration.ofSeconds(20));
		return parse(body, arch);
	}

	/** Orbit OS releases matching {@code arch}, newest first. */
	List<Release> parse(String body, Arch arch) throws IOException {
		JsonObject root;
		try {
			root = JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			// Any Gson failure, such as a body that is not a JSON object, becomes an IOException,
			// so list fails with a single exception type.
			throw new IOException(base.getHost() + " sent an answer Orbit OS Installer cannot read", e);
		}
		JsonElement list = root.get("releases");
		List<Release> found = new ArrayList<>();
		boolean anyLatest = false;
		if (list instanceof JsonArray array) {
			for (JsonElement el : array) {
				if (!(el instanceof JsonObject o)) continue;
				Arch rowArch = Arch.fromId(text(o, "architecture"));
				// Rows whose architecture does not map to the requested Arch are skipped, and so
				// are rows without a version or a download URL.
				if (rowArch != arch) continue;
				String version = text(o, "version");
				String url = text(o, "download_url");
				if (version.isEmpty() || url.isEmpty()) continue;
				// A missing or null latest flag counts as false. A missing or null size becomes -1,
				// which Download.fetch treats as unknown and does not check.
				boolean latest = Boolean.parseBoolean(text(o, "latest"));
				anyLatest |= latest;
				Release r = new Release(version, arch,
						text(o, "size_bytes").isEmpty() ? -1 : o.get("size_bytes").getAsLong(),
						text(o, "sha256").toLowerCase(), published(text(o, "released_at"), version),
						text(o, "notes"), latest);
				try {
					where.put(r.fileName(), new URI(url));
				} catch (URISyntaxException e) {
					throw new IOException(base.getHost() + " sent an answer Orbit OS Installer cannot read", e);
				}
				found.add(r);
			}
		}
		// Newest first, whatever the server said about "latest".
		found.sort(Comparator.comparing(Release::version, Release::compareVersions).reversed());
		// A listing that names nothing as latest says so for the release that
		// is actually newest.
		if (!anyLatest && !found.isEmpty()) {
			Release r = found.get(0);
			// Release is a record, so the newest entry is replaced by a copy with latest set. When
			// the server flagged anything at all, its flags are kept as sent, even if they mark an
			// older release.
			found.set(0, new Release(r.version(), r.arch(), r.sizeBytes(), r.sha256(),
					r.published(), r.notes(), true));
		}
		return List.copyOf(found);
	}

	@Override
	public Path fetch(Release release, LongConsumer progress) throws IOException {
		URI url = where.get(release.fileName());
		if (url == null) throw new IOException(base.getHost()
				+ " no longer offers " + release.fileName());
		return Download.fetch(http, url, release, cache, base.getHost(), progress);
	}

	@Override
	public String describe() {
		return base.getHost();
	}

	/** The newest Orbit OS Installer the certserver publishes, {@code ""} when the request fails. */
	@Override
	public String latestAppVersion() {
		try {
			// Any failure, whether a network error, a non-200 status or unreadable JSON, is
			// swallowed and reported as an empty version.
			String body = Download.getText(http, appLatest(), Duration.ofSeconds(10));
			return text(JsonParser.parseString(body).getAsJsonObject(), "version");
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	/** The newest installer build for {@code os}/{@code arch}/{@code format}, or {@code null}. */
	@Override
	public AppUpdate appUpdate(String os, String arch, String format) {
		try {
			String body = Download.getText(http, appLatest(), Duration.ofSeconds(10));
			return AppUpdate.parse(body, os, arch, format);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * {@code installer/latest} on the certserver, from wherever the listing is
	 * configured: the same host and version path, whatever the endpoint.
	 */
	URI appLatest() {
		String s = base.toString();
		// One trailing /community segment is stripped, so .../v1/community gives
		// .../v1/installer/latest. A base without that suffix just gets /installer/latest
		// appended.
		String root = s.endsWith("/community") ? s.substring(0, s.length() - "/community".length()) : s;
		return URI.create(root + "/installer/latest");
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
	}

	private static LocalDate published(String releasedAt, String version) {
		try {
			// The timestamp must carry an offset, and it is converted to UTC before the date is
			// taken, so a time just after midnight at +03:00 yields the previous day. Anything
			// unparsable falls back to the date in the version, which may be null.
			return OffsetDateTime.parse(releasedAt)
					.atZoneSameInstant(ZoneOffset.UTC).toLocalDate();
		} catch (RuntimeException e) {
			return Release.dateOf(version);
		}
	}
}

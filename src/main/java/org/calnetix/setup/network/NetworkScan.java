/*
 * Finds hosts on the machine's local IPv4 networks that accept connections on TCP port 22, and
 * labels each with a name and a device kind. `scan` builds host addresses 1 to 254 for each prefix
 * from `localNetworks` and probes them concurrently with `sshBanner`. It keeps every host that
 * accepted a connection, together with what that host sent. Names come in stages, each asked only
 * about hosts still unnamed: `Mdns` first, PowerShell on Windows, then the JDK resolver.
 * `arpTable` supplies MACs for `kind`, and each lookup swallows its own failures, so a missing
 * tool only leaves fields empty.
 */
package org.calnetix.setup.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds hosts on the local networks that listen for SSH. The {@code /24} of each usable
 * interface is swept with plain TCP connects to port 22; the SSH banner read on the same
 * connection, the ARP table and mDNS and system name lookups then tell what each host is.
 */
public final class NetworkScan
{
	private NetworkScan() { }

	/**
	 * `name` and `kind` are empty strings when nothing is known.
	 */
	public record Found(String address, String name, String kind) { }

	/** Timeout for the TCP connect to port 22. */
	private static final Duration CONNECT = Duration.ofMillis(400);

	/** How long to wait for the SSH banner once connected. */
	private static final Duration BANNER = Duration.ofMillis(900);

	/** MAC prefixes (OUIs) of Raspberry Pi boards. */
	private static final Set<String> RASPBERRY_PI = Set.of(
		"b8:27:eb", "dc:a6:32", "e4:5f:01", "28:cd:c1", "d8:3a:dd", "2c:cf:67", "88:a2:9e"
	);

	/** MAC prefix of Arduino boards. */
	private static final Set<String> ARDUINO = Set.of("a8:61:0a");

	/**
	 * Six hex octets joined by colons or hyphens, covering both the colon and hyphen MAC spellings;
	 * an octet may have one digit, as BSD's arp prints it without its leading zero.
	 */
	private static final Pattern MAC = Pattern.compile("([0-9a-fA-F]{1,2}[:-]){5}[0-9a-fA-F]{1,2}");
	/**
	 * Four groups of one to three digits between word boundaries; octet ranges are not checked.
	 */
	private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b");

	/** Which hosts answer on the SSH port of the local networks, and what each is called. */
	public static List<Found> scan() throws InterruptedException
	{
		List<String> targets = new ArrayList<>();
		for (String base : localNetworks())
		{
			for (int i = 1; i < 255; i++) targets.add(base + i);
		}

		Map<String, String> banners = Collections.synchronizedMap(new HashMap<>());

		// Daemon threads keep a probe still running after the wait from holding the JVM open.
		ExecutorService pool = Executors.newFixedThreadPool(64, r ->
		{
			Thread t = new Thread(r, "scan");
			t.setDaemon(true);
			return t;
		});

		for (String ip : targets)
		{
			// Only non-null results are kept, so `banners` holds exactly the hosts that accepted a
			// connection, with an empty string for non-SSH replies.
			pool.submit(() -> { String b = sshBanner(ip); if (b != null) banners.put(ip, b); });
		}

		pool.shutdown();
		// A probe takes at most 0.4 s to connect plus 0.9 s to read, so 254 hosts over 64 workers
		// need about four rounds, roughly 5.2 s, well inside 30 s.
		pool.awaitTermination(30, TimeUnit.SECONDS);

		// mDNS first: one query per host, all answers collected within a 1.5 s budget.
		Map<String, String> names = new HashMap<>(Mdns.names(banners.keySet(), Duration.ofMillis(1500)));

		// On Windows, ask PowerShell about the hosts still unnamed.
		Set<String> unnamed = new HashSet<>(banners.keySet());
		unnamed.removeAll(names.keySet());
		// `os.name` starts with "Windows" on that platform; the default "" keeps a missing
		// property from throwing.
		if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"))
		{
			names.putAll(windowsNames(unnamed, Duration.ofSeconds(4)));
			unnamed.removeAll(names.keySet());
		}

		// Then whatever the system resolver knows.
		names.putAll(systemNames(unnamed, Duration.ofMillis(2500)));

		// Read after the sweep, so the table reflects the hosts just contacted.
		Map<String, String> macs = arpTable();

		List<Found> found = new ArrayList<>();
		for (Map.Entry<String, String> e : banners.entrySet())
		{
			String ip = e.getKey();
			String name = names.getOrDefault(ip, "");
			// Resolvers may return fully qualified names such as "pi.local.", shown here as
			// "pi.local".
			if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
			found.add(new Found(ip, name, kind(macs.get(ip), e.getValue())));
		}

		found.sort(Comparator.comparingLong(f -> sortKey(f.address())));
		return found;
	}

	/**
	 * One {@code Resolve-DnsName} process per address, all run together, asking LLMNR and
	 * NetBIOS for a PTR record. Processes still running when {@code budget} is up are killed.
	 */
	static Map<String, String> windowsNames(Set<String> addresses, Duration budget)
	{
		Map<String, String> names = new HashMap<>();

		List<Process> running = new ArrayList<>();
		for (String ip : addresses)
		{
			// One lookup per address keeps the output unambiguous: a line belongs to
			// exactly the host it names. Output is one line per resolved host.
			String script =
				"$r = Resolve-DnsName -Name '" + ip + "' -Type PTR " +
				"-LlmnrNetbiosOnly -ErrorAction SilentlyContinue | " +
				"Where-Object { $_.NameHost } | Select-Object -First 1; " +
				"if ($r) { '" + ip + " ' + $r.NameHost }";
			try
			{
				Process p = new ProcessBuilder(
						"powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
					.redirectErrorStream(true)
					.start();
				p.getOutputStream().close();	// nothing to send on stdin
				running.add(p);
			}
			catch (IOException e)
			{
				return names;	// no PowerShell: no answers from this route
			}
		}

		// All processes share one deadline because they run at once; each later `waitFor` gets
		// only what remains, possibly zero, which just checks whether it has already exited.
		long deadline = System.nanoTime() + budget.toNanos();
		for (Process p : running)
		{
			try
			{
				long left = Math.max(0, deadline - System.nanoTime());
				if (!p.waitFor(left, TimeUnit.NANOSECONDS))
				{
					p.destroyForcibly();
					continue;
				}

				// Output is read only after the process exits; `parseNames` keeps only lines for
				// addresses in this call.
				String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				names.putAll(parseNames(out, addresses));
			}
			catch (IOException ignored)
			{ }
			catch (InterruptedException e)
			{
				// Keeps the interrupt status set for the caller.
				Thread.currentThread().interrupt();
				p.destroyForcibly();
			}
		}
		return names;
	}

	/** "address name" lines into address → name, dropping what was not asked for. */
	static Map<String, String> parseNames(String output, Set<String> addresses)
	{
		Map<String, String> names = new HashMap<>();
		// `\R` matches any line break, including Windows CR LF.
		for (String line : output.split("\\R"))
		{
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && addresses.contains(parts[0]))
			{
				names.putIfAbsent(parts[0], parts[1]);
			}
		}
		return names;
	}

	/**
	 * The system resolver's names for the given hosts. One JDK call per host, on a small
	 * worker pool bounded by {@code budget}.
	 */
	static Map<String, String> systemNames(Set<String> addresses, Duration budget)
		throws InterruptedException
	{
		// Concurrent map because several workers write results at once.
		Map<String, String> names = new ConcurrentHashMap<>();
		if (addresses.isEmpty()) return names;

		// No more threads than addresses: 5 addresses get 5 threads, 100 get 32.
		ExecutorService pool = Executors.newFixedThreadPool(
			Math.min(32, addresses.size()),
			r ->
		{
			Thread t = new Thread(r, "reverse-lookup");
			t.setDaemon(true);
			return t;
		});

		for (String ip : addresses)
		{
			pool.submit(() ->
			{
				try
				{
					// A canonical name equal to the address itself means the resolver has
					// no name to offer.
					String name = InetAddress.getByName(ip).getCanonicalHostName();
					if (name != null && !name.equals(ip)) names.put(ip, name);
				}
				catch (IOException ignored)
				{ }
			});
		}

		pool.shutdown();
		pool.awaitTermination(budget.toMillis(), TimeUnit.MILLISECONDS);
		// Whatever has not answered at the budget is abandoned, not awaited.
		pool.shutdownNow();
		// The copy is a snapshot, so lookups finishing after the budget cannot change the returned
		// map.
		return Map.copyOf(names);
	}

	/** The "a.b.c." prefixes of every interface that looks like a usable LAN. */
	public static List<String> localNetworks()
	{
		// A set, so several interfaces on the same prefix produce one sweep; insertion order keeps
		// interface order.
		Set<String> bases = new LinkedHashSet<>();
		try
		{
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!nif.isUp() || nif.isLoopback() || nif.isPointToPoint()) continue;
				if (nif.isVirtual() || virtual(nif)) continue;

				for (InterfaceAddress a : nif.getInterfaceAddresses())
				{
					// IPv4 only, link-local addresses excluded.
					if (a.getAddress() instanceof Inet4Address v4 && !v4.isLinkLocalAddress())
					{
						byte[] b = v4.getAddress();
						bases.add((b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + ".");
					}
				}
			}
		}
		catch (IOException ignored)
		{ }
		// An enumeration failure returns whatever was gathered, possibly nothing, in which case
		// `scan` probes no hosts.
		return List.copyOf(bases);
	}

	/** Docker, VPNs and VM bridges all carry private addresses too, but are not the LAN. */
	private static boolean virtual(NetworkInterface nif)
	{
		// Substring match over display name and system name together, lower-cased, so a marker in
		// either one excludes the interface.
		String n = (nif.getDisplayName() + " " + nif.getName()).toLowerCase(Locale.ROOT);
		for (String v : List.of("virtual", "vethernet", "hyper-v", "vmware", "virtualbox",
			"wsl", "docker", "tap-", "tun", "wireguard", "zerotier", "tailscale",
			"bluetooth", "vpn", "virbr", "veth", "br-",
			"vmnet", "vboxnet",
			"lxc", "lxd", "podman", "cni",
			"utun",
			"awdl", "llw",
			"bridge",
			"anpi",
			"ap1"
		))
		{
			if (n.contains(v)) return true;
		}
		return false;
	}

	/**
	 * The SSH server's identification line, an empty string when something else answers
	 * on port 22, or {@code null} when nothing does.
	 */
	static String sshBanner(String ip)
	{
		try (Socket s = new Socket())
		{
			// Connect and read use separate timeouts: 400 ms to connect, then 900 ms per read.
			s.connect(new InetSocketAddress(ip, 22), (int) CONNECT.toMillis());
			s.setSoTimeout((int) BANNER.toMillis());
			InputStream in = s.getInputStream();
			// An empty string comes when a line or end of stream arrives that is not an SSH
			// identification, or when nothing arrives before the read timeout.
			String line;
			try
			{
				line = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))
					.readLine();
			}
			catch (SocketTimeoutException silent)
			{
				return "";
			}
			return line != null && line.startsWith("SSH-") ? line : "";
		}
		catch (IOException e)
		{
			return null;	// port closed, unreachable, or no connection in time
		}
	}

	/** The vendor a host is, from its MAC when ARP knows one and from what it answered otherwise. */
	static String kind(String mac, String banner)
	{
		if (mac != null)
		{
			// The first eight characters are the three-octet vendor prefix: "B8-27-EB-12-34-56"
			// becomes "b8:27:eb".
			String oui = mac.toLowerCase(Locale.ROOT).replace('-', ':').substring(0, 8);
			if (RASPBERRY_PI.contains(oui)) return "Raspberry Pi";
			if (ARDUINO.contains(oui)) return "Arduino";
		}

		// Without a known MAC prefix, the banner text decides, e.g. "SSH-2.0-OpenSSH_9.2p1
		// Debian-2" gives "Debian".
		String b = banner == null ? "" : banner.toLowerCase(Locale.ROOT);
		if (b.contains("raspbian")) return "Raspberry Pi OS";
		if (b.contains("ubuntu")) return "Ubuntu";
		if (b.contains("debian")) return "Debian";
		return "";
	}

	// ── ARP ─────────────────────────────────────────────────────────────────────

	/**
	 * The machine's neighbour table, address → MAC, read from {@code /proc/net/arp} where
	 * it exists and from the {@code arp} command otherwise.
	 */
	static Map<String, String> arpTable()
	{
		Map<String, String> table = new HashMap<>();

		// Linux has it on disk.
		Path proc = Path.of("/proc/net/arp");
		if (Files.isReadable(proc))
		{
			try
			{
				table.putAll(parseArp(Files.readString(proc)));
				// A readable file ends the search even if it yields no entries; the command route
				// is not tried.
				return table;
			}
			catch (IOException ignored)
			{ }
		}

		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
			.startsWith("windows");
		// On non-Windows systems `-n` prints numeric addresses and skips name lookups.
		List<String> command = windows ? List.of("arp", "-a") : List.of("arp", "-an");

		try
		{
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out;
			// The whole output is read before waiting, so a long table cannot fill the pipe and
			// stall the process.
			try (InputStream in = p.getInputStream())
			{
				out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			p.waitFor(5, TimeUnit.SECONDS);
			table.putAll(parseArp(out));
		}
		catch (IOException ignored)
		{
			// No arp command: the scan still finds hosts, it just cannot tell their
			// vendor by MAC.
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return table;
	}

	/**
	 * Pulls {@code address → mac} out of any host's {@code arp} output. Not parsed by
	 * layout: BSD lists {@code (ip) at mac} and Windows lists
	 * {@literal {ip mac type}} in columns, but both print each host on one line, so one
	 * ip-then-mac regex reads them.
	 */
	static Map<String, String> parseArp(String output)
	{
		Map<String, String> table = new HashMap<>();
		// Any trailing carriage return is harmless, since both patterns search within the line.
		for (String line : output.split("\n"))
		{
			Matcher ip = IPV4.matcher(line);
			Matcher mac = MAC.matcher(line);
			// A line needs both an address and a MAC; header lines and entries without a MAC are
			// skipped, and the first match of each is taken.
			if (!ip.find() || !mac.find()) continue;
			table.put(ip.group(1), mac.group().toLowerCase(Locale.ROOT).replace('-', ':')
				.replaceAll("\\b(\\p{XDigit})\\b", "0$1"));
		}
		return table;
	}

	private static long sortKey(String ip)
	{
		long k = 0;
		for (String part : ip.split("\\."))
		{
			k = k * 256L + Integer.parseInt(part);
		}
		return k;
	}

}

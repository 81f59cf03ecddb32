/*
 * Looks up host names for IPv4 addresses over multicast DNS. `names` sends one reverse-lookup PTR
 * question per address to the mDNS group from a single socket. It then reads replies on that same
 * socket until every address is named or the wait runs out. Each reply goes through `parsePtr`,
 * whose owner name `addressOf` turns back into a dotted address, kept only if it was asked about.
 * `query` and `writeName` build the outgoing wire format, while `readName`, `skipName` and `u16`
 * decode replies with bounds checks. Any malformed datagram becomes null instead of an exception.
 */
package org.calnetix.setup.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Minimal multicast-DNS client: sends a PTR query for
 * {@code <d>.<c>.<b>.<a>.in-addr.arpa} to the mDNS group for each host
 * {@code a.b.c.d} and collects the names that come back.
 */
public final class Mdns
{
	private Mdns() { }

	/**
	 * The well-known mDNS UDP port and IPv4 multicast group, shared within the package.
	 */
	static final int PORT = 5353;
	static final String GROUP = "224.0.0.251";

	/**
	 * DNS record type number for PTR, used both as the question's QTYPE and to pick the matching
	 * answer.
	 */
	private static final int TYPE_PTR = 12;

	/**
	 * Returns the mDNS name of each of the given hosts that answers, keyed by address.
	 * Silence yields no entry.
	 */
	public static Map<String, String> names(Collection<String> addresses, Duration wait)
	{
		Map<String, String> found = new HashMap<>();
		if (addresses.isEmpty()) return found;

		// An unbound socket gets an ephemeral port; since each question sets the unicast-response
		// bit, replies can come straight back to it.
		try (DatagramSocket socket = new DatagramSocket())
		{
			InetAddress group = InetAddress.getByName(GROUP);
			for (String address : addresses)
			{
				byte[] q = query(reverseName(address));
				socket.send(new DatagramPacket(q, q.length, group, PORT));
			}

			// The wait budget starts after all questions are sent, so it covers receiving only.
			long deadline = System.nanoTime() + wait.toNanos();
			byte[] buffer = new byte[9000];
			// The loop can end early only once every asked address is named; if the collection
			// holds duplicates the count is never reached and the loop runs to the deadline.
			while (found.size() < addresses.size())
			{
				// Remaining whole milliseconds; with 0.4 ms left this is 0 and the loop stops.
				long left = (deadline - System.nanoTime()) / 1_000_000;
				if (left <= 0) break;
				// At least 1, because a socket timeout of 0 would mean waiting forever.
				socket.setSoTimeout((int) Math.max(1, left));

				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				try
				{
					socket.receive(p);
				}
				catch (SocketTimeoutException e)
				{
					break;
				}

				// Replies without a PTR answer, or that fail to parse, give null and are skipped.
				Map.Entry<String, String> answer = parsePtr(p.getData(), p.getLength());
				if (answer == null) continue;

				String address = addressOf(answer.getKey());
				if (address != null && addresses.contains(address))
				{
					// A later answer for the same address replaces an earlier one.
					found.put(address, answer.getValue());
				}
			}
		}
		catch (IOException ignored)
		{
			// no group to join, or the socket died: report what has come back already
		}
		return found;
	}

	/** {@code 192.168.1.37} → {@code 37.1.168.192.in-addr.arpa}. */
	static String reverseName(String ipv4)
	{
		// Expects exactly four dotted parts.
		String[] o = ipv4.split("\\.");
		return o[3] + "." + o[2] + "." + o[1] + "." + o[0] + ".in-addr.arpa";
	}

	/** Inverse of {@link #reverseName}; {@code null} for anything without four octets. */
	static String addressOf(String reverse)
	{
		final String suffix = ".in-addr.arpa";
		// DNS names compare case-insensitively, so the suffix is matched in lower case.
		if (!reverse.toLowerCase().endsWith(suffix)) return null;

		String[] o = reverse.substring(0, reverse.length() - suffix.length()).split("\\.");
		if (o.length != 4) return null;
		return o[3] + "." + o[2] + "." + o[1] + "." + o[0];
	}

	/** A query datagram: one question, querying class with the unicast-response bit set. */
	static byte[] query(String name)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The fixed 12-byte DNS header.
		b.writeBytes(new byte[] {
			0, 0,  // id: zero
			0, 0,  // flags: a query
			0, 1,  // one question
			0, 0,  // no answers
			0, 0,  // no authority records
			0, 0,  // no additional
		});
		writeName(b, name);
		// With the next byte this forms the 16-bit QTYPE, 0x000C.
		b.write(0);
		b.write(TYPE_PTR);     // QTYPE
		// The top bit of QCLASS is the mDNS unicast-response bit, giving 0x8001 together with
		// class IN.
		b.write(0x80);         // QCLASS high byte...
		b.write(0x01);         // ...| IN: ask for a unicast reply
		return b.toByteArray();
	}

	private static void writeName(ByteArrayOutputStream b, String name)
	{
		for (String label : name.split("\\."))
		{
			byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
			b.write(bytes.length);
			b.writeBytes(bytes);
		}
		b.write(0);	// a zero length octet ends the name
	}

	/** The owner name and PTR target of the first answer that has one; {@code null} otherwise. */
	static Map.Entry<String, String> parsePtr(byte[] msg, int length)
	{
		try
		{
			// Anything shorter than the header cannot hold a question or answer count.
			if (length < 12) return null;

			int qd = u16(msg, 4);
			int an = u16(msg, 6);

			int pos = 12;
			for (int i = 0; i < qd; i++)
			{
				// Each question is a name followed by two 16-bit fields.
				pos = skipName(msg, pos, length) + 4;	// QTYPE + QCLASS
			}

			for (int i = 0; i < an; i++)
			{
				StringBuilder owner = new StringBuilder();
				pos = readName(msg, pos, length, owner);

				// After the owner name come TYPE (2), CLASS (2), TTL (4) and RDLENGTH (2) bytes,
				// so RDLENGTH sits at +8 and the data at +10.
				int type = u16(msg, pos);
				int rdlength = u16(msg, pos + 8);
				int rdata = pos + 10;

				if (type == TYPE_PTR)
				{
					StringBuilder target = new StringBuilder();
					// The target may use compression pointers into earlier parts of the message,
					// which `readName` follows.
					readName(msg, rdata, length, target);
					return Map.entry(owner.toString(), target.toString());
				}
				// Answers of other types are stepped over by their declared data length.
				pos = rdata + rdlength;
			}
		}
		catch (RuntimeException e)
		{
			// a datagram from the network: never let it through to the caller
		}
		// Reached both when no answer is a PTR and when parsing threw, since out-of-range indexes
		// and the name readers' errors are all runtime exceptions.
		return null;
	}

	private static int u16(byte[] m, int i)
	{
		// Big-endian unsigned 16-bit value at offset `i`.
		return ((m[i] & 0xff) << 8) | (m[i + 1] & 0xff);
	}

	/** Steps over a name, whatever it compresses to. */
	private static int skipName(byte[] m, int pos, int length)
	{
		while (pos < length)
		{
			int len = m[pos] & 0xff;
			if (len == 0) return pos + 1;
			// A pointer is two bytes and always the last element of a name, so the name's end is
			// known without following it.
			if ((len & 0xc0) == 0xc0) return pos + 2;	// a pointer ends it
			pos += len + 1;
		}
		throw new IllegalArgumentException("name runs past the message");
	}

	/** Reads a name, following compression pointers. Returns the position after it. */
	private static int readName(byte[] m, int pos, int length, StringBuilder out)
	{
		int resume = -1;
		int jumps = 0;

		while (true)
		{
			// Guards both label reads and pointer targets that land beyond the received length.
			if (pos >= length) throw new IllegalArgumentException("name runs past the message");

			int len = m[pos] & 0xff;
			if (len == 0) break;

			if ((len & 0xc0) == 0xc0)
			{
				// Caps pointer chains at 20, so pointers that point at each other cannot loop
				// forever.
				if (++jumps > 20) throw new IllegalArgumentException("compression loop");
				// Only the first pointer marks where the record continues; later jumps stay inside
				// the referenced name.
				if (resume < 0) resume = pos + 2;
				// A 14-bit offset from the message start: bytes C0 0C give 12, the first
				// question's name.
				pos = ((len & 0x3f) << 8) | (m[pos + 1] & 0xff);
				continue;
			}

			if (out.length() > 0) out.append('.');
			out.append(new String(m, pos + 1, len, StandardCharsets.US_ASCII));
			pos += len + 1;
		}
		// Without a pointer the name ends one byte after its zero-length terminator.
		return resume >= 0 ? resume : pos + 1;
	}
}

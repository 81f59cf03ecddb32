#!/usr/bin/env python3
"""Name services of the LAN stand-in (stubs/lan/start runs them inside its namespaces).

    netsvc.py dns ADDRESS        a resolver on ADDRESS:53 that answers every A question with
                                 ADDRESS, so any host the board looks up leads to the stand-in
                                 network's own port-80 listener (its "internet")
    netsvc.py mdns NAME ADDR...  an mDNS responder, as avahi is on a board: answers reverse (PTR)
                                 questions for its addresses ADDR... with NAME
"""
import socket
import struct
import sys


def read_name(msg, pos):
    labels = []
    while msg[pos]:
        labels.append(msg[pos + 1:pos + 1 + msg[pos]].decode("ascii", "replace"))
        pos += 1 + msg[pos]
    return ".".join(labels), pos + 1


def encode_name(name):
    return b"".join(bytes([len(p)]) + p.encode("ascii") for p in name.split(".") if p) + b"\0"


def question(msg):
    """(id, name, qtype, end of the question) of a query with one question."""
    ident, flags, qd = struct.unpack_from(">HHH", msg)
    if flags & 0x8000 or qd < 1:
        return None
    name, pos = read_name(msg, 12)
    qtype, _ = struct.unpack_from(">HH", msg, pos)
    return ident, name, qtype, pos + 4


def answer(msg, end, ident, rtype, rdata):
    """A response repeating the question, with one answer (none when rdata is None)."""
    flags = 0x8400 if rtype == 12 else 0x8180
    head = struct.pack(">HHHHHH", ident, flags, 1, 0 if rdata is None else 1, 0, 0)
    body = msg[12:end]
    if rdata is not None:
        body += b"\xc0\x0c" + struct.pack(">HHIH", rtype, 1, 120, len(rdata)) + rdata
    return head + body


def questions(s, size):
    """(message, sender, question) for every well-formed query that reaches the socket."""
    while True:
        msg, peer = s.recvfrom(size)
        try:
            q = question(msg)
        except (struct.error, IndexError):
            continue
        if q:
            yield msg, peer, q


def dns(address):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind((address, 53))
    for msg, peer, (ident, _, qtype, end) in questions(s, 4096):
        s.sendto(answer(msg, end, ident, 1, socket.inet_aton(address) if qtype == 1 else None), peer)


def mdns(name, addresses):
    reverse = {".".join(reversed(a.split("."))) + ".in-addr.arpa" for a in addresses}
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind(("", 5353))
    for a in addresses:
        s.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                     socket.inet_aton("224.0.0.251") + socket.inet_aton(a))
    for msg, peer, (ident, qname, qtype, end) in questions(s, 9000):
        if qtype == 12 and qname.lower() in reverse:
            # The question asks for a unicast reply (or comes from a plain resolver): answer the sender.
            s.sendto(answer(msg, end, ident, 12, encode_name(name)), peer)


if __name__ == "__main__":
    if sys.argv[1:2] == ["dns"]:
        dns(sys.argv[2])
    elif sys.argv[1:2] == ["mdns"]:
        mdns(sys.argv[2], sys.argv[3:])
    else:
        sys.exit(__doc__)

#!/usr/bin/env python3
"""Writes the vendor partition image: python3 vendor_image.py OUT GCRT [GBSP] [GPRD]

The image is exactly 1 MiB (0x100000 bytes, the vendor partition at 0x520000):

  0x0000  the table, in its own 4 KB sector, little-endian:
            "OVND"          magic
            u32  1          table version
            u32  n          number of parts
            n entries of 16 bytes: the kind ("gcrt", "gbsp" or "gprd", NUL-padded to 8 bytes,
                            taken from the file's extension), u32 offset, u32 length
  0x1000  the parts, back to back, in the order given
          the rest 0xFF (erased flash)

Exits 1 with a message when a file is missing, a kind is unknown, or the parts do not fit.
"""
import os
import struct
import sys

SIZE = 0x100000
TABLE = 0x1000
KINDS = ("gcrt", "gbsp", "gprd")


def main(argv):
    if len(argv) < 3 or len(argv) > 5:
        sys.exit(__doc__)
    out, parts = argv[1], argv[2:]
    image = bytearray(b"\xff" * SIZE)
    table = struct.pack("<4sII", b"OVND", 1, len(parts))
    offset = TABLE
    for path in parts:
        kind = os.path.splitext(path)[1].lstrip(".").lower()
        if kind not in KINDS:
            print("vendor_image: %s: unknown kind %r (expected .gcrt, .gbsp or .gprd)" % (path, kind))
            return 1
        if not os.path.isfile(path):
            print("vendor_image: %s: no such file" % path)
            return 1
        with open(path, "rb") as f:
            data = f.read()
        if offset + len(data) > SIZE:
            print("vendor_image: %s (%d bytes) does not fit: %d bytes are left of the %d-byte partition"
                  % (path, len(data), SIZE - offset, SIZE))
            return 1
        image[offset:offset + len(data)] = data
        table += struct.pack("<8sII", kind.encode(), offset, len(data))
        print("  %s  %7d bytes at 0x%05x  %s" % (kind, len(data), offset, os.path.basename(path)))
        offset += len(data)
    image[:len(table)] = table
    with open(out, "wb") as f:
        f.write(image)
    print("wrote %s: %d parts, %d of %d bytes used" % (out, len(parts), offset, SIZE))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))

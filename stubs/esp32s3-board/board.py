#!/usr/bin/env python3
"""Stand-in for an ESP32-S3 board on a USB serial port, for trying and testing the flasher.

Opens a pseudo-terminal, prints its path as the first line, and answers Espressif's serial
loader protocol on it until it is ended: SLIP frames, command packets (direction 0, op, length,
checksum, data) and replies (direction 1, op, length, value, data, then two status bytes as the
flasher stub sends them). It knows SYNC, READ_REG and WRITE_REG (the ESP32-S3 chip-detect value,
the factory MAC in eFuse, the SPI1 registers that answer a JEDEC RDID), SPI_ATTACH,
SPI_SET_PARAMS, CHANGE_BAUDRATE, FLASH_BEGIN/DATA/END and their zlib-compressed DEFL forms,
ERASE_REGION and SPI_FLASH_MD5. A FLASH_END that asks for a reboot prints a boot log with the
board's mDNS name and setup access point, both named after its MAC.

    python3 board.py [--flash-mb 16] [--mac dc:da:0c:12:34:56] [--flash-file FILE]

The flash lives in FILE (made blank, all 0xFF, when missing) or in memory.
"""
import argparse
import hashlib
import os
import struct
import sys
import time
import tty
import zlib

CHIP_DETECT = 0x40001000
ESP32S3_MAGIC = 0x9
EFUSE_MAC = 0x60007044
SPI_CMD, SPI_USR2, SPI_W0 = 0x60002000, 0x60002020, 0x60002058
SPI_CMD_USR = 1 << 18
SECTOR = 4096


class Board:
    def __init__(self, flash_mb, mac, flash_file):
        self.size = flash_mb << 20
        self.mac = bytes(int(x, 16) for x in mac.split(":"))
        self.file = None
        if flash_file:
            if not os.path.exists(flash_file):
                with open(flash_file, "wb") as f:
                    f.write(b"\xff" * self.size)
            self.file = open(flash_file, "r+b")
            data = self.file.read()
            self.flash = bytearray(data[:self.size].ljust(self.size, b"\xff"))
        else:
            self.flash = bytearray(b"\xff" * self.size)
        m = self.mac
        self.regs = {
            CHIP_DETECT: ESP32S3_MAGIC,
            EFUSE_MAC: int.from_bytes(m[2:6], "big"),
            EFUSE_MAC + 4: int.from_bytes(m[0:2], "big"),
        }
        self.writing = None  # (deflate, decompressor, position) of the write under way

    def store(self, offset, length):
        if self.file:
            self.file.seek(offset)
            self.file.write(self.flash[offset:offset + length])
            self.file.flush()

    def erase(self, offset, length):
        end = min(self.size, offset + (length + SECTOR - 1) // SECTOR * SECTOR)
        self.flash[offset:end] = b"\xff" * (end - offset)
        self.store(offset, end - offset)

    def put(self, data):
        deflate, inflater, pos = self.writing
        if deflate:
            data = inflater.decompress(data)
        end = min(self.size, pos + len(data))
        self.flash[pos:end] = data[:end - pos]
        self.store(pos, end - pos)
        self.writing = (deflate, inflater, end)

    def boot_log(self):
        name = "orbit-%02x%02x" % (self.mac[4], self.mac[5])
        return ("ESP-ROM:esp32s3-20210327\r\nrst:0xc (RTC_SW_CPU_RST),boot:0x8 (SPI_FAST_FLASH_BOOT)\r\n"
                "I (312) orbit: Orbit OS starting\r\n"
                "I (845) orbit: host name (mDNS): %s.local\r\n"
                "I (902) orbit: no Wi-Fi configured\r\n"
                "I (910) orbit: setup AP \"%s\" on 192.168.4.1\r\n" % (name, name)).encode()

    def handle(self, op, data):
        """Returns (value, payload, error) for one command; error 0 means success."""
        words = lambda n: struct.unpack_from("<%dI" % n, data)
        if op == 0x08:  # SYNC
            return 0, b"", 0
        if op == 0x0A:  # READ_REG
            return self.regs.get(words(1)[0], 0), b"", 0
        if op == 0x09:  # WRITE_REG
            addr, value, mask, _ = words(4)
            self.regs[addr] = (self.regs.get(addr, 0) & ~mask | value & mask) & 0xFFFFFFFF
            if addr == SPI_CMD and value & SPI_CMD_USR:
                if self.regs.get(SPI_USR2, 0) & 0xFFFF == 0x9F:  # RDID: GigaDevice, its size
                    self.regs[SPI_W0] = 0xC8 | 0x40 << 8 | (self.size.bit_length() - 1) << 16
                self.regs[SPI_CMD] = 0
            return 0, b"", 0
        if op in (0x0B, 0x0D, 0x0F):  # SPI_SET_PARAMS, SPI_ATTACH, CHANGE_BAUDRATE
            return 0, b"", 0
        if op in (0x02, 0x10):  # FLASH_BEGIN, FLASH_DEFL_BEGIN
            size, _, _, offset = words(4)
            if offset + size > self.size:
                return 0, b"", 0x08
            self.erase(offset, size)
            self.writing = (op == 0x10, zlib.decompressobj(), offset)
            return 0, b"", 0
        if op in (0x03, 0x11):  # FLASH_DATA, FLASH_DEFL_DATA
            length = words(1)[0]
            block = data[16:16 + length]
            if self.writing is None or self.writing[0] != (op == 0x11):
                return 0, b"", 0x06
            try:
                self.put(block)
            except zlib.error:
                return 0, b"", 0x0B
            return 0, b"", 0
        if op in (0x04, 0x12):  # FLASH_END, FLASH_DEFL_END
            self.writing = None
            if words(1)[0] == 0:
                return 0, b"", -1  # reboot
            return 0, b"", 0
        if op == 0xD1:  # ERASE_REGION
            offset, length = words(2)
            if offset % SECTOR or length % SECTOR or offset + length > self.size:
                return 0, b"", 0x06
            self.erase(offset, length)
            return 0, b"", 0
        if op == 0x13:  # SPI_FLASH_MD5
            offset, length = words(2)
            return 0, hashlib.md5(self.flash[offset:offset + length]).digest(), 0
        return 0, b"", 0x05


def slip(packet):
    return b"\xc0" + packet.replace(b"\xdb", b"\xdb\xdd").replace(b"\xc0", b"\xdb\xdc") + b"\xc0"


def unslip(frame):
    return frame.replace(b"\xdb\xdc", b"\xc0").replace(b"\xdb\xdd", b"\xdb")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--flash-mb", type=int, default=16)
    ap.add_argument("--mac", default="dc:da:0c:12:34:56")
    ap.add_argument("--flash-file")
    args = ap.parse_args()
    board = Board(args.flash_mb, args.mac, args.flash_file)

    master, slave = os.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    buffer = b""
    while True:
        try:
            chunk = os.read(master, 65536)
        except OSError:
            continue
        buffer += chunk
        while True:
            start = buffer.find(b"\xc0")
            if start < 0:
                buffer = b""
                break
            end = buffer.find(b"\xc0", start + 1)
            if end < 0:
                buffer = buffer[start:]
                break
            if end == start + 1:  # C0 C0: the end of one frame, the start of the next
                buffer = buffer[end:]
                continue
            packet = unslip(buffer[start + 1:end])
            buffer = buffer[end + 1:]
            if len(packet) < 8 or packet[0] != 0:
                continue
            op = packet[1]
            data = packet[8:8 + struct.unpack_from("<H", packet, 2)[0]]
            try:
                value, payload, error = board.handle(op, data)
            except struct.error:
                value, payload, error = 0, b"", 0x05
            status = bytes([1, error]) if error > 0 else b"\x00\x00"
            body = payload + status
            os.write(master, slip(struct.pack("<BBHI", 1, op, len(body), value) + body))
            if error < 0:
                time.sleep(0.5)  # the reboot
                os.write(master, board.boot_log())


if __name__ == "__main__":
    sys.exit(main())

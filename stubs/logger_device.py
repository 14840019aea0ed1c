#!/usr/bin/env python3
"""Stand-in for hardware: the USB CAN adapter with one or more data loggers on its CAN bus.

It serves a pseudo-terminal that the program opens as the adapter's serial port, speaks the
adapter's ASCII protocol and answers as the loggers do (ISO 15765 over CAN). Standard library only.
It applies no CAN filtering.

    python3 stubs/logger_device.py --link /dev/ttyUSB9 [--ecus 7E3,7E4] [--password N] [--profile HEX]
"""
import argparse
import datetime
import math
import os
import select
import signal
import sys
import time
import tty

# The identification text that loggerapp.ScannerConnectLoggerMode compares with
IDENT = b"ORIONDATA1"
BROADCAST = 0x7DF
BITRATES = {4: "125 kBit/s", 5: "250 kBit/s", 6: "500 kBit/s", 7: "1 MBit/s"}
UNLOCK_KEY_1 = 0x1234
PROFILE_BYTES = 39
START = time.time()


def default_profile():
    profile = bytearray(PROFILE_BYTES)
    for slot in range(10, 16):           # parameter slots, least significant bit first
        profile[slot // 8] |= 1 << (slot % 8)
    for cell in range(12):               # cells 1-12, most significant bit first
        profile[16 + cell // 8] |= 0x80 >> (cell % 8)
    return profile


def pack_value(n):
    """Raw 16-bit value of PID F000 + n from a simulated pack that changes with time."""
    t = time.time() - START
    current = 40.0 * math.sin(t / 5.0)                      # A, 0.1 A steps, signed
    values = {
        0x0A: int(100 - 20 * abs(math.sin(t / 7.0))),        # charge current limit, 1 A
        0x0B: int(200 - 40 * abs(math.sin(t / 9.0))),        # discharge current limit, 1 A
        0x0C: int(round(current * 10)) & 0xFFFF,             # pack current, 0.1 A
        0x0D: int(round((360.0 - current / 10.0) * 10)),     # pack voltage, 0.1 V
        0x0F: int(max(0.0, 90.0 - t / 60.0) * 2),           # state of charge, 0.5 %
    }
    return values.get(n)


class Logger:
    def __init__(self, request_id, password, profile):
        self.request_id = request_id
        self.password = password
        self.profile = bytearray(profile)
        self.pending = bytearray(profile)
        self.unlocked = set()
        self.clock_offset = 0.0
        self.rx = None          # multi-frame request being received: [length, bytes, next sequence]
        self.tx = []            # consecutive frames waiting for the host's flow control

    def answer(self, req):
        mode = req[0]
        if mode == 0x09 and req[1:2] == b"\x0b":
            return b"\x49\x0b\x01" + IDENT
        if mode == 0x20:
            self.unlocked.clear()
            return bytes([0x60, req[1] if len(req) > 1 else 0])
        if mode == 0xB2 and req[1:2] == b"\x03":
            locked = self.password is not None and 3 not in self.unlocked
            return bytes([0xF2, 0x03, 0x00, 0 if locked else 1])
        if mode == 0x27 and len(req) >= 4:
            level, key = req[1], (req[2] << 8) | req[3]
            if (level == 1 and key == UNLOCK_KEY_1) or (level == 3 and self.password is not None and key == self.password):
                self.unlocked.add(level)
                return bytes([0x67, level])
            return bytes([0x7F, 0x27, 0x35])
        if mode == 0x3B and req[1:2] == b"\x04" and len(req) >= 10:
            fields = req[2:8]
            if (0x3F + sum(fields)) & 0xFFFF != (req[8] << 8) | req[9]:
                return bytes([0x7F, 0x3B, 0x77])
            yy, mm, dd, hh, mi, ss = fields
            clock = datetime.datetime(2000 + yy, mm, dd, hh, mi, ss)
            self.clock_offset = clock.timestamp() - time.time()
            print("%03X clock set to %s" % (self.request_id, clock.strftime("%Y-%m-%d %H:%M:%S")), flush=True)
            return bytes([0x7F, 0x3B, 0x72])
        if mode == 0x22 and len(req) >= 3 and req[1] == 0xF0 and pack_value(req[2]) is not None:
            value = pack_value(req[2])
            return bytes([0x62, 0xF0, req[2], value >> 8, value & 0xFF])
        if mode == 0x3C and len(req) >= 7:
            count, offset = req[2], (req[3] << 8) | req[4]
            if (0x3C + sum(req[1:5])) & 0xFFFF != (req[5] << 8) | req[6]:
                return bytes([0x7F, 0x3C, 0x77])
            data = bytes(self.profile[offset:offset + count])
            ck = (sum(req[1:5]) + sum(data)) & 0xFFFF
            return bytes([0x7C]) + bytes(req[1:5]) + data + bytes([ck >> 8, ck & 0xFF])
        if mode == 0x3B and req[1:2] == b"\x00" and len(req) >= 6:
            count, offset = req[2], (req[3] << 8) | req[4]
            body = req[2:5 + count]
            if len(req) < 7 + count or (0x3B + sum(body)) & 0xFFFF != (req[5 + count] << 8) | req[6 + count]:
                return bytes([0x7F, 0x3B, 0x75])
            self.pending[offset:offset + count] = req[5:5 + count]
            return bytes([0x7F, 0x3B, 0x72])
        if mode == 0x3B and req[1:4] == b"\x03\x00\x3e":
            self.profile = bytearray(self.pending)
            print("%03X profile %s" % (self.request_id, self.profile.hex().upper()), flush=True)
            return bytes([0x7F, 0x3B, 0x72])
        return bytes([0x7F, mode, 0x11])


class Adapter:
    def __init__(self, fd, loggers):
        self.fd = fd
        self.loggers = loggers
        self.open = False
        self.bitrate = None

    def send_frame(self, can_id, data):
        data = bytes(data).ljust(8, b"\x00")
        self.write(("t%03X%d" % (can_id, len(data)) + data.hex().upper()).encode())

    def write(self, line):
        os.write(self.fd, line + b"\r")

    def reply(self, logger, payload):
        reply_id = logger.request_id + 8
        if len(payload) <= 7:
            self.send_frame(reply_id, bytes([len(payload)]) + payload)
            return
        self.send_frame(reply_id, bytes([0x10, len(payload)]) + payload[:6])
        rest = payload[6:]
        logger.tx = [bytes([0x20 | ((i // 7 + 1) & 0x0F)]) + rest[i:i + 7] for i in range(0, len(rest), 7)]

    def frame(self, can_id, data):
        """A frame the host put on the bus, as each logger hears it."""
        for logger in self.loggers:
            if can_id not in (logger.request_id, BROADCAST) or not data:
                continue
            pci = data[0]
            request = None
            if pci == 0x30:                       # the host's flow control for our reply
                for cf in logger.tx:
                    self.send_frame(logger.request_id + 8, cf)
                logger.tx = []
            elif pci == 0x10:                     # first frame of a long request
                logger.rx = [data[1], bytearray(data[2:8]), 0x21]
                self.send_frame(logger.request_id + 8, b"\x30\x00\x00")
            elif 0x20 <= pci <= 0x2F and logger.rx is not None:
                if pci == logger.rx[2]:
                    logger.rx[1] += data[1:8]
                    logger.rx[2] = 0x20 | ((pci + 1) & 0x0F)
                if len(logger.rx[1]) >= logger.rx[0]:
                    request = bytes(logger.rx[1][:logger.rx[0]])
                    logger.rx = None
            elif 1 <= pci <= 7:
                request = bytes(data[1:1 + pci])
            if request:
                logger.tx = []
                self.reply(logger, logger.answer(request))

    def command(self, line):
        if not line:
            return
        kind = line[:1]
        try:
            if kind == "S":
                self.bitrate = BITRATES[int(line[1:])]
            elif kind == "O":
                self.open = True
                print("channel open at %s" % self.bitrate, flush=True)
            elif kind == "C":
                self.open = False
            elif kind in ("t", "T") and self.open:
                digits = 3 if kind == "t" else 8
                can_id = int(line[1:1 + digits], 16)
                length = int(line[1 + digits])
                data = bytes.fromhex(line[2 + digits:2 + digits + 2 * length])
                self.write(b"")
                if kind == "t":            # the loggers use standard ids only
                    self.frame(can_id, data)
                return
            else:
                raise ValueError(line)
            self.write(b"")
        except (ValueError, KeyError):
            os.write(self.fd, b"\x07")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--link", required=True, help="path to link the pseudo-terminal at")
    parser.add_argument("--ecus", default="7E3", help="request ids in hex, comma separated")
    parser.add_argument("--password", type=int, default=None, help="user password (decimal)")
    parser.add_argument("--profile", default=None, help="logging profile, 78 hex characters")
    args = parser.parse_args()

    profile = bytes.fromhex(args.profile) if args.profile else default_profile()
    if len(profile) != PROFILE_BYTES:
        parser.error("--profile takes 78 hex characters")
    loggers = [Logger(int(ecu, 16), args.password, profile) for ecu in args.ecus.split(",")]

    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)

    def stop(*_):
        if os.path.islink(args.link):
            os.remove(args.link)
        sys.exit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(args.link, flush=True)

    adapter = Adapter(master, loggers)
    pending = b""
    while True:
        select.select([master], [], [])
        pending += os.read(master, 4096)
        while b"\r" in pending:
            line, pending = pending.split(b"\r", 1)
            adapter.command(line.decode("ascii", "replace").strip())


if __name__ == "__main__":
    main()

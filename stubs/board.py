#!/usr/bin/env python3
"""Stand-in for the temperature board, for trying the program without hardware.

Not firmware and not a copy of it: a plain simulation that answers the program's serial
commands from its own state (DS18B20 probes, an optional pressure sensor, output pins).
It opens a pseudo-terminal, links its slave under /dev/ttyACM99 (see --link) so that jssc
lists it, and prints that name. The program needs stubs/ptymodem.c preloaded to use it.

Frames both ways: 0xA7, command, sequence, length, then length data bytes.

Standard input, one command a line:
  t N VALUE   set probe N's temperature (probes count from 1)
  p VALUE     set the pressure
  silence     stop sending reports, as a hung board would (commands are still answered)
  resume      send reports again
  state       print the board's state
  quit        stop
"""
import argparse
import math
import os
import select
import signal
import sys
import termios
import time
import tty

PREAMBLE = 0xA7
MAGIC = b'alc0disti11ers'
PINS = range(2, 14)  # digital pins of the board; the probes' pin is not available as output


def crc8(data):
    """Dallas/Maxim 1-wire CRC, so the ROM codes look like real DS18B20 ones."""
    crc = 0
    for b in data:
        for _ in range(8):
            mix = (crc ^ b) & 1
            crc >>= 1
            if mix:
                crc ^= 0x8C
            b >>= 1
    return crc


def hexaddr(addr):
    return addr.hex().upper()


class Board:
    def __init__(self, args, master, slave):
        self.master = master
        self.slave = slave
        self.initialised = False
        self.probe_pin = None
        self.probes = []
        for i in range(args.probes):
            rom = bytes([0x28, 0x11 * (i + 1), 0x5A, 0x3C, 0x07, 0x00, 0x00])
            temp = args.temps[i] if i < len(args.temps) else 20.0 + i
            self.probes.append({'addr': rom + bytes([crc8(rom)]), 'temp': temp, 'res': 12})
        self.pressure = None if args.no_pressure else args.pressure
        self.altitude = 0
        self.pins = {}
        self.period = None  # report period in seconds while polling
        self.next_report = 0
        self.silent = False

    # --- output ---
    def send(self, cmd, seq, data=b''):
        frame = bytes([PREAMBLE, cmd, seq, len(data)]) + bytes(data)
        try:
            os.write(self.master, frame)
        except BlockingIOError:
            # nobody has read the port for a while: drop what piled up, keep the fresh frame
            termios.tcflush(self.slave, termios.TCIFLUSH)
            os.write(self.master, frame)

    def report(self):
        data = b''
        for p in self.probes:
            step = 1 << (12 - p['res'])  # lower resolutions leave the low bits at 0
            raw = int(math.floor(p['temp'] * 16 / step + 0.5)) * step & 0xFFFF
            data += p['addr'] + bytes([raw >> 8, raw & 0xFF])
        self.send(ord('P'), 0, data)
        if self.pressure is not None:
            raw = int(round(self.pressure * 10)) & 0xFFFF
            self.send(ord('Q'), 0, bytes([raw & 0xFF, raw >> 8]))

    # --- commands ---
    def probe(self, addr):
        for p in self.probes:
            if p['addr'] == bytes(addr):
                return p
        return None

    def set_polling(self, data, what):
        interval = data[0] | data[1] << 8
        conversion = data[2] | data[3] << 8
        self.period = max(interval, conversion, 50) / 1000.0
        self.next_report = time.monotonic() + self.period
        log('POLLING %s: every %d ms, conversion %d ms' % (what, interval, conversion))

    def pin_command(self, cmd, data):
        pin = data[0]
        if not self.initialised:
            log('pin %d: refused, not initialised' % pin)
            return 0xFF  # -1
        if pin not in PINS or pin == self.probe_pin:
            log('pin %d: refused, no such output pin' % pin)
            return 0xFE  # -2
        if cmd == 'N':
            self.pins[pin] = 'HIGH'
            log('PIN %d -> HIGH' % pin)
        elif cmd == 'O':
            self.pins[pin] = 'LOW'
            log('PIN %d -> LOW' % pin)
        else:
            level = self.pins.get(pin, 'LOW')
            other = 'LOW' if level == 'HIGH' else 'HIGH'
            log('PIN %d impulse: %s -> %s -> %s' % (pin, level, other, level))
        return 0

    def command(self, cmd, seq, data):
        c = chr(cmd)
        reply = b''
        if c == 'B':
            reply = [1 if self.initialised else 0]
            log('status? -> %s' % ('initialised' if self.initialised else 'not initialised'))
        elif c == 'A' and len(data) == 1:
            self.initialised = True
            self.probe_pin = data[0]
            reply = MAGIC + bytes([1 if self.pressure is not None else 0])
            log('init, probes on pin %d -> ok, pressure sensor %s'
                % (data[0], 'present' if self.pressure is not None else 'absent'))
        elif c == 'C':
            reply = b''.join(p['addr'] for p in self.probes) or [0]
            log('addresses? -> %d probe(s) %s'
                % (len(self.probes), ' '.join(hexaddr(p['addr']) for p in self.probes)))
        elif c == 'G' and len(data) == 8:
            p = self.probe(data)
            reply = [p['res'] if p else 0xFF]
            log('resolution? %s -> %s' % (hexaddr(data), p['res'] if p else 'unknown probe'))
        elif c == 'H' and len(data) == 9:
            p = self.probe(data[:8])
            if p and 9 <= data[8] <= 12:
                p['res'] = data[8]
                reply = [0]
                log('RESOLUTION %s set to %d bits' % (hexaddr(data[:8]), data[8]))
            else:
                reply = [0xFF]
                log('RESOLUTION %s to %d bits: refused' % (hexaddr(data[:8]), data[8]))
        elif c == 'J' and len(data) == 4:
            self.set_polling(data, 'start')
        elif c == 'K' and len(data) == 4:
            self.set_polling(data, 'change')
        elif c == 'L':
            self.period = None
            log('POLLING stop')
        elif c == 'M' and len(data) == 2:
            self.altitude = int.from_bytes(data, 'little', signed=True)
            reply = [0]
            log('ALTITUDE set to %d' % self.altitude)
        elif c in 'NOF' and len(data) == 1:
            reply = [self.pin_command(c, data)]
        elif c == 'Z':
            self.initialised = False
            self.period = None
            reply = [0]
            log('down: polling stopped, not initialised')
        else:
            log('unknown command %r seq %d data %s: no answer' % (c, seq, bytes(data).hex()))
            return
        self.send(cmd, seq, reply)

    # --- tester's input ---
    def tester(self, line):
        words = line.split()
        try:
            if words[0] == 't':
                n = int(words[1])
                self.probes[n - 1]['temp'] = float(words[2])
                log('probe %d temperature %.2f' % (n, float(words[2])))
            elif words[0] == 'p' and self.pressure is None:
                log('no pressure sensor on this board (started with --no-pressure)')
            elif words[0] == 'p':
                self.pressure = float(words[1])
                log('pressure %.1f' % self.pressure)
            elif words[0] in ('silence', 'resume'):
                self.silent = words[0] == 'silence'
                log('reports ' + ('silenced' if self.silent else 'resumed'))
            elif words[0] == 'state':
                log('initialised %s, probe pin %s, polling every %s s%s, altitude %d, pressure %s, pins %s'
                    % (self.initialised, self.probe_pin, self.period, ' (silenced)' if self.silent else '',
                    self.altitude, self.pressure, self.pins))
                for i, p in enumerate(self.probes):
                    log('  probe %d %s %.2f C, %d bits' % (i + 1, hexaddr(p['addr']), p['temp'], p['res']))
            elif words[0] == 'quit':
                sys.exit(0)
            else:
                raise ValueError
        except (ValueError, IndexError):
            log('? use: t N VALUE | p VALUE | silence | resume | state | quit')


class FrameReader:
    """Splits the incoming bytes into frames; 0xA7 starts a frame only between frames."""

    def __init__(self):
        self.buf = None

    def feed(self, data):
        for b in data:
            if self.buf is None:
                if b == PREAMBLE:
                    self.buf = bytearray()
                continue
            self.buf.append(b)
            if len(self.buf) >= 3 and len(self.buf) == 3 + self.buf[2]:
                frame, self.buf = self.buf, None
                yield frame[0], frame[1], frame[3:]


def log(text):
    print(time.strftime('%H:%M:%S ') + text, flush=True)


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the temperature board on a pseudo-terminal.')
    ap.add_argument('--probes', type=int, default=3, choices=range(0, 10), help='number of probes (0-9, default 3)')
    ap.add_argument('--temps', default='', help='starting temperatures, comma-separated (default 20, 21, 22, ...)')
    ap.add_argument('--pressure', type=float, default=760.0, help='pressure the sensor reports (default 760.0)')
    ap.add_argument('--no-pressure', action='store_true', help='board without a pressure sensor')
    ap.add_argument('--link', default='/dev/ttyACM99', help='port name to link to the pseudo-terminal')
    args = ap.parse_args()
    args.temps = [float(t) for t in args.temps.split(',') if t.strip()]

    if os.path.lexists(args.link):
        if not os.path.islink(args.link) or os.path.exists(args.link):
            sys.exit('%s is in use; choose another name with --link' % args.link)
        os.remove(args.link)  # stale link left by an earlier run
    master, slave = os.openpty()
    tty.setraw(slave)
    os.set_blocking(master, False)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))

    board = Board(args, master, slave)
    reader = FrameReader()
    log('board stand-in on %s (%s): %d probe(s), pressure sensor %s'
        % (args.link, os.ttyname(slave), len(board.probes), 'absent' if board.pressure is None else 'present'))
    inputs = [master, sys.stdin]
    typed = ''
    try:
        while True:
            timeout = None
            if board.period:
                timeout = max(0, board.next_report - time.monotonic())
            ready = select.select(inputs, [], [], timeout)[0]
            if master in ready:
                for cmd, seq, data in reader.feed(os.read(master, 512)):
                    board.command(cmd, seq, data)
            if sys.stdin in ready:
                chunk = os.read(sys.stdin.fileno(), 512).decode(errors='replace')
                if not chunk:
                    inputs.remove(sys.stdin)  # no tester input (e.g. run in the background)
                typed += chunk
                while '\n' in typed:
                    line, typed = typed.split('\n', 1)
                    if line.strip():
                        board.tester(line)
            if board.period and time.monotonic() >= board.next_report:
                board.next_report = time.monotonic() + board.period
                if not board.silent:
                    board.report()
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(args.link) and os.readlink(args.link) == os.ttyname(slave):
            os.remove(args.link)


if __name__ == '__main__':
    main()

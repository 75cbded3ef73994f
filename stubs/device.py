#!/usr/bin/env python3
"""Stand-in for the controller device (the "Intellygreen" the gateway polls), for tests and for
trying the gateway on a machine without one. It talks on a pseudo-terminal whose slave it links
at --link PATH, answers the commands the gateway sends (?, @EC0, @DAT, @MET, @UTF, @ME0, @MEM,
@CLK, @BTL and the bootloader's XModem-CRC upload) from its files and its own clock, and prints
every command it receives on stdout, one per line.

    python3 stubs/device.py --link PATH [--serial SN] [--dat FILE] [--met FILE] [--utf FILE]
        [--version MAJOR.BUILD] [--clock-offset SECONDS] [--bootwait] [--tz ZONE]
        [--split] [--nobegin] [--unplug]

Times are read and written in --tz (default Europe/Rome, the gateway's default install.TIMEZONE).
"""
import argparse, datetime, hashlib, os, re, select, signal, sys, time, tty

HERE = os.path.dirname(os.path.abspath(__file__))
SOH, EOT, ACK, NAK = 1, 4, 6, 21
READY = b"ready...\r\n"


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
    return crc & 0xFFFF


def lines(path):
    """The records of a file (lines starting with ';'), read afresh on every command."""
    try:
        with open(path, encoding="latin-1") as f:
            return [l.strip() for l in f if l.strip().startswith(";")]
    except OSError:
        return []


def row_day(row):
    m = re.match(r";(\d+)/(\d+)/(\d+) \d+:\d+;", row)
    return datetime.date(int(m.group(3)), int(m.group(2)), int(m.group(1))) if m else None


class Device:
    def __init__(self, a):
        self.a = a
        major, _, build = a.version.partition(".")
        self.version = (int(major), int(build or 0))
        self.offset = a.clock_offset
        self.mode = "cmd"
        self.buf = b""
        self.image = b""
        self.block = 1
        self.last_c = 0
        self.last_rx = time.time()
        if a.bootwait:
            self.start_upload()

    def log(self, s):
        print(s, flush=True)

    def now(self):
        return time.localtime(time.time() + self.offset)

    def send(self, data):
        os.write(self.fd, data)

    def reply(self, cmd, body="", echo=True):
        text = ("!" + cmd[1:] + ":\r\n" if echo else "") + body
        data = text.encode("latin-1") + READY
        if self.a.split:  # the prompt comes in two reads, a second apart
            self.send(data[:-7])
            time.sleep(1)
            data = data[-7:]
        self.send(data)

    def table(self, path, args):
        """Header rows plus the rows in the n days from d m yyyy."""
        rows = lines(path)
        try:
            d, m, y, n = (int(x) for x in args[:4])
            first = datetime.date(y, m, d)
            last = first + datetime.timedelta(days=n)
        except (ValueError, IndexError):
            return None
        data = [r for r in rows[4:] if row_day(r) and first <= row_day(r) < last]
        return "".join(r + "\r\n" for r in rows[:4] + data)

    def command(self, line):
        self.log(line)
        parts = line.split()
        cmd = parts[0].upper() if parts else ""
        if cmd == "?":
            self.send(("Intellygreen controller stand-in\r\ncore ver %d build %d\r\n" % self.version)
                      .encode() + READY)
        elif cmd == "@EC0":
            self.reply(cmd)
        elif cmd == "@DAT":
            body = ";Gateway MAC;0x%s;[];#0;\r\n" % self.a.serial
            body += ";Time;%s;[];#0;\r\n" % time.strftime("%d/%m/%Y %H:%M:%S", self.now())
            body += "".join(r + "\r\n" for r in lines(self.a.dat))
            self.reply(cmd, body)
        elif cmd in ("@MET", "@UTF", "@MEM"):
            body = self.table(self.a.utf if cmd == "@UTF" else self.a.met, parts[1:])
            if body is None:
                self.reply(cmd, "Bad arguments\r\n")
            elif cmd == "@MEM":  # old firmware: echo of the command, then the rows
                self.send((line + "\r\n" + body).encode("latin-1") + READY)
            else:
                self.reply(cmd, body)
        elif cmd == "@ME0":
            rows = lines(self.a.met)[4:]
            self.reply(cmd, rows[0] + "\r\n" if rows else "")
        elif cmd == "@CLK":
            try:
                d, M, y, H, m, s = (int(x) for x in parts[1:7])
                self.offset = time.mktime((y, M, d, H, m, s, 0, 0, -1)) - time.time()
                self.reply(cmd)
            except ValueError:
                self.reply(cmd, "Bad arguments\r\n")
        elif cmd == "@BTL":
            self.mode = "btl"
            self.send(b"Launch bootloader\r\n")
        else:
            self.send(b"Unknown command\r\n" + READY)

    def start_upload(self):
        self.mode, self.image, self.block, self.started = "xmodem", b"", 1, False
        self.log("Begin upload")

    def end_upload(self):
        img = self.image.rstrip(b"\x1a")
        self.log("Upload complete %d bytes md5 %s" % (len(img), hashlib.md5(img).hexdigest()))
        m = re.search(rb"core ver (\d+) build (\d+)", img, re.I)
        self.new_version = (int(m.group(1)), int(m.group(2))) if m else None
        self.mode = "menu"
        self.send(bytes([ACK]) + b"Upload complete\r\n")

    def xmodem(self):
        while self.buf:
            if self.buf[0] == EOT:
                self.buf = self.buf[1:]
                self.end_upload()
                return
            if self.buf[0] != SOH:
                self.buf = self.buf[1:]
                continue
            if len(self.buf) < 133:
                return
            pk, self.buf = self.buf[:133], self.buf[133:]
            if self.a.unplug:  # one more C, then gone before the ACK
                self.send(b"C")
                time.sleep(2)
                os.kill(os.getpid(), signal.SIGTERM)
            self.started = True
            blk, data = pk[1], pk[3:131]
            if pk[2] != 255 - blk or crc16(data) != (pk[131] << 8 | pk[132]):
                self.send(bytes([NAK]))
            elif blk == self.block & 0xFF:
                self.image += data
                self.block += 1
                self.send(bytes([ACK]))
            elif blk == (self.block - 1) & 0xFF:  # repeated packet
                self.send(bytes([ACK]))
            else:
                self.send(bytes([NAK]))

    def feed(self, data):
        self.buf += data
        self.last_rx = time.time()
        while self.buf:
            if self.mode == "xmodem":
                return self.xmodem()
            if self.mode == "cmd":
                i = self.buf.find(b"\r")
                if i < 0:
                    return
                line = self.buf[:i].decode("latin-1").strip("\n\\ ")
                self.buf = self.buf[i + 1:]
                if line:
                    self.command(line)
                continue
            c, self.buf = self.buf[:1], self.buf[1:]
            if self.mode == "btl" and c == b"\r":
                self.log("BTL CR")
                self.mode = "menu"
                self.send(b"Advanced mode\r\n")
            elif self.mode == "menu" and c == b"1" and not self.a.nobegin:
                self.log("BTL 1")
                self.send(b"Begin upload\r\n")
                self.start_upload()
            elif self.mode == "menu" and c == b"3":
                if getattr(self, "new_version", None):
                    self.version = self.new_version
                self.log("BTL 3 core ver %d build %d" % self.version)
                self.mode = "cmd"

    def tick(self):
        if self.mode != "xmodem":
            return
        t = time.time()
        if self.started and self.buf and t - self.last_rx > 1:  # cut packet
            self.buf = b""
            self.send(bytes([NAK]))
        if not self.started and t - self.last_c >= 1:
            self.last_c = t
            if select.select([], [self.fd], [], 0)[1]:  # skip when nobody reads
                os.write(self.fd, b"C")

    def run(self):
        self.fd, self.slave = link_pty(self.a.link)
        while True:
            if select.select([self.fd], [], [], 0.2)[0]:
                self.feed(os.read(self.fd, 4096))
            self.tick()


def link_pty(link):
    """A raw pseudo-terminal whose slave is linked at link (removed on SIGTERM/SIGINT); the slave
    stays open here so the master gets no EIO while the gateway has the port closed."""
    fd, slave = os.openpty()
    tty.setraw(slave)
    os.makedirs(os.path.dirname(os.path.abspath(link)), exist_ok=True)
    if os.path.islink(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)

    def bye(*_):
        if os.path.islink(link):
            os.unlink(link)
        sys.exit(0)
    signal.signal(signal.SIGTERM, bye)
    signal.signal(signal.SIGINT, bye)
    return fd, slave


def main():
    p = argparse.ArgumentParser(description="Stand-in for the controller device on a pseudo-terminal")
    p.add_argument("--link", required=True, help="path of the symlink to the pty slave")
    p.add_argument("--serial", default="001EC0123456")
    p.add_argument("--dat", default=os.path.join(HERE, "data", "dat.txt"))
    p.add_argument("--met", default=os.path.join(HERE, "data", "met.txt"))
    p.add_argument("--utf", default=os.path.join(HERE, "data", "utf.txt"))
    p.add_argument("--version", default="1060.300", help="MAJOR.BUILD")
    p.add_argument("--clock-offset", type=float, default=0.0, help="seconds")
    p.add_argument("--bootwait", action="store_true", help="start waiting in an XModem upload")
    p.add_argument("--tz", default="Europe/Rome", help="time zone of the clock")
    p.add_argument("--split", action="store_true", help="send the ready prompt of @ replies in two parts")
    p.add_argument("--nobegin", action="store_true", help="bootloader menu never begins the upload")
    p.add_argument("--unplug", action="store_true", help="go away at the first XModem packet")
    a = p.parse_args()
    os.environ["TZ"] = a.tz
    time.tzset()
    Device(a).run()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the GPRS USB key (a modem driven by AT commands), for tests and for trying the
gateway on a machine without one. It talks on a pseudo-terminal whose slave it links at
--link PATH, answers the AT commands the gateway sends with OK/ERROR lines, and prints every
command it receives on stdout, one per line.

    python3 stubs/ikey.py --link PATH [--pin PIN] [--csq N] [--net 2G|3G] [--iccid DIGITS]

With --pin the SIM starts asking for that PIN until AT+CPIN="PIN" enters it; AT+CLCK="SC",0,"PIN"
turns the PIN request off. The ICCID is answered as the SIM stores it, digit pairs swapped.
"""
import argparse, os, re, select

from device import link_pty


class Key:
    def __init__(self, a):
        self.a = a
        self.pin_pending = bool(a.pin)

    def answer(self, cmd):
        up = cmd.upper()
        if up in ("ATZ", "AT", "ATE0"):
            return ""
        if up == "AT+CPIN?":
            return "+CPIN: %s" % ("SIM PIN" if self.pin_pending else "READY")
        m = re.fullmatch(r'AT\+CPIN="?(\d+)"?', cmd, re.I)
        if m:
            if not self.pin_pending or m.group(1) != self.a.pin:
                return None
            self.pin_pending = False
            return ""
        m = re.fullmatch(r'AT\+CLCK="SC",([01]),"(\d+)"', cmd, re.I)
        if m:
            if not self.a.pin or m.group(2) != self.a.pin or self.pin_pending:
                return None
            return ""
        if up == "AT+CSQ":
            return "+CSQ: %d,99" % self.a.csq
        if up == "AT%NWSTATE":
            return "%%NWSTATE: 4,22201,%s,%s" % (self.a.net, self.a.net)
        if up == "AT+CRSM=176,12258,0,0,10":
            d = self.a.iccid + "F" * (len(self.a.iccid) % 2)
            stored = "".join(d[i + 1] + d[i] for i in range(0, len(d), 2))
            return '+CRSM: 144,0,"%s"' % stored
        return None

    def run(self):
        fd, slave = link_pty(self.a.link)
        buf = b""
        while True:
            select.select([fd], [], [])
            buf += os.read(fd, 4096)
            while b"\r" in buf:
                line, buf = buf.split(b"\r", 1)
                cmd = line.decode("latin-1").strip()
                if not cmd:
                    continue
                print(cmd, flush=True)
                r = self.answer(cmd)
                text = "\r\nERROR\r\n" if r is None else ("\r\n" + r + "\r\n" if r else "") + "\r\nOK\r\n"
                os.write(fd, text.encode("latin-1"))


def main():
    p = argparse.ArgumentParser(description="Stand-in for the GPRS USB key on a pseudo-terminal")
    p.add_argument("--link", required=True, help="path of the symlink to the pty slave")
    p.add_argument("--pin", default="", help="SIM PIN the key asks for at start")
    p.add_argument("--csq", type=int, default=17, help="signal quality 0..31, 99 unknown")
    p.add_argument("--net", default="3G", choices=["2G", "3G"])
    p.add_argument("--iccid", default="89390100001234567890")
    Key(p.parse_args()).run()


if __name__ == "__main__":
    main()

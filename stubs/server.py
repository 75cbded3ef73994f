#!/usr/bin/env python3
"""Stand-in for the remote data server, for tests and for trying the gateway on this machine.

The gateway (HigecoFace) posts to install.REMOTEURL, e.g.
http://127.0.0.1:N/phpScript/serverCgi.php?rand=xxxxxxxx, a body that is either
"query=" + URL-encoded JSON, or (ig_nozipdata=0) a gzip stream of "query=" + the raw JSON.
The JSON is an array of {"act":..,"sn":..,"DATI":..}. Acts:
  initConf    registers installation sn (DATI.username required, DATI.password on first
              registration; a later one must come from the same username, with the same
              password when one is given)
  setStatus   latest status of a registered sn            -> DIR/<sn>/status.json
  setConf     latest configuration (DATI.param list)      -> DIR/<sn>/conf.json
  setDataLog  logged rows, one value per label in each    -> DIR/<sn>/datalog.jsonl (appended)
  setAlarms   alarm rows, one value per CAMPI field       -> DIR/<sn>/alarms.jsonl (appended)
The installation itself is DIR/<sn>/install.json (password kept as a SHA-256 hash).
Every stored record is {"utc":<arrival>,"DATI":<what arrived>} in compact JSON; the .jsonl
files hold one such record per line.

The answer is a compact JSON array with one object per act, each with "ERR" and "STRERR"
(the gateway pairs them), and "UTC" (the server's current time in seconds) on success.
ERR: 1 unreadable body or JSON, 2 unknown act, 3 unregistered sn, 4 missing or bad field,
5 registration refused. One line per request is printed on stdout.

    python3 stubs/server.py --port N --store DIR [--path /phpScript/serverCgi.php]
"""
import argparse
import gzip
import hashlib
import json
import os
import re
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
SN_RE = re.compile(r"^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$")


class Refused(Exception):
    def __init__(self, err, text):
        super().__init__(text)
        self.err = err
        self.text = text


def dumps(o):
    return json.dumps(o, separators=(",", ":"), ensure_ascii=False)


def decode_body(raw):
    """The JSON text of a request body, plain form or gzip stream."""
    if raw[:2] == b"\x1f\x8b":
        try:
            text = gzip.decompress(raw).decode("utf-8")
        except Exception as e:
            raise Refused(1, "bad gzip body: %s" % e)
        if not text.startswith("query="):
            raise Refused(1, "gzip body without query=")
        return text[len("query="):], "gzip"
    try:
        form = urllib.parse.parse_qs(raw.decode("ascii"), keep_blank_values=True, strict_parsing=True,
                                     encoding="utf-8", errors="strict")
    except Exception as e:
        raise Refused(1, "bad form body: %s" % e)
    if len(form.get("query", [])) != 1:
        raise Refused(1, "body without query")
    return form["query"][0], "form"


def need(d, key, kind):
    if not isinstance(d, dict) or key not in d:
        raise Refused(4, "missing field %s" % key)
    if not isinstance(d[key], kind):
        raise Refused(4, "bad field %s" % key)
    return d[key]


class Store:
    def __init__(self, folder):
        self.folder = folder
        os.makedirs(folder, exist_ok=True)

    def path(self, sn, name):
        return os.path.join(self.folder, sn, name)

    def install(self, sn):
        try:
            with open(self.path(sn, "install.json"), encoding="utf-8") as f:
                return json.load(f)
        except FileNotFoundError:
            return None

    def put(self, sn, name, obj):
        os.makedirs(os.path.join(self.folder, sn), exist_ok=True)
        tmp = self.path(sn, name + ".tmp")
        with open(tmp, "w", encoding="utf-8") as f:
            f.write(dumps(obj) + "\n")
        os.replace(tmp, self.path(sn, name))

    def append(self, sn, name, obj):
        with open(self.path(sn, name), "a", encoding="utf-8") as f:
            f.write(dumps(obj) + "\n")


def pwhash(sn, pw):
    return hashlib.sha256((sn + ":" + pw).encode("utf-8")).hexdigest()


def do_act(store, act):
    """Carries out one act; returns a short note for the request line."""
    name = need(act, "act", str)
    sn = need(act, "sn", str)
    if not SN_RE.match(sn):
        raise Refused(4, "bad field sn")
    dati = need(act, "DATI", dict)
    now = int(time.time())
    if name == "initConf":
        user = need(dati, "username", str)
        if not user:
            raise Refused(4, "missing field username")
        pw = dati.get("password", "")
        if not isinstance(pw, str):
            raise Refused(4, "bad field password")
        old = store.install(sn)
        if old is None and not pw:
            raise Refused(4, "missing field password")
        if old is not None and old["username"] != user:
            raise Refused(5, "installation registered by another user")
        if old is not None and pw and old["password"] != pwhash(sn, pw):
            raise Refused(5, "wrong password")
        rec = {k: v for k, v in dati.items() if k != "password"}
        rec.update(sn=sn, username=user, password=pwhash(sn, pw) if pw else old["password"],
                   registered=old["registered"] if old else now, updated=now)
        store.put(sn, "install.json", rec)
        return "registered"
    if name not in ("setStatus", "setConf", "setDataLog", "setAlarms"):
        raise Refused(2, "unknown act %s" % name)
    if store.install(sn) is None:
        raise Refused(3, "installation %s not registered" % sn)
    rec = {"utc": now, "DATI": dati}
    if name == "setStatus":
        need(dati, "statoOnOff", int)
        store.put(sn, "status.json", rec)
        return ""
    if name == "setConf":
        for p in need(dati, "param", list):
            need(p, "name", str)
            need(p, "value", (str, int, float))
        store.put(sn, "conf.json", rec)
        return "%d params" % len(dati["param"])
    if name == "setDataLog":
        need(dati, "id", str)
        need(dati, "start", int)
        need(dati, "stop", int)
        lbl = need(dati, "lbl", list)
        for l in lbl:
            need(l, "name", str)
        rows = need(dati, "dati", list)
        for r in rows:
            if not isinstance(r, list) or len(r) != len(lbl):
                raise Refused(4, "row of %s values for %d labels" % (len(r) if isinstance(r, list) else "no", len(lbl)))
        store.append(sn, "datalog.jsonl", rec)
        return "%s %d rows" % (dati["id"], len(rows))
    fields = need(dati, "CAMPI", list)
    rows = need(dati, "DATI", list)
    for r in rows:
        if not isinstance(r, list) or len(r) != len(fields):
            raise Refused(4, "alarm row does not match CAMPI")
    store.append(sn, "alarms.jsonl", rec)
    return "%d alarms" % len(rows)


def handle(store, raw):
    """Answer (a list) and a summary for the request line."""
    try:
        text, kind = decode_body(raw)
        try:
            acts = json.loads(text, strict=False)
        except ValueError as e:
            raise Refused(1, "bad JSON: %s" % e)
        if not isinstance(acts, list) or not acts:
            raise Refused(1, "JSON is not an array of acts")
    except Refused as r:
        return [{"ERR": r.err, "STRERR": r.text}], "%s ERR %d %s" % ("body", r.err, r.text)
    answers, notes = [], []
    for act in acts:
        label = "%s %s" % (act.get("act", "?"), act.get("sn", "?")) if isinstance(act, dict) else "?"
        ans = {"act": act.get("act") if isinstance(act, dict) else None}
        try:
            with LOCK:
                note = do_act(store, act)
            ans.update(ERR=0, STRERR="", UTC=int(time.time()))
            notes.append("%s ok%s" % (label, " " + note if note else ""))
        except Refused as r:
            ans.update(ERR=r.err, STRERR=r.text)
            notes.append("%s ERR %d %s" % (label, r.err, r.text))
        answers.append(ans)
    return answers, kind + " " + "; ".join(notes)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def reply(self, code, body, ctype="application/json"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                if n == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != self.server.script:
            self.reply(404, "not found\n", "text/plain")
            print("POST %s -> 404" % self.path, flush=True)
            return
        answers, summary = handle(self.server.store, self.read_body())
        self.reply(200, dumps(answers))
        print("POST %s %s" % (self.path, summary), flush=True)

    def do_GET(self):
        self.reply(405, "POST only\n", "text/plain")
        print("GET %s -> 405" % self.path, flush=True)

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the remote data server.")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--store", required=True, help="folder for what arrives")
    ap.add_argument("--path", default="/phpScript/serverCgi.php", help="script path")
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.store = Store(a.store)
    srv.script = a.path
    print("server stand-in on http://127.0.0.1:%d%s, store %s" % (a.port, a.path, os.path.abspath(a.store)),
          flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())

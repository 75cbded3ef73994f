#!/usr/bin/env bash
# Starts the gateway with all its stand-ins on this machine: the device (port 2) and the GPRS USB
# key (port 4) on pseudo-terminals, and the remote data server on loopback HTTP. Build first with
# `mvn -B package`. The app folder is target/app; the server stores what it receives in
# target/app/store. Gateway arguments (e.g. --noconsole) are passed on.
# Environment: WWW_PORT (8080), SERVER_PORT (8090), DAT, MET, UTF (device data files; by default
# stubs/data/dat.txt and utf.txt, and a log of today's rows made in target/app/met.txt).
set -eu
repo=$(cd "$(dirname "$0")/.." && pwd)
app=$repo/target/app
WWW_PORT=${WWW_PORT:-8080}
SERVER_PORT=${SERVER_PORT:-8090}
[ -f "$repo/target/native/libRealSerialJni.so" ] || { echo "build first: mvn -B package"; exit 1; }
mkdir -p "$app/config" "$app/store"
cp "$repo"/config/lang_*.dat "$app/config/"
sed -e "s#@APP@#$app#g" -e "s#@REPO@#$repo#g" -e "s#@WWW_PORT@#$WWW_PORT#g" \
	-e "s#@SERVER_PORT@#$SERVER_PORT#g" "$repo/stubs/prilera_core.dat" > "$app/config/prilera_core.dat"
if [ -z "${MET:-}" ]; then
	# the sample log's channels, with a row every 15 minutes of today up to now
	MET=$app/met.txt
	TZ=Europe/Rome python3 - "$repo/stubs/data/met.txt" "$MET" <<'PY'
import datetime, sys
head = [l for l in open(sys.argv[1], encoding="latin-1") if l.startswith(";")][:4]
now = datetime.datetime.now()
t = now.replace(hour=0, minute=0, second=0, microsecond=0)
with open(sys.argv[2], "w", encoding="latin-1") as f:
    f.writelines(head)
    while t <= now:
        n = t.hour * 4 + t.minute // 15
        f.write(";%s;%.1f;%d;%d;%s;\n" % (t.strftime("%d/%m/%Y %H:%M"), 18 + n % 10, 55 + n % 7, 10 * (n % 40), "*" if n % 24 == 12 else ""))
        t += datetime.timedelta(minutes=15)
PY
fi
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
python3 "$repo/stubs/device.py" --link "$app/tty1" --dat "${DAT:-$repo/stubs/data/dat.txt}" --met "$MET" \
	--utf "${UTF:-$repo/stubs/data/utf.txt}" > "$app/device.out" 2>&1 & pids+=($!)
python3 "$repo/stubs/ikey.py" --link "$app/tty3" > "$app/ikey.out" 2>&1 & pids+=($!)
python3 "$repo/stubs/server.py" --port "$SERVER_PORT" --store "$app/store" > "$app/server.out" 2>&1 & pids+=($!)
# a folder path holding "prilera" makes the gateway take the folder two levels up as its root
run=$app
case "$app" in *prilera*) run=$app/run/bin; mkdir -p "$run";; esac
cd "$run"
java -Djava.library.path="$repo/target/native" -cp "$repo/target/classes" prilera.TMaster "$@"

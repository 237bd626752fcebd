#!/bin/bash
# Starts LocalSshServer.java on localhost:22, the local stand-in for the campus CVS/SFTP host, for Penumbra's
# tests and by-hand runs; run again to restart it. Usage: setup.sh CLIENT_HOME
#   CLIENT_HOME/.ssh gets id_rsa (PEM, as JSch 0.1.55 needs) and known_hosts for localhost and login.campus.example.
#   env STATE (default /tmp/penumbra-sshd): hostkey, authorized_keys, server.log, server.pid, sftp/ (SFTP "/"),
#   hosts (a JVM hosts file naming login.campus.example), cvsroot/ (the CVS repository: :ext:<any user>@localhost:$STATE/cvsroot); PASSWORD: the SFTP password.
set -euo pipefail
CLIENT_HOME=${1:?usage: setup.sh CLIENT_HOME}
STATE=${STATE:-/tmp/penumbra-sshd}
PASSWORD=${PASSWORD:-penumbra}
JAVA=$(ls -d /usr/lib/jvm/temurin-25-* | head -n 1)/bin/java
HERE=$(cd "$(dirname "$0")" && pwd)
command -v cvs >/dev/null || { echo "setup.sh: cvs is missing (apt-get install -y cvs)" >&2; exit 1; }
mkdir -p "$STATE" "$CLIENT_HOME/.ssh"
chmod 700 "$CLIENT_HOME/.ssh"

# Stops the server an earlier run started; a stale pid that another process has taken since is left alone.
if [ -f "$STATE/server.pid" ]; then
  pid=$(cat "$STATE/server.pid")
  if grep -qs LocalSshServer "/proc/$pid/cmdline"; then
    kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  fi
  rm -f "$STATE/server.pid"
fi
if ss -Hltn 'sport = :22' | grep -q .; then echo "setup.sh: port 22 is taken:" >&2; ss -ltnp 'sport = :22' >&2; exit 1; fi

mvn -B -q -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$STATE/classpath"
[ -f "$CLIENT_HOME/.ssh/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$CLIENT_HOME/.ssh/id_rsa"
grep -qxF "$(cat "$CLIENT_HOME/.ssh/id_rsa.pub")" "$STATE/authorized_keys" 2>/dev/null \
  || cat "$CLIENT_HOME/.ssh/id_rsa.pub" >> "$STATE/authorized_keys"
[ -d "$STATE/cvsroot/CVSROOT" ] || cvs -d "$STATE/cvsroot" init
# A JVM hosts file (-Djdk.net.hosts.file) that points the SFTP submission host at this machine.
printf '127.0.0.1 localhost login.campus.example %s\n' "$(hostname)" > "$STATE/hosts"

# The server runs in $STATE, so it does not hang on the caller's folder; an earlier run's log is emptied first.
: > "$STATE/server.log"
(cd "$STATE" && exec nohup "$JAVA" -cp "$(cat classpath)" "$HERE/LocalSshServer.java" \
  --port 22 --state "$STATE" --password "$PASSWORD" > server.log 2>&1) &
echo $! > "$STATE/server.pid"
for _ in $(seq 360); do
  grep -q '^listening on' "$STATE/server.log" && break
  kill -0 "$(cat "$STATE/server.pid")" 2>/dev/null || { cat "$STATE/server.log" >&2; exit 1; }
  sleep 0.5
done
grep -q '^listening on' "$STATE/server.log" || { echo "setup.sh: server did not start in 3 minutes:" >&2; cat "$STATE/server.log" >&2; exit 1; }

{ grep -v '^localhost[ ,]' "$CLIENT_HOME/.ssh/known_hosts" 2>/dev/null || true; cat "$STATE/known_hosts"; } > "$STATE/known_hosts.client"
mv "$STATE/known_hosts.client" "$CLIENT_HOME/.ssh/known_hosts"
echo "setup.sh: SSH server on localhost:22 (pid $(cat "$STATE/server.pid")), CVS root $STATE/cvsroot, SFTP password $PASSWORD"

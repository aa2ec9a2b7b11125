#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi network: two network namespaces joined by a veth pair.
#   relebot-phone: lo + wlan0 10.77.0.1/24 (the phone; the app's JVM runs here)
#   relebot-lan:   lan0 with 10.77.0.2 and 10.77.0.3 (relay devices, stubs/device.py)
#                  and 10.77.0.10 (the cloud, stubs/cloud.py: HTTPS 443, TCP 1883)
# Also writes /etc/netns/<ns>/{hosts,resolv.conf} (cloud host names -> 10.77.0.10, DNS only
# on the namespace's own loopback), a self-signed certificate and a JVM trust store.
# Usage: net.sh up | down | status      (up and down are idempotent; needs root)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="${RELEBOT_STUB_STATE:-$HERE/.state}"
PHONE=relebot-phone LAN=relebot-lan
CLOUD_IP=10.77.0.10
HOSTS="app-server.example updates.example"
# device id, ip, name, sockets, hardware (t temp, h humidity, l light, d motion, i IR, p display)
DEVICES=("Relay-Hall-0A02,10.77.0.2,Relay-Hall,3,thlip" "Relay-Garage-0A03,10.77.0.3,Relay-Garage,5,thd")
STOREPASS=relebot-stubs
PY="$(command -v python3 || echo /usr/bin/python3)"

alive() { # alive NAME: the stand-in's pid file names a running process of that script
  local pid
  pid="$(cat "$STATE/$1.pid" 2>/dev/null)" || return 1
  [ -n "$pid" ] && grep -qs "$1.py" "/proc/$pid/cmdline"
}

wait_tcp() { # wait_tcp IP PORT: from the phone, until the port accepts
  for _ in $(seq 1 100); do
    ip netns exec "$PHONE" bash -c "exec 3<>/dev/tcp/$1/$2" 2>/dev/null && return 0
    sleep 0.1
  done
  echo "net.sh: $1:$2 not reachable" >&2; return 1
}

start() { # start NAME ARGS...: run stubs/NAME.py in relebot-lan, wait until it has bound its ports
  local name="$1"; shift
  alive "$name" && return 0
  rm -f "$STATE/$name.ready"
  setsid ip netns exec "$LAN" "$PY" -u "$HERE/$name.py" "$@" --ready "$STATE/$name.ready" \
    >>"$STATE/$name.log" 2>&1 </dev/null 9>&- &
  local pid=$!
  echo "$pid" >"$STATE/$name.pid"
  for _ in $(seq 1 100); do
    [ -e "$STATE/$name.ready" ] && return 0
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.1
  done
  echo "net.sh: the $name stand-in did not start:" >&2; tail -n 5 "$STATE/$name.log" >&2; return 1
}

up() {
  mkdir -p "$STATE"
  exec 9>"$STATE/lock"; flock 9
  for ns in "$PHONE" "$LAN"; do
    ip netns list | grep -qw "^$ns" || ip netns add "$ns"
    ip -n "$ns" link set lo up
    mkdir -p "/etc/netns/$ns"
    { echo "127.0.0.1 localhost $(hostname)"; echo "::1 localhost"
      for h in $HOSTS; do echo "$CLOUD_IP $h"; done; } >"/etc/netns/$ns/hosts"
    printf 'nameserver 127.0.0.1\noptions timeout:1 attempts:1\n' >"/etc/netns/$ns/resolv.conf"
  done
  ip -n "$PHONE" link show wlan0 >/dev/null 2>&1 ||
    ip -n "$PHONE" link add wlan0 type veth peer name lan0 netns "$LAN"
  ip -n "$PHONE" addr replace 10.77.0.1/24 broadcast 10.77.0.255 dev wlan0
  for a in 10.77.0.2 10.77.0.3 "$CLOUD_IP"; do
    ip -n "$LAN" addr replace "$a/24" broadcast 10.77.0.255 dev lan0
  done
  ip -n "$PHONE" link set wlan0 up
  ip -n "$LAN" link set lan0 up

  if [ ! -s "$STATE/truststore.p12" ]; then
    local san; san="$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)IP:$CLOUD_IP"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=app-server.example" \
      -addext "subjectAltName=$san" -keyout "$STATE/cloud.key" -out "$STATE/cloud.pem" 2>/dev/null
    rm -f "$STATE/truststore.p12"
    keytool -importcert -noprompt -alias relebot-cloud -file "$STATE/cloud.pem" \
      -keystore "$STATE/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
  fi

  local dev_args=() cloud_args=() d
  for d in "${DEVICES[@]}"; do
    dev_args+=(--device "$d"); cloud_args+=(--device "$d")
  done
  start device "${dev_args[@]}" --cafile "$STATE/cloud.pem"
  start cloud "${cloud_args[@]}" --cert "$STATE/cloud.pem" --key "$STATE/cloud.key"
  wait_tcp 10.77.0.2 80; wait_tcp 10.77.0.3 80; wait_tcp "$CLOUD_IP" 443; wait_tcp "$CLOUD_IP" 1883
}

down() {
  mkdir -p "$STATE"
  exec 9>"$STATE/lock"; flock 9
  local name pid
  for name in device cloud; do
    if alive "$name"; then
      pid="$(cat "$STATE/$name.pid")"; kill "$pid" 2>/dev/null || true
      for _ in $(seq 1 30); do alive "$name" || break; sleep 0.1; done
      alive "$name" && kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$STATE/$name.pid" "$STATE/$name.ready"
  done
  for ns in "$PHONE" "$LAN"; do
    ip netns list | grep -qw "^$ns" && ip netns del "$ns"
    rm -f "/etc/netns/$ns/hosts" "/etc/netns/$ns/resolv.conf"
    rmdir "/etc/netns/$ns" 2>/dev/null || true
  done
  rmdir /etc/netns 2>/dev/null || true
}

status() {
  local ns name
  for ns in "$PHONE" "$LAN"; do
    ip netns list | grep -qw "^$ns" && echo "netns $ns: up" || echo "netns $ns: down"
  done
  for name in device cloud; do
    alive "$name" && echo "$name: running (pid $(cat "$STATE/$name.pid"))" || echo "$name: stopped"
  done
  echo "trust store: $STATE/truststore.p12 (PKCS12, password $STOREPASS)"
}

case "${1:-}" in
  up) up ;; down) down ;; status) status ;;
  *) echo "usage: $0 up|down|status" >&2; exit 2 ;;
esac

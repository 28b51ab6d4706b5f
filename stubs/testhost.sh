#!/bin/sh
# Test host for the site a browser visits through the tunnel; no part of the app. The phone refuses
# loopback and private addresses, so the host gets a documentation address: network namespace
# gwhost, veth pair gw0 (198.51.100.1, this side) and gw1 (198.51.100.2, in the namespace), and a
# small page on port 80 there. Does nothing when the host is already up. Needs root and iproute2.
set -e
up() {
    timeout 2 bash -c 'exec 3<>/dev/tcp/198.51.100.2/80; printf "GET / HTTP/1.0\r\n\r\n" >&3; cat <&3' \
        2>/dev/null | grep -q "hello from the test host"
}
if up; then exit 0; fi
ip netns del gwhost 2>/dev/null || true
ip link del gw0 2>/dev/null || true
ip netns add gwhost
ip link add gw0 type veth peer name gw1
ip link set gw1 netns gwhost
ip addr add 198.51.100.1/24 dev gw0
ip link set gw0 up
ip netns exec gwhost ip addr add 198.51.100.2/24 dev gw1
ip netns exec gwhost ip link set gw1 up
ip netns exec gwhost ip link set lo up
mkdir -p /tmp/gwhost
echo "hello from the test host" > /tmp/gwhost/index.html
ip netns exec gwhost setsid python3 -m http.server 80 --bind 198.51.100.2 --directory /tmp/gwhost \
    >/tmp/gwhost.log 2>&1 < /dev/null &
for i in 1 2 3 4 5 6 7 8 9 10; do
    up && exit 0
    sleep 0.5
done
echo "test host did not come up" >&2; exit 1

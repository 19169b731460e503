#!/usr/bin/env bash
# Runs the stand-in for the PC server program (FretsServer.java) in a network namespace of its own, "fretsserver",
# joined to this machine by a veth pair: this machine is 10.44.44.1, the stand-in 10.44.44.2, the link's broadcast
# 10.44.44.255. Needs root and iproute2. The namespace and the link go when the stand-in ends (Ctrl-C).
# Usage: stubs/run-server.sh [name]
set -eu
ip netns add fretsserver
trap 'ip netns del fretsserver' EXIT
ip link add fret0 type veth peer name fret1 netns fretsserver
ip addr add 10.44.44.1/24 brd + dev fret0
ip link set fret0 up
ip -n fretsserver addr add 10.44.44.2/24 brd + dev fret1
ip -n fretsserver link set fret1 up
ip netns exec fretsserver java "$(dirname "$0")/FretsServer.java" "$@"

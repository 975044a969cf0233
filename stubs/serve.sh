#!/usr/bin/env bash
# Stand-in for the update server and the JDK mirror, which can't be reached here. Builds the stand-in client
# (Client.java) into clients/client.jar and a stand-in JDK zip, then serves them on 127.0.0.1:PORT until stopped.
set -euo pipefail
port=${1:?usage: stubs/serve.sh PORT}
cd "$(dirname "$0")"
mkdir -p www/clients www/jdk
build=$(mktemp -d)
mkdir -p "$build/jdk11/bin"
if [ ! www/clients/client.jar -nt Client.java ]; then
	javac -d "$build" Client.java
	jar cfe www/clients/client.jar Client -C "$build" Client.class
fi
if [ ! -f www/jdk/jdk11_linux.zip ]; then
	# Stand-in for the JDK 11 that the launcher downloads: its jdk11/bin/java runs this machine's java.
	printf '#!/bin/sh\nexec "%s" "$@"\n' "$(command -v java)" > "$build/jdk11/bin/java"
	jar cfM www/jdk/jdk11_linux.zip -C "$build" jdk11
	cp www/jdk/jdk11_linux.zip www/jdk/jdk11_linux_aarch64.zip
fi
rm -rf "$build"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory www

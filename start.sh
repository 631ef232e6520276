#!/usr/bin/env bash
# Starts the app here: the station stand-in (stubs/server), then the app under Robolectric, its
# host, from its launcher activity (AppLauncher prints each screen); stops the stand-in at the end.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/server/StationServer.java 8089 &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/127.0.0.1/8089) 2> /dev/null; do sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ua.calteto.mgherman.AppLauncher

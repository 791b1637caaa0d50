#!/usr/bin/env bash
# Builds the MIDlet suite and opens it in MicroEmulator's window; the ranking stand-in in stubs/
# runs beside it and the game reaches it through the JVM's proxy setting.
set -e
cd "$(dirname "$0")"
port=${RANKING_PORT:-8088}
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/RankingServer.java "$port" &
trap "kill $!" EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt)" \
	org.microemu.app.Main --device org/microemu/device/large/device.xml target/mochi.jar

#!/bin/sh
# Builds the MIDlet, starts the news server stand-in and opens the MIDlet in
# MicroEmulator's window, with the stand-ins from stubs/ (compiled into
# target/test-classes) ahead of MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/test-classes NewsServer &
trap "kill $! 2>/dev/null" EXIT
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.microemu.app.Main Main

#!/bin/sh
# Starts the game as a player runs it: the score server's stand-in, then the MIDlet in
# MicroEmulator's window (under Xvfb where there is no screen: xvfb-run ./start.sh).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
port=$(sed -n 's|^BaseUrl: http://localhost:\([0-9]*\)/.*|\1|p' target/javelin.jad)
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
java -cp "target/javelin.jar:.:$(cat target/emulator.classpath)" org.microemu.app.Main \
	--device device/javelin/device.xml --propertiesjad target/javelin.jad MidletApp

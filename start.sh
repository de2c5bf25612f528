#!/usr/bin/env bash
# Starts the emulated Bluetooth air, the PC app stand-in and then the MIDlet in
# MicroEmulator's window; closing the window ends all three.
# Usage: ./start.sh PASSWORD   (the password that the stand-in asks of Internet clients)
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
bt="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8090"
java -cp "$cp" com.intel.bluetooth.rmi.Server --port 8090 &
air=$!
# On exit the stand-in goes first, while the air that it leaves still runs, then the air.
stop() { set +e; [ -z "$pc" ] || { kill $pc; wait $pc; }; kill $air; wait $air; } 2>/dev/null
trap stop EXIT
sleep 2
java -cp "$cp" $bt PcAppStandIn "$1" &
pc=$!
java -cp "$cp" $bt org.microemu.app.Main --impl BtsppExtension --appclassloader system \
	ca.mimevan.MoccatrollerMobile.MoccatrollerMIDlet

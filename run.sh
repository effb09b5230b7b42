#!/usr/bin/env bash
# Builds the game, starts the score server stand-in on the .jad's G4RT-Net URL and starts the game
# in the MicroEmulator window, with stubs/ on the emulator's class path.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests
EMU="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
java -cp target/classes server.ScoreServer "$(sed -n 's/^G4RT-Net: *//p' ninja.jad | tr -d '\r')" &
trap 'kill $!' EXIT
java -cp "$EMU:target/classes" org.microemu.app.Main --appclasspath target/ninja-1.0.jar Application --propertiesjad ninja.jad

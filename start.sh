#!/bin/bash
# Starts the program on the stand-in install under stubs/alt (see README, "Stand-ins"): the stand-in
# vendor tools go on PATH (the program runs some commands without the Nios II command shell, so they
# must be on the JVM's PATH too), the classes and the classpath are built with Maven when missing or
# out of date, and the program runs in stubs/alt/up/monitor, from which it finds the Quartus and Nios II
# roots (stubs/alt/quartus, stubs/alt/nios2eds) and the sample systems (stubs/alt/up/Computer_Systems).
# Arguments are passed on to the program (e.g. --architecture="ARM Cortex-A9").
# Without a display (no DISPLAY set) it runs under xvfb-run when that exists, which is optional.
set -e
cd "$(dirname "$0")"
repo="$(pwd)"
alt="$repo/stubs/alt"
export PATH="$alt/quartus/bin64:$alt/nios2eds/bin:$PATH"
if [ ! -f target/cp.txt ] || [ ! -d target/classes ] || [ -n "$(find pom.xml src/main stubs/java -newer target/cp.txt -print -quit)" ]; then
	mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
	touch target/cp.txt
fi
run=()
if [ -z "$DISPLAY" ] && command -v xvfb-run > /dev/null; then
	run=(xvfb-run -a)
fi
cd "$alt/up/monitor"
exec "${run[@]}" java -cp "$repo/target/classes:$(cat "$repo/target/cp.txt")" monitor.Main "$@"

#!/bin/bash
# Stands in for the vendor's Nios II command shell script: sets the environment the make targets and
# commands rely on (QUARTUS_ROOTDIR, SOPC_KIT_NIOS2, GNU_ARM_TOOL_ROOTDIR, PATH to the stand-in tools),
# then runs bash on stdin. Run as "script > /dev/null; cmd" (the one-shot form) it exits at once,
# leaving stdin to the command.
ALT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
export QUARTUS_ROOTDIR="$ALT/quartus" SOPC_KIT_NIOS2="$ALT/nios2eds"
export GNU_ARM_TOOL_ROOTDIR="$ALT/gnu_arm"
export PATH="$QUARTUS_ROOTDIR/bin64:$QUARTUS_ROOTDIR/bin:$SOPC_KIT_NIOS2/bin:$PATH"
[ /dev/stdout -ef /dev/null ] && exit 0
exec bash

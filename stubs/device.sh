#!/bin/sh
# Stand-in for the serial device (the board that switches the lights); the device is not rebuilt.
# socat makes a virtual serial port at PATH (default /tmp/ttyV0): what the program writes to it is
# printed here, and what is typed here reaches the program.
# Usage: sh stubs/device.sh [PATH]
exec socat -d -d pty,raw,echo=0,link="${1:-/tmp/ttyV0}" STDIO

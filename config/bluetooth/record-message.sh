#!/bin/sh
# Stand-in Bluetooth sender (conf/bluetooth.conf): append the message file given as the last
# argument to sent.log in the same directory, one line per message: file name, then the message.
file="$1"
{ printf '%s\t' "$(basename "$file")"; cat "$file"; echo; } >> "$(dirname "$file")/sent.log"

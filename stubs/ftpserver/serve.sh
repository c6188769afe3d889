#!/bin/sh
# Firmware repository server stand-in: Debian's pyftpdlib (apt-get install python3-pyftpdlib)
# serves, anonymous and read-only, the tree that DownloadFwMessages.properties names
# (localhost:2121, /xctung/...). The tree holds a newer firmware (2014) of the simulated radio
# module for the library update and an older one (2010) for the legacy install, both made from the
# shipped description and firmware image (.gbl; .ota made by ota.py) and zipped the way the update
# jobs unpack them, a force-updates table that has 2014 re-installed once it is installed, and
# the program's manual update file (/xctung/manual_update.txt: a version newer than the program's,
# then the message with a link), so the program shows its newer-version notice at start.
# Usage: stubs/ftpserver/serve.sh [tree dir]
set -e
root=${1:-/tmp/xctung-ftp}
repo=$(cd "$(dirname "$0")/../.." && pwd)
fw=$repo/006_firmware/src/main/resources/radio_firmwares/XB3-24/XB3-24_2012.xml
rm -rf "$root"
mkdir -p "$root/xctung/radio_firmwares" "$root/xctung/legacy_firmwares" "$root/xctung/bootloaders" \
	"$root/xctung/release_notes" "$root/xctung/cellular_modem"
for v in 2014:radio_firmwares 2010:legacy_firmwares; do
	work=$(mktemp -d)
	mkdir "$work/XB3-24"
	sed "s/2012/${v%%:*}/g" "$fw" > "$work/XB3-24/XB3-24_${v%%:*}.xml"
	sed "s/2012/${v%%:*}/g" "${fw%.xml}.gbl" > "$work/XB3-24/XB3-24_${v%%:*}.gbl"
	/usr/bin/python3 "$repo/stubs/ftpserver/ota.py" "$work/XB3-24/XB3-24_${v%%:*}.gbl" "${v%%:*}" \
		"$work/XB3-24/XB3-24_${v%%:*}.ota"
	(cd "$work" && /usr/bin/python3 -m zipfile -c "$root/xctung/${v#*:}/XB3-24_${v%%:*}.zip" XB3-24)
	rm -rf "$work"
done
echo 'XB3-24_2014.zip,1.0.0,REINSTALL,"Firmware XB3-24 2014 was re-installed."' \
	> "$root/xctung/radio_firmwares/force_updates_table.txt"
printf '%s\n' 9.9.0 'Version 9.9.0 of the program is out. It cannot be installed from here:' \
	'download it from <a href="ftp://localhost:2121/xctung/">the download page</a> and install it by hand.' \
	> "$root/xctung/manual_update.txt"
exec /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -d "$root"

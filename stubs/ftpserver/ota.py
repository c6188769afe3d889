#!/usr/bin/env python3
"""Wraps a firmware image (.gbl) of the simulated radio module into an over-the-air file (.ota):
the OTA file header that 004 OTAFile.parseFile reads (identifier 0x0BEEF11E, 56-byte header, file
version = the firmware version as hex), then one image sub-element holding the .gbl.
Usage: ota.py IMAGE.gbl FW_VERSION OUT.ota"""
import struct, sys

image, version, out = open(sys.argv[1], 'rb').read(), int(sys.argv[2], 16), sys.argv[3]
header_length = 56
header = struct.pack('<IHHHHHIH32sI', 0x0BEEF11E, 0x0100, header_length, 0, 0x1234, 0, version, 2,
		b'simulated radio module'.ljust(32, b'\0'), header_length + 6 + len(image))
open(out, 'wb').write(header + struct.pack('<HI', 0, len(image)) + image)

#!/usr/bin/env python3
"""Radio module stand-in (a device stand-in, not the real module).

A simulated serial radio module behind a pseudo-terminal, for the program and its tests: it links
the pty to a device path (an argument, e.g. /dev/ttyUSB9, which the program's port list shows) and
speaks what the radio library sends: API frames (escaped or not, after its AP setting) and
transparent/command mode (+++ between guard times, AT commands, ATCN). It sends at the speed of the serial line the
program opened (the speed the program set on the pty, 10 bits a byte), as a module does. Its 64-bit address (SH, SL) is
made from the link's file name, so each stand-in has its own, unless its state file gives one. Its AT settings come from
the firmware description that ships for it (006_firmware radio_firmwares/), read, written, applied
(AC), saved (WR, to the --state file) and restored (RE) from its own state. A few simulated remote
modules, each with its own settings, answer node discovery (ND, FN), remote AT commands and
transmit requests, also the 802.15.4 ones (the remote echoes the data back, as a loopback). DB is
the signal strength of the last remote heard, ED the energy on each channel (the modules heard on
it); ZDO requests (explicit frames to endpoint 0) for the neighbor table (0x0031) and the route
table (0x0032) are answered from who hears whom. It keeps a small file system, in command mode
(ATFS: pwd, cd, md, ls, put and get by YMODEM, the image /sys/xbfs.bin, mv, rm, hash, info, format) and in API mode (file
system frames 0x3B). Every answer is computed from what was sent and from this state.

Firmware: %P drops it into its bootloader (banner and menu: '1' XMODEM-CRC upload of an image, EOT,
'2' runs it). A pty carries no break, RTS or DTR, so the reset-with-break that the recovery holds
cannot be seen: the module takes the lone 'M' that the recovery sends during that reset as the reset
and enters its bootloader (a recovery that only waits for the module to speak after a break cannot
work here). The remotes take an over-the-air update (explicit frames on cluster 0x0019: Image Notify,
Query Next Image, Image Block and Upgrade End, answered by explicit receive frames). An image (the
uploaded one, or the blocks of an OTA file after its header) is valid when it holds a firmware
description element <firmware fw_version="V"> with the module's <hw_version>, as the images beside the
descriptions in radio_firmwares/ do; the module then runs firmware V (its VR). Others are refused
("invalid firmware image" after EOT, status 0x96 in the Upgrade End Request).

Cellular: started with the description of a cellular module (one with a <modem> element, e.g.
radio_firmwares/XB3-CELL/XB3-CELL_3012.xml), it is a cellular module whose modem runs the version given
with --modem (else the description's own): MV answers it, IM an IMEI made from its address, AI its
association (0, or 0x2A in airplane mode, 0x2B with USB direct on). Its modem takes a firmware image in API
frames 0x2B (block type 1 first block, 0 next block, 2 check and install, 4 cancel; each answered by a 0xAB
frame with the block's index and a status): an image that holds a <modem_version> element installs that
version, others get status 1; a block out of order gets status 2.

usage: radio_module.py --link /dev/ttyUSB9 [--firmware XML] [--state FILE] [--remotes N] [--modem VERSION]
"""
import argparse, hashlib, json, os, queue, re, select, signal, sys, termios, threading, time, tty
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_FIRMWARE = os.path.join(HERE, '..', '..', '006_firmware', 'src', 'main', 'resources',
                                'radio_firmwares', 'XB3-24', 'XB3-24_2012.xml')

# AT status values of AT command responses.
OK, ERROR, INVALID_COMMAND, INVALID_PARAMETER, TX_FAILURE = 0, 1, 2, 3, 4
# File system: its size and the YMODEM bytes.
FS_SIZE = 0x80000
FS_IMAGE = '/sys/xbfs.bin'  # the file system image ATFS GET hands out
SOH, STX, EOT, ACK, NAK, CAN, CRC = 0x01, 0x02, 0x04, 0x06, 0x15, 0x18, ord('C')
# Over-the-air update: the cluster, the block size the remote asks for, the OTA file header and tag before the image.
OTA_CLUSTER, OTA_BLOCK, OTA_HEADER = b'\x00\x19', 64, 56 + 6
# Entries in a page of a ZDO table answer.
ZDO_PAGE = 2
# Energy (dBm magnitude) of a channel on which no module is heard.
NOISE_FLOOR = 0x64
# Line speeds of the termios speed codes: the module sends at the speed the program set on its port.
SPEEDS = {getattr(termios, 'B%d' % baud): baud for baud in (1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200,
          230400, 460800, 921600) if hasattr(termios, 'B%d' % baud)}
# Settings that only the module itself sets.
READ_ONLY = {'SH', 'SL', 'VR', 'HV', 'VH', '%C', 'R?', 'DB', 'MV', 'IM', 'AI'}
# Settings every module has beside those of its firmware description (value, size in bytes).
EXTRA = {'NT': (0x0A, 1), 'GT': (0x3E8, 2), 'CT': (0x64, 2), 'AO': (0, 1), 'SM': (0, 1),
         'EE': (0, 1), 'BT': (0, 1), 'VH': (0x1B4, 2), '%C': (0, 1), 'R?': (0, 1), 'DB': (0x28, 1)}


def load_settings(path):
	"""Returns {command: [value, size]} from a firmware description (numbers) and NI (text)."""
	settings = {}
	for setting in ET.parse(path).getroot().iter('setting'):
		command = setting.get('command')
		if not command or len(command) != 2:
			continue
		default = (setting.findtext('default_value') or '0').strip()
		if (setting.findtext('control_type') or '') == 'text':
			text = bytes.fromhex(default[2:].rjust(2, '0')).decode('ascii', 'replace') if default.startswith('0x') else default
			settings[command] = [text, None]
			continue
		value = int(default, 16) if default else 0
		top = int((setting.findtext('range_max') or '0').strip() or '0', 16)
		settings[command] = [value, max(1, (max(top, value).bit_length() + 7) // 8)]
	for command, (value, size) in EXTRA.items():
		settings.setdefault(command, [value, size])
	return settings


def crc16(data):
	"""CRC-16 of YMODEM blocks (polynomial 0x1021, initial value 0)."""
	crc = 0
	for b in data:
		crc ^= b << 8
		for _ in range(8):
			crc = ((crc << 1) ^ 0x1021) & 0xFFFF if crc & 0x8000 else (crc << 1) & 0xFFFF
	return crc


class Module:
	"""The settings of one module, local or remote."""

	def __init__(self, defaults, sh, sl, my, ni):
		self.defaults = defaults
		self.settings = json.loads(json.dumps(defaults))
		self.settings['SH'] = [sh, 4]
		self.settings['SL'] = [sl, 4]
		self.settings['MY'] = [my, 2]
		self.settings['NI'] = [ni, None]
		self.pending = {}
		self.ota = None
		self.ota_sequence = 0

	def address64(self):
		return bytes.fromhex('%08X%08X' % (self.settings['SH'][0], self.settings['SL'][0]))

	def address16(self):
		return self.settings['MY'][0].to_bytes(2, 'big')

	def value_bytes(self, command):
		value, size = self.settings[command]
		if size is None:
			return value.encode('latin-1')
		return value.to_bytes(size, 'big')

	def value_text(self, command):
		value, size = self.settings[command]
		return value if size is None else '%X' % value

	def set(self, command, parameter, queued=False):
		"""Sets a setting from the bytes (or text) given; returns the AT status."""
		if command not in self.settings:
			return INVALID_COMMAND
		if command in READ_ONLY:
			return INVALID_PARAMETER
		size = self.settings[command][1]
		if size is None:
			value = parameter.decode('latin-1') if isinstance(parameter, bytes) else parameter
			if len(value) > 20:
				return INVALID_PARAMETER
		else:
			try:
				value = int.from_bytes(parameter, 'big') if isinstance(parameter, bytes) else int(parameter, 16)
			except ValueError:
				return INVALID_PARAMETER
			if value.bit_length() > 8 * size:
				return INVALID_PARAMETER
		if queued:
			self.pending[command] = value
		else:
			self.settings[command][0] = value
		return OK

	def apply(self):
		for command, value in self.pending.items():
			self.settings[command][0] = value
		self.pending.clear()

	def restore(self):
		for command, (value, size) in self.defaults.items():
			if command not in ('SH', 'SL', 'MY', 'NI') or command == 'NI':
				self.settings[command] = [value, size]


class RadioModule:
	"""The local module on the pty, with its remote modules."""

	def __init__(self, fd, line, local, remotes, state_file):
		self.fd = fd
		self.line = line
		self.local = local
		self.remotes = remotes
		self.state_file = state_file
		self.lock = threading.Lock()
		self.buffer = bytearray()
		self.command_mode = False
		self.command_line = bytearray()
		self.last_rx = 0.0
		self.plus_at = None
		self.last_command = 0.0
		self.files = {}
		self.folders = {'/', '/flash'}
		self.cwd = '/flash'
		self.transfer = None
		self.handles = {}
		self.pluses = 0
		self.boot = None
		self.image = None
		self.modem_image = None
		self.modem_next = 0

	# Output.
	def write(self, data):
		with self.lock:
			# Each byte takes a start bit, 8 data bits and a stop bit on the serial line the program opened.
			time.sleep(len(data) * 10 / SPEEDS.get(termios.tcgetattr(self.line)[5], 9600))
			os.write(self.fd, data)

	def send_frame(self, data):
		frame = bytes([0x7E]) + len(data).to_bytes(2, 'big') + data + bytes([0xFF - (sum(data) & 0xFF)])
		if self.local.settings['AP'][0] == 2:
			escaped = bytearray(frame[:1])
			for b in frame[1:]:
				if b in (0x7E, 0x7D, 0x11, 0x13):
					escaped += bytes([0x7D, b ^ 0x20])
				else:
					escaped.append(b)
			frame = bytes(escaped)
		self.write(frame)

	# Input.
	def received(self, data):
		if self.transfer is not None:
			for b in data:
				self.transfer.put(b)
			return
		if self.boot is not None:
			self.bootloader_input(data)
			return
		now = time.time()
		guard = self.local.settings['GT'][0] / 1000.0 * 0.9
		silent = now - self.last_rx >= guard
		self.last_rx = now
		if self.plus_at is not None:
			self.plus_at = None
		if silent:
			# A frame left half sent (e.g. by a program that was stopped) is dropped after a guard time.
			self.buffer.clear()
		if data == b'M' and not self.command_mode and not self.buffer:
			# The bootloader key the recovery sends while it holds the line in break (a reset).
			self.enter_bootloader()
			return
		# The three command characters may come in one write or one by one.
		if data and data == b'+' * len(data) and (silent or self.pluses) and not self.buffer:
			self.pluses += len(data)
			if self.pluses == 3:
				self.pluses = 0
				self.plus_at = now
			return
		self.pluses = 0
		if self.command_mode:
			self.command_input(data)
		elif self.local.settings['AP'][0] in (1, 2):
			self.buffer += data
			self.parse_frames()
		else:
			self.transparent(data)

	def tick(self):
		now = time.time()
		guard = self.local.settings['GT'][0] / 1000.0 * 0.9
		if self.plus_at is not None and now - self.plus_at >= guard:
			self.plus_at = None
			self.command_mode = True
			self.last_command = now
			self.write(b'OK\r')
		if self.command_mode and now - self.last_command > self.local.settings['CT'][0] / 10.0:
			self.command_mode = False

	def parse_frames(self):
		escaped = self.local.settings['AP'][0] == 2
		while True:
			start = self.buffer.find(b'\x7e')
			if start < 0:
				self.buffer.clear()
				return
			del self.buffer[:start]
			raw = bytearray()
			i = 1
			while i < len(self.buffer) and (len(raw) < 3 or len(raw) < 3 + int.from_bytes(raw[:2], 'big')):
				b = self.buffer[i]
				if escaped and b == 0x7D:
					if i + 1 >= len(self.buffer):
						break
					b = self.buffer[i + 1] ^ 0x20
					i += 1
				elif b == 0x7E and escaped:
					# Only escaped frames cannot hold the start byte; plain ones go by their length.
					break
				raw.append(b)
				i += 1
			if len(raw) >= 3 and len(raw) == 3 + int.from_bytes(raw[:2], 'big'):
				del self.buffer[:i]
				data, checksum = bytes(raw[2:-1]), raw[-1]
				if (sum(data) + checksum) & 0xFF == 0xFF and data:
					self.frame(data)
				continue
			if i < len(self.buffer) and self.buffer[i] == 0x7E:
				del self.buffer[:i]
				continue
			return

	# Command mode.
	def command_input(self, data):
		self.command_line += data
		while b'\r' in self.command_line:
			line, _, rest = bytes(self.command_line).partition(b'\r')
			self.command_line = bytearray(rest)
			self.last_command = time.time()
			self.command_mode_line(line.decode('ascii', 'replace').strip())

	def command_mode_line(self, line):
		if not line.upper().startswith('AT'):
			self.write(b'ERROR\r')
			return
		command, parameter = line[2:4].upper(), line[4:].strip()
		if command == 'CN':
			self.local.apply()
			self.command_mode = False
			self.write(b'OK\r')
			return
		if command == 'FS':
			self.file_system(parameter)
			return
		if command in ('ND', 'FN'):
			for remote in self.neighbors():
				self.write(('%X\r%08X\r%08X\r%s\r\r' % (remote.settings['MY'][0], remote.settings['SH'][0],
					remote.settings['SL'][0], remote.settings['NI'][0])).encode('latin-1'))
			self.write(b'\r')
			return
		status, value = self.execute(self.local, command, parameter if parameter else None, queued=True)
		if status != OK:
			self.write(b'ERROR\r')
		elif value is not None:
			self.write(value.encode('latin-1') + b'\r')
		else:
			self.write(b'OK\r')

	# Bootloader (entered with %P, left with menu option 2).
	def enter_bootloader(self):
		self.buffer.clear()
		self.command_mode = False
		self.boot = {'upload': False, 'block': bytearray(), 'expected': 1, 'image': bytearray()}

	def banner(self):
		# The bootloader type: C on a cellular module, else RF.
		return ('\r\nGecko Bootloader v1.A.2-%s (%04X-%02X)\r\n1. upload gbl\r\n2. run\r\n3. ebl info\r\nBL > '
			% ('C' if 'MV' in self.local.settings else 'RF', self.local.settings['HV'][0], self.local.settings['%C'][0])).encode('ascii')

	def bootloader_input(self, data):
		"""The bootloader menu at 115200 bauds and its XMODEM (CRC, 128-byte blocks) upload."""
		boot = self.boot
		for b in data:
			if boot['upload']:
				block = boot['block']
				if not block and b == EOT:
					boot['upload'] = False
					self.image = self.image_version(bytes(boot['image']))
					result = b'complete' if self.image else b'aborted: invalid firmware image'
					self.write(bytes([ACK]) + b'\r\nSerial upload ' + result + b'\r\n' + self.banner())
					continue
				block.append(b)
				if len(block) < 133:
					continue
				data_ok = block[0] == SOH and block[1] ^ block[2] == 0xFF \
					and crc16(block[3:131]) == int.from_bytes(block[131:133], 'big')
				if data_ok and block[1] == boot['expected'] & 0xFF:
					boot['image'] += block[3:131]
					boot['expected'] += 1
				self.write(bytes([ACK if data_ok else NAK]))
				block.clear()
			elif b == ord('\r'):
				self.write(self.banner())
			elif b == ord('1'):
				boot.update(upload=True, expected=1, image=bytearray())
				boot['block'].clear()
				self.write(b'1\r\nbegin upload\r\n' + bytes([CRC]))
			elif b == ord('2'):
				self.write(b'2\r\n')
				self.boot = None
				if self.image:
					# The uploaded firmware runs from now on.
					self.local.settings['VR'][0], self.image = self.image, None
				return

	def image_version(self, image, module=None):
		"""The firmware version an image holds, or None when it is no image for this module.

		An image holds the firmware description element of the firmware it carries (as the images
		beside the descriptions in radio_firmwares/ do): <firmware fw_version="V"> with the
		<hw_version> of the module's hardware."""
		found = re.search(rb'<firmware fw_version="([0-9A-Fa-f]{1,4})".*?<hw_version>0x([0-9A-Fa-f]{2})</hw_version>', image, re.S)
		if not found or int(found.group(2), 16) != (module or self.local).settings['HV'][0] >> 8:
			return None
		return int(found.group(1), 16)

	# File system (ATFS in command mode).
	def fs_path(self, path):
		path = path if path.startswith('/') else self.cwd.rstrip('/') + '/' + path
		return '/' + '/'.join(part for part in path.split('/') if part)

	def file_system(self, parameter):
		function, _, argument = parameter.partition(' ')
		function, argument = function.lower(), argument.strip()
		path = self.fs_path(argument) if argument else self.cwd
		parent = path.rsplit('/', 1)[0] or '/'
		if not function:
			self.write(b'ATFS commands: PWD CD MD LS PUT XPUT GET MV RM HASH INFO FORMAT\r')
		elif function == 'pwd':
			self.write(self.cwd.encode() + b'\r')
		elif function == 'cd' and path in self.folders:
			self.cwd = path
			self.write(path.encode() + b'\r')
		elif function == 'md' and parent in self.folders and path not in self.folders and path not in self.files:
			self.folders.add(path)
			self.write(b'OK\r')
		elif function == 'ls' and path in self.folders:
			inside = lambda f: f != path and (f.rsplit('/', 1)[0] or '/') == path
			lines = ['<DIR> %s/' % f.rsplit('/', 1)[1] for f in sorted(self.folders) if inside(f)]
			lines += ['%d %s' % (len(self.files[f]), f.rsplit('/', 1)[1]) for f in sorted(self.files) if inside(f)]
			self.write(''.join('  %s\r' % line for line in lines).encode() + b'\r')
		elif function in ('put', 'xput') and parent in self.folders and path not in self.folders:
			self.start_transfer(self.receive_file, path)
		elif function == 'get' and (path in self.files or path == FS_IMAGE):
			self.write(bytes([NAK]))
			self.start_transfer(self.send_file, path)
		elif function == 'mv' and ' ' in argument:
			source, _, target = argument.partition(' ')
			source, target = self.fs_path(source), self.fs_path(target.strip())
			if source in self.files and (target.rsplit('/', 1)[0] or '/') in self.folders:
				self.files[target] = self.files.pop(source)
				self.write(b'OK\r')
			else:
				self.write(b'ENOENT No such file or directory\r')
		elif function == 'rm' and (path in self.files or (path in self.folders and path not in ('/', '/flash'))):
			self.files.pop(path, None)
			self.folders.discard(path)
			self.write(b'OK\r')
		elif function == 'hash' and path in self.files:
			self.write(('sha256 %s\r' % hashlib.sha256(self.files[path]).hexdigest()).encode())
		elif function == 'info':
			used = sum(len(data) for data in self.files.values())
			self.write(('  %7d used\r  %7d free\r  %7d bad\r  %7d total\r' % (used, FS_SIZE - used, 0, FS_SIZE)).encode())
		elif function == 'format' and argument == 'confirm':
			self.files.clear()
			self.folders = {'/', '/flash'}
			self.cwd = '/flash'
			self.write(b'Formatting...\rOK\r')
		else:
			self.write(b'ENOENT No such file or directory\r')

	def file_system_frame(self, fid, command, parameters):
		"""File system requests in API mode (0x3B) on the same file system; answers 0xBB (status 1 and the
		error text when it fails)."""
		number = lambda start, end: int.from_bytes(parameters[start:end], 'big')
		text = lambda start: self.fs_path(parameters[start:].decode('ascii', 'replace'))
		parent = lambda path: path.rsplit('/', 1)[0] or '/'
		error, data = None, b''
		if command == 0x01:
			options, path = parameters[0], text(1)
			if path in self.folders or parent(path) not in self.folders or (path not in self.files and not options & 0x01):
				error = 'ENOENT No such file or directory'
			elif path in self.files and options & 0x20:
				error = 'EEXIST File exists'
			else:
				if path not in self.files or options & 0x02:
					self.files[path] = b''
				handle = max(self.handles, default=0) + 1
				self.handles[handle] = path
				data = handle.to_bytes(2, 'big') + len(self.files[path]).to_bytes(4, 'big')
		elif command in (0x02, 0x03, 0x04) and number(0, 2) in self.handles:
			path, offset = self.handles[number(0, 2)], number(2, 6)
			if command == 0x02:
				del self.handles[number(0, 2)]
			elif command == 0x03:
				data = self.files[path][offset:offset + number(6, 8)]
			else:
				content = self.files[path]
				self.files[path] = content[:offset].ljust(offset, b'\0') + parameters[6:] + content[offset + len(parameters) - 6:]
		elif command == 0x05 and text(0) in self.files:
			data = hashlib.sha256(self.files[text(0)]).digest()
		elif command == 0x10 and text(1) not in self.folders and text(1) not in self.files:
			path = text(1)
			missing = [path]
			while parameters[0] & 0x01 and parent(missing[-1]) not in self.folders:
				missing.append(parent(missing[-1]))
			if parent(missing[-1]) in self.folders:
				self.folders.update(missing)
			else:
				error = 'ENOENT No such file or directory'
		elif command == 0x13 and text(0) in self.folders:
			path = text(0)
			for name in sorted(self.folders | set(self.files)):
				if name != path and parent(name) == path:
					size = len(self.files[name]) if name in self.files else 0
					data += bytes([0 if name in self.files else 0x80]) + size.to_bytes(4, 'big') + name.rsplit('/', 1)[1].encode() + b'\0'
		elif command == 0x21 and b'\0' in parameters:
			source, _, target = parameters.decode('ascii', 'replace').partition('\0')
			source, target = self.fs_path(source), self.fs_path(target)
			if source in self.files and parent(target) in self.folders:
				self.files[target] = self.files.pop(source)
			else:
				error = 'ENOENT No such file or directory'
		elif command == 0x2F and (text(1) in self.files or text(1) in self.folders - {'/', '/flash'}):
			path = text(1)
			inside = [name for name in self.folders | set(self.files) if name.startswith(path + '/')]
			if inside and not parameters[0] & 0x01:
				error = 'ENOTEMPTY Directory not empty'
			for name in ([] if error else inside + [path]):
				self.files.pop(name, None)
				self.folders.discard(name)
		elif command == 0x40:
			used = sum(len(content) for content in self.files.values())
			data = used.to_bytes(4, 'big') + (FS_SIZE - used).to_bytes(4, 'big') + bytes(4)
		elif command == 0x4F:
			self.files.clear()
			self.folders = {'/', '/flash'}
			self.handles.clear()
		else:
			error = 'ENOENT No such file or directory'
		if fid:
			self.send_frame(bytes([0xBB, fid, command]) + (bytes([1]) + error.encode() if error else bytes([0]) + data))

	def start_transfer(self, run, path):
		"""Runs a YMODEM transfer on its own thread; the port's bytes go to it until it ends."""
		self.transfer = queue.Queue()

		def body():
			try:
				result = run(path)
			except queue.Empty:
				result = False
			self.transfer = None
			self.write(b'\rOK\r' if result else b'\rEIO Transfer failed\r')
			self.last_command = time.time()
		threading.Thread(target=body, daemon=True).start()

	def read_byte(self, timeout=10):
		self.last_command = time.time()
		return self.transfer.get(timeout=timeout)

	def read_block(self, header):
		size = 1024 if header == STX else 128
		raw = bytes(self.read_byte(1) for _ in range(size + 4))
		if raw[0] ^ raw[1] != 0xFF or crc16(raw[2:2 + size]) != int.from_bytes(raw[2 + size:], 'big'):
			return None, None
		return raw[0], raw[2:2 + size]

	def receive_file(self, path):
		"""YMODEM receiver: 'C' until the header, then the blocks, EOT (NAK, then ACK) and the closing header."""
		for _ in range(10):
			self.write(bytes([CRC]))
			try:
				header = self.read_byte(1)
			except queue.Empty:
				continue
			if header in (SOH, STX):
				break
		else:
			return False
		_, block = self.read_block(header)
		if block is None:
			return False
		size = int(block.split(b'\0')[1].split(b' ')[0] or b'0')
		self.write(bytes([ACK, CRC]))
		data, expected, end = bytearray(), 1, 0
		while end < 2:
			b = self.read_byte()
			if b in (SOH, STX):
				sequence, block = self.read_block(b)
				if block is None:
					self.write(bytes([NAK]))
					continue
				if sequence == expected & 0xFF:
					data += block
					expected += 1
				self.write(bytes([ACK]))
			elif b == EOT:
				end += 1
				self.write(bytes([NAK if end == 1 else ACK]))
			elif b == CAN:
				return False
		self.write(bytes([CRC]))
		b = self.read_byte(5)
		if b in (SOH, STX):
			self.read_block(b)
		self.write(bytes([ACK]))
		self.files[path] = bytes(data[:size])
		return True

	def send_file(self, path):
		"""YMODEM sender: waits for 'C', sends the header, 1024-byte blocks, EOT and the closing header."""
		# The file system image is made of the files at the time it is asked for: path, size and bytes of each.
		data = self.files[path] if path != FS_IMAGE else b''.join(name.encode() + b'\0' + len(content).to_bytes(4, 'big')
			+ content for name, content in sorted(self.files.items()))

		def send(sequence, block):
			for _ in range(10):
				self.write(bytes([STX if len(block) == 1024 else SOH, sequence & 0xFF, 0xFF - (sequence & 0xFF)])
					+ block + crc16(block).to_bytes(2, 'big'))
				if self.read_byte() == ACK:
					return True
			return False

		while self.read_byte() != CRC:
			pass
		if not send(0, (path.rsplit('/', 1)[1].encode() + b'\0' + str(len(data)).encode()).ljust(128, b'\0')):
			return False
		self.read_byte()
		for sequence, offset in enumerate(range(0, len(data), 1024), 1):
			if not send(sequence, data[offset:offset + 1024].ljust(1024, b'\x1a')):
				return False
		self.write(bytes([EOT]))
		if self.read_byte() != ACK:
			self.write(bytes([EOT]))
			self.read_byte()
		self.read_byte()
		return send(0, bytes(128))

	def execute(self, module, command, parameter, queued):
		"""Runs an AT command on a module; returns (status, value text or None)."""
		if 'AI' in module.settings:
			module.settings['AI'][0] = 0x2A if module.settings['AM'][0] else (0x2B if module.settings['P1'][0] else 0)
		if command == 'WR':
			# The values still queued are written too; they take effect with AC.
			self.save()
			return OK, None
		if command == 'AC':
			module.apply()
			return OK, None
		if command == 'RE':
			module.restore()
			return OK, None
		if command == '%P' and module is self.local:
			threading.Timer(0.1, self.enter_bootloader).start()
			return OK, None
		if command == 'FR':
			module.apply()
			if module is self.local and self.local.settings['AP'][0] in (1, 2):
				threading.Timer(0.1, lambda: self.send_frame(bytes([0x8A, 0x01]))).start()
			return OK, None
		if command == 'ED':
			return OK, ','.join('%X' % energy for energy in self.energy(module))
		if command not in module.settings:
			return INVALID_COMMAND, None
		if parameter is None:
			return OK, module.value_text(command)
		return module.set(command, parameter, queued), None

	def energy(self, module):
		"""Energy detected on each channel (0x0B to 0x1A, dBm magnitudes): the strongest module heard on it,
		else the noise floor."""
		others = [m for m in [self.local] + self.remotes if m is not module]
		return [min([self.rssi(module, m) for m in others if m.settings['CH'][0] == channel] + [NOISE_FLOOR])
			for channel in range(0x0B, 0x1B)]

	def value_bytes(self, module, command):
		"""The bytes of an answer whose value was read."""
		return bytes(self.energy(module)) if command == 'ED' else module.value_bytes(command)

	# API frames.
	def frame(self, data):
		kind, fid = data[0], data[1] if len(data) > 1 else 0
		if kind in (0x08, 0x09):
			command = data[2:4].decode('ascii', 'replace')
			self.at_frame(fid, command, data[4:], kind == 0x09)
		elif kind == 0x17:
			self.remote_at_frame(fid, data[2:10], data[10:12], data[12], data[13:15].decode('ascii', 'replace'), data[15:])
		elif kind in (0x10, 0x11):
			self.transmit(kind, fid, data)
		elif kind in (0x00, 0x01):
			self.transmit_raw(kind, fid, data)
		elif kind == 0x3B and len(data) > 2:
			self.file_system_frame(fid, data[2], data[3:])
		elif kind == 0x2B and len(data) > 3 and 'MV' in self.local.settings:
			self.modem_update(data[2], data[3], data[4:])

	def modem_update(self, index, block_type, block):
		"""A block of a cellular modem firmware image; answers its index and a status."""
		status = OK
		if block_type == 0x01:
			self.modem_image = bytearray(block)
		elif block_type in (0x00, 0x02) and self.modem_image is not None and index == self.modem_next:
			self.modem_image += block
		elif block_type == 0x04:
			self.modem_image = None
		else:
			status = 2
		self.modem_next = (index + 1) & 0xFF
		if block_type == 0x02 and status == OK:
			found = re.search(rb'<modem_version>([^<]+)</modem_version>', self.modem_image)
			if found:
				self.local.settings['MV'][0] = found.group(1).decode('ascii')
			status, self.modem_image = (OK if found else ERROR), None
		self.send_frame(bytes([0xAB, index, status]))

	def at_frame(self, fid, command, parameter, queued):
		if command in ('ND', 'FN'):
			threading.Thread(target=self.discovery, args=(fid, command), daemon=True).start()
			return
		status, value = self.execute(self.local, command, parameter if parameter else None, queued)
		if fid:
			answer = self.value_bytes(self.local, command) if value is not None else b''
			self.send_frame(bytes([0x88, fid]) + command.encode('ascii') + bytes([status]) + answer)

	def discovery(self, fid, command, remote_of=None):
		"""Answers ND/FN with one response a module heard, then an empty one after NT."""
		for remote in self.neighbors(remote_of):
			time.sleep(0.05)
			answer = remote.address16() + remote.address64()
			if self.local.settings['VR'][0] >> 12 == 2:
				# 802.15.4 firmware: the signal strength follows the addresses.
				answer += bytes([self.rssi(remote_of or self.local, remote)])
			answer += remote.settings['NI'][0].encode('latin-1') + b'\x00'
			answer += b'\xff\xfe' + bytes([0 if remote.settings['CE'][0] else 2, 0]) + b'\xc1\x05\x00\x00'
			if command == 'FN':
				answer += bytes([self.rssi(remote_of or self.local, remote)])
			self.at_answer(fid, command, OK, answer, remote_of)
		time.sleep(min(self.local.settings['NT'][0] / 10.0, 1.0))
		self.at_answer(fid, command, OK, b'', remote_of)

	def at_answer(self, fid, command, status, value, remote=None):
		if not fid:
			return
		if remote is None:
			self.send_frame(bytes([0x88, fid]) + command.encode('ascii') + bytes([status]) + value)
		else:
			self.send_frame(bytes([0x97, fid]) + remote.address64() + remote.address16() +
				command.encode('ascii') + bytes([status]) + value)

	def neighbors(self, module=None):
		"""The modules a module hears: the remotes and the local one on the same channel and PAN."""
		module = module or self.local
		others = [m for m in [self.local] + self.remotes if m is not module]
		return [m for m in others if m.settings['CH'][0] == module.settings['CH'][0]
			and m.settings['ID'][0] == module.settings['ID'][0]]

	def rssi(self, a, b):
		"""Signal strength (dBm magnitude) between two modules, from their places in the list."""
		modules = [self.local] + self.remotes
		return 40 + 10 * abs(modules.index(a) - modules.index(b))

	def find_remote(self, address64, address16):
		for remote in self.neighbors():
			if remote.address64() == address64 or (address64 == b'\x00' * 6 + b'\xff\xff' and remote.address16() == address16):
				return remote
		return None

	def remote_at_frame(self, fid, address64, address16, options, command, parameter):
		remote = self.find_remote(address64, address16)
		if remote is None:
			time.sleep(0.2)
			if fid:
				self.send_frame(bytes([0x97, fid]) + address64 + address16 + command.encode('ascii') + bytes([TX_FAILURE]))
			return
		if command in ('ND', 'FN'):
			threading.Thread(target=self.discovery, args=(fid, command, remote), daemon=True).start()
			return
		status, value = self.execute(remote, command, parameter if parameter else None, not (options & 0x02))
		self.local.settings['DB'][0] = self.rssi(self.local, remote)
		self.at_answer(fid, command, status, self.value_bytes(remote, command) if value is not None else b'', remote)

	def transmit(self, kind, fid, data):
		address64, address16 = data[2:10], data[10:12]
		payload = data[14:] if kind == 0x10 else data[20:]
		broadcast = address64 == b'\x00' * 6 + b'\xff\xff'
		if kind == 0x11 and data[12:14] + data[16:18] == bytes(4) and data[14:16] in (b'\x00\x31', b'\x00\x32'):
			# A ZDO request for a table, which the local module answers for itself too.
			target = self.local if address64 == self.local.address64() else self.find_remote(address64, address16)
			if fid:
				self.send_frame(bytes([0x8B, fid]) + (target.address16() if target else b'\xff\xfe') + bytes([0, 0 if target else 0x24, 0]))
			if target and len(payload) >= 2:
				threading.Timer(0.02, self.zdo_table, args=(target, data[15], payload[0], payload[1])).start()
			return
		targets = self.neighbors() if broadcast else [r for r in [self.find_remote(address64, address16)] if r]
		if fid:
			status = 0 if targets else 0x24
			dest16 = targets[0].address16() if len(targets) == 1 and not broadcast else b'\xff\xfe'
			self.send_frame(bytes([0x8B, fid]) + dest16 + bytes([0, status, 0]))
		for remote in targets:
			self.echo(remote, kind, data, payload)

	def transmit_raw(self, kind, fid, data):
		"""802.15.4 transmit requests (TX64 0x00, TX16 0x01): a TX status, then the echo of each addressed remote
		(RX64 0x80, RX16 0x81)."""
		size = 8 if kind == 0x00 else 2
		destination, payload = data[2:2 + size], data[3 + size:]
		broadcast = destination == (b'\x00' * 6 + b'\xff\xff' if kind == 0x00 else b'\xff\xff')
		targets = [r for r in self.neighbors() if broadcast or destination == (r.address64() if kind == 0x00 else r.address16())]
		if fid:
			self.send_frame(bytes([0x89, fid, 0 if targets else 0x01]))
		for remote in targets:
			rssi = self.local.settings['DB'][0] = self.rssi(self.local, remote)
			source = remote.address64() if kind == 0x00 else remote.address16()
			self.send_frame(bytes([0x80 + kind]) + source + bytes([rssi, 0x02 if broadcast else 0]) + payload)

	def echo(self, remote, kind, data, payload):
		"""The remote sends the data back (loopback), as the local module's AO setting shows it."""
		self.local.settings['DB'][0] = self.rssi(self.local, remote)
		options = 0x02 if kind == 0x10 and data[2:10] == b'\x00' * 6 + b'\xff\xff' else 0x01
		if kind == 0x11 and data[14:16] == OTA_CLUSTER:
			threading.Timer(0.02, self.ota, args=(remote, payload)).start()
		elif kind == 0x11 or self.local.settings['AO'][0] & 0x01:
			endpoints = data[12:14] if kind == 0x11 else b'\xe8\xe8'
			cluster = data[14:16] if kind == 0x11 else b'\x00\x11'
			profile = data[16:18] if kind == 0x11 else b'\xc1\x05'
			self.send_frame(bytes([0x91]) + remote.address64() + remote.address16() + endpoints[1:2] + endpoints[0:1] +
				cluster + profile + bytes([options]) + payload)
		else:
			self.send_frame(bytes([0x90]) + remote.address64() + remote.address16() + bytes([options]) + payload)

	def zdo_table(self, module, cluster, sequence, start):
		"""Answers a page of a module's neighbor table (Mgmt_Lqi_req 0x0031: the modules it hears, their role and
		a link quality from their signal strength) or route table (Mgmt_Rtg_req 0x0032: one active direct route to
		each of them)."""
		heard = self.neighbors(module)
		entries = []
		for other in heard:
			if cluster == 0x31:
				role = 0 if other.settings['CE'][0] else (2 if other.settings['SM'][0] else 1)
				relationship = 0 if role == 0 else (1 if module.settings['CE'][0] else 2)
				entries.append(other.settings['ID'][0].to_bytes(8, 'little') + other.address64()[::-1] + other.address16()[::-1]
					+ bytes([role | 0x04 * (role != 2) | relationship << 4, 0, 0 if role == 0 else 1,
					max(0, 255 - 2 * self.rssi(module, other))]))
			else:
				entries.append(other.address16()[::-1] + b'\x00' + other.address16()[::-1])
		page = entries[start:start + ZDO_PAGE]
		self.send_frame(bytes([0x91]) + module.address64() + module.address16() + bytes([0, 0, 0x80, cluster, 0, 0, 0x01])
			+ bytes([sequence, 0, len(entries), start, len(page)]) + b''.join(page))

	# Over-the-air update: the remote is the client of the OTA cluster (ZCL commands in explicit frames).
	def ota(self, remote, payload):
		"""Answers the update server: Image Notify -> Query Next Image Request; Query Next Image and
		Image Block Responses -> Image Block Requests until the image is in (its size less the OTA file
		header, or a short block) -> Upgrade End Request (invalid image: status 0x96); Upgrade End
		Response -> the remote runs the image (its VR)."""
		if len(payload) < 4 or payload[0] & 0x09 != 0x09:
			return
		command, image = payload[2], remote.ota
		if command == 0x00 and len(payload) == 13:
			answer = bytes([0x01, 0x00]) + payload[5:9] + remote.settings['VR'][0].to_bytes(4, 'little')
		elif command == 0x02 and len(payload) == 16 and payload[3] == 0:
			remote.ota = {'image': payload[4:12], 'size': int.from_bytes(payload[12:16], 'little'), 'data': bytearray()}
			answer = self.block_request(remote)
		elif command == 0x05 and image and payload[3] == 0 and len(payload) >= 17:
			offset, block = int.from_bytes(payload[12:16], 'little'), payload[17:17 + payload[16]]
			if offset == len(image['data']):
				image['data'] += block
			if len(block) == OTA_BLOCK and len(image['data']) < image['size'] - OTA_HEADER:
				answer = self.block_request(remote)
			else:
				image['version'] = self.image_version(bytes(image['data']), remote)
				answer = bytes([0x06, 0x00 if image['version'] else 0x96]) + image['image']
		elif command == 0x07 and image:
			if image.get('version'):
				remote.settings['VR'][0] = image['version']
			remote.ota = None
			return
		else:
			return
		remote.ota_sequence = (remote.ota_sequence + 1) & 0xFF
		self.send_frame(bytes([0x91]) + remote.address64() + remote.address16() + b'\xe8\xe8' + OTA_CLUSTER + b'\xc1\x05' +
			bytes([0x01, 0x01, remote.ota_sequence]) + answer)

	def block_request(self, remote):
		image = remote.ota
		return bytes([0x03, 0x00]) + image['image'] + len(image['data']).to_bytes(4, 'little') + bytes([OTA_BLOCK])

	# Transparent mode.
	def transparent(self, data):
		destination = (self.local.settings['DH'][0] << 32) | self.local.settings['DL'][0]
		for remote in self.neighbors():
			address = int.from_bytes(remote.address64(), 'big')
			if destination in (address, 0xFFFF) or (destination < 0xFFFF and destination == remote.settings['MY'][0]):
				self.write(data)

	def save(self):
		if not self.state_file:
			return
		saved = lambda m: {c: [m.pending.get(c, value), size] for c, (value, size) in m.settings.items()}
		state = {'local': saved(self.local), 'remotes': [saved(r) for r in self.remotes]}
		with open(self.state_file, 'w') as out:
			json.dump(state, out)


def main():
	parser = argparse.ArgumentParser(description='Radio module stand-in on a pseudo-terminal.')
	parser.add_argument('--link', required=True, help='device path linked to the pty, e.g. /dev/ttyUSB9')
	parser.add_argument('--firmware', default=DEFAULT_FIRMWARE, help='firmware description XML (its AT settings)')
	parser.add_argument('--state', help='file the settings are saved to by WR and read from at start')
	parser.add_argument('--remotes', type=int, default=3, help='number of simulated remote modules')
	parser.add_argument('--modem', help='modem version of a cellular module (default: its description\'s)')
	args = parser.parse_args()

	defaults = load_settings(args.firmware)
	# Each stand-in has its own addresses, made from its link name (unless its state file gives them).
	serial = 0x44000000 | crc16(os.path.basename(args.link).encode()) << 8
	local = Module(defaults, 0x00112233, serial | 0x01, 0, 'LOCAL')
	if 'CE' in local.settings:
		local.settings['CE'][0] = 1
	modem = ET.parse(args.firmware).getroot().findtext('.//modem/modem_version')
	if modem:
		# A cellular module: its modem, its IMEI and its association.
		local.settings.update(MV=[args.modem or modem, None], AI=[0, 1],
			IM=['%015d' % (int(local.address64().hex(), 16) % 10 ** 15), None])
	remotes = [Module(defaults, 0x00112233, serial + 0x02 + i, i + 1, 'REMOTE-%d' % (i + 1)) for i in range(args.remotes)]
	if args.state and os.path.exists(args.state):
		with open(args.state) as state_in:
			state = json.load(state_in)
		local.settings.update(state['local'])
		for remote, settings in zip(remotes, state['remotes']):
			remote.settings.update(settings)

	signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
	master, slave = os.openpty()
	tty.setraw(slave)
	if os.path.lexists(args.link):
		os.remove(args.link)
	os.symlink(os.ttyname(slave), args.link)
	module = RadioModule(master, slave, local, remotes, args.state)
	if args.link.startswith('/dev/'):
		# The program's Linux port list takes the ports the kernel log names (a device path under /dev is
		# only scanned when the log names none): announce the port there as a plugged-in adapter is.
		try:
			with open('/dev/kmsg', 'w') as kernel_log:
				kernel_log.write('radio module stand-in now attached to %s\n' % os.path.basename(args.link))
		except OSError:
			pass
	print('radio module stand-in on %s (%s)' % (args.link, os.ttyname(slave)), flush=True)
	try:
		while True:
			ready, _, _ = select.select([master], [], [], 0.05)
			if ready:
				try:
					data = os.read(master, 4096)
				except OSError:
					data = b''
				if data:
					module.received(data)
			module.tick()
	except KeyboardInterrupt:
		pass
	finally:
		if os.path.islink(args.link):
			os.remove(args.link)


if __name__ == '__main__':
	main()

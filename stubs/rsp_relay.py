#!/usr/bin/env python3
"""Stands in for the board side of the vendor's GDB servers (nios2-gdb-server, quartus_hps -o GDBSERVER).

Starts QEMU (qemu-system-nios2 or qemu-system-arm) with its GDB stub on a private unix socket and the SREC
loaded (converted to Intel HEX with objcopy), listens on 127.0.0.1:<port>, prints the marker lines once it
is ready, and relays one GDB client to QEMU, making QEMU answer the way the program expects a board's server to:
stop replies start with T and carry every register; ARM register 16 (cpsr) is QEMU's 25; qProcessID gives the
PID of the tool that started the relay; a 'c' from a PC holding a breakpoint first steps off it; Z and z are idempotent. ARM
semihosting goes through QEMU's GDB stub: the relay serves its File-I/O requests ('F') while a resume waits,
sending console output to the client as 'O' packets. Exits, and stops QEMU, when the client closes (or after
60 s without one)."""
import argparse, os, select, shutil, signal, socket, struct, subprocess, sys, tempfile, time

ARCH = {  # QEMU command, register count the program uses, pc number, QEMU numbers of the program's registers
	"nios2": (["qemu-system-nios2", "-M", "10m50-ghrd", "-global", "nios2-cpu.mmu_present=off"], 39, 32, list(range(39))),
	"arm": (["qemu-system-arm", "-M", "xilinx-zynq-a9", "-smp", "1", "-m", "1G",
		"-semihosting-config", "enable=on,target=gdb"], 17, 15, list(range(16)) + [25]),
}


def srec_image(path):
	"""The SREC's data as runs [address, bytes], and its entry address (None if it has none)."""
	runs, entry = [], None
	for line in open(path):
		kind = line[1:2]
		if line[:1] != "S" or kind not in "123789":
			continue
		end = 4 + 2 * (int(line[2:4], 16) - 1)
		start = 4 + 2 * {"1": 2, "2": 3, "3": 4, "9": 2, "8": 3, "7": 4}[kind]
		address = int(line[4:start], 16)
		if kind in "789":
			entry = address
		elif runs and runs[-1][0] + len(runs[-1][1]) == address:
			runs[-1][1] += bytes.fromhex(line[start:end])
		else:
			runs.append([address, bytearray.fromhex(line[start:end])])
	return runs, entry


def checksum(data):
	return "%02x" % (sum(data.encode("latin-1")) & 0xFF)


class Peer:
	"""One end of an RSP link: framing, '+' acks, and the 0x03 interrupt byte."""

	def __init__(self, sock):
		self.sock, self.buf = sock, b""

	def fill(self):
		chunk = self.sock.recv(4096)
		if not chunk:
			raise EOFError
		self.buf += chunk

	def take(self):
		"""Returns the next buffered packet's payload, "\x03" for an interrupt byte, or None if none is complete."""
		self.buf = self.buf.lstrip(b"+-")
		if self.buf[:1] == b"\x03":
			self.buf = self.buf[1:]
			return "\x03"
		start, end = self.buf.find(b"$"), self.buf.find(b"#")
		if start < 0 or end < start or len(self.buf) < end + 3:
			return None
		data = self.buf[start + 1:end].decode("latin-1")
		self.buf = self.buf[end + 3:]
		try:
			self.sock.sendall(b"+")
		except OSError:  # QEMU closes its stub right after its exit reply (W, X), which still counts
			pass
		return data

	def read(self):
		data = self.take()
		while data is None:
			self.fill()
			data = self.take()
		return data

	def send(self, data):
		self.sock.sendall(("$%s#%s" % (data, checksum(data))).encode("latin-1"))


class Relay:
	def __init__(self, arch, qemu_sock):
		_, self.count, self.pc, self.regmap = ARCH[arch]
		self.qemu = Peer(qemu_sock)
		self.breakpoints = set()

	def ask(self, data):
		self.qemu.send(data)
		return self.qemu.read()

	def slots(self, g):
		"""Where each of the program's registers sits in QEMU's 'g' reply (ARM: cpsr is last, after the FPA block)."""
		return [8 * q if q < 16 or self.count == 39 else len(g) - 8 for q in self.regmap]

	def registers(self):
		"""The program's registers as 8-digit target-order hex strings. QEMU answers p and P only
		for targets with an XML description (not Nios II), so registers always go through g and G."""
		g = self.ask("g")
		return [g[i:i + 8] for i in self.slots(g)]

	def stop_reply(self, reply):
		if reply[:1] not in ("T", "S"):
			return reply
		return "T" + reply[1:3] + "".join("%02x:%s;" % (n, v) for n, v in enumerate(self.registers()))

	def resume(self, client, data):
		"""Forwards s/c, passing a client interrupt on to QEMU and serving QEMU's File-I/O requests on the
		way, and returns the rewritten stop reply."""
		self.qemu.send(data)
		interrupted = False
		while True:
			reply = self.qemu.take()
			if reply is not None and reply[:1] == "F":
				answer = self.file_io(client, reply[1:].split(","))
				if interrupted:  # QEMU, stopped for the request, dropped the interrupt: the C flag stops it (T02)
					answer += ("" if "," in answer else ",0") + ",C"
				self.qemu.send(answer)
				continue
			if reply is not None:
				return self.stop_reply(reply)
			ready, _, _ = select.select([client.sock, self.qemu.sock], [], [])
			if self.qemu.sock in ready:
				self.qemu.fill()
			if client.sock in ready:
				client.fill()
				if client.take() == "\x03":
					self.qemu.sock.sendall(b"\x03")
					interrupted = True

	def file_io(self, client, request):
		"""The reply to a File-I/O request (ARM semihosting): fds 0-2 are the client's console, whose output
		goes to the client as 'O' packets and which has no input; there are no host files (GDB errno
		numbers: ENOENT 2, EBADF 9, EFAULT 14, ESPIPE 29, EPERM 1)."""
		call, args = request[0], [int(x, 16) for a in request[1:] for x in a.split("/")]
		if call not in ("write", "read", "close", "fstat", "isatty", "lseek"):
			return "F-1,%d" % (2 if call in ("open", "stat", "rename", "unlink") else 1)
		if args[0] > 2:
			return "F0" if call == "isatty" else "F-1,9"
		if call == "write":
			for i in range(0, args[2], 1024):
				text = self.ask("m%x,%x" % (args[1] + i, min(1024, args[2] - i)))
				if text[:1] == "E":
					return "F-1,14"
				client.send("O" + text)
			return "F%x" % args[2]
		if call == "fstat":  # GDB's big-endian struct stat of a character device, so newlib line-buffers it
			stat = struct.pack(">7I3Q3I", 0, 0, 0o20620, 1, 0, 0, 0, 0, 1024, 0, 0, 0, 0)
			return "F0" if self.ask("M%x,%x:%s" % (args[1], len(stat), stat.hex())) == "OK" else "F-1,14"
		return {"read": "F0", "close": "F0", "isatty": "F1", "lseek": "F-1,29"}[call]

	def answer(self, client, data):
		kind = data[:1]
		if data.startswith("qSupported"):
			return "PacketSize=4000"
		if data == "qProcessID":
			return str(os.getppid())
		if kind == "w":
			return "OK"
		if kind in ("p", "P"):
			number, _, value = data[1:].partition("=")
			n = int(number, 16)
			if n >= self.count:
				return "E01"
			if kind == "p":
				return self.registers()[n]
			g = self.ask("g")
			i = self.slots(g)[n]
			return self.ask("G" + g[:i] + value + g[i + 8:])
		if kind == "g":
			return "".join(self.registers())
		if kind in ("Z", "z") and data[1:2] in ("0", "1"):
			address = int(data.split(",")[1], 16)
			if (address in self.breakpoints) == (kind == "Z"):
				return "OK"  # idempotent, as the protocol asks: QEMU would keep a second copy a single z leaves behind
			(self.breakpoints.add if kind == "Z" else self.breakpoints.discard)(address)
		if kind == "c" and int.from_bytes(bytes.fromhex(self.registers()[self.pc]), "little") in self.breakpoints:
			reply = self.resume(client, "s")  # QEMU would stop at once on that breakpoint again
			if not reply.startswith("T05"):
				return reply
		if kind in ("s", "c"):
			return self.resume(client, data)
		if kind == "?":
			return self.stop_reply(self.ask(data))
		return self.ask(data)

	def serve(self, client):
		try:
			while True:
				data = client.read()
				if data != "\x03":
					client.send(self.answer(client, data))
		except (EOFError, OSError):
			pass


def main():
	ap = argparse.ArgumentParser()
	ap.add_argument("--arch", choices=ARCH, required=True)
	ap.add_argument("--port", type=int, required=True)
	ap.add_argument("--srec")
	ap.add_argument("--uart", help="unix socket path for the board's UART (Nios II)")
	ap.add_argument("--say", action="append", default=[], help="marker line to print once ready")
	args = ap.parse_args()
	if args.srec and not os.path.isfile(args.srec):
		print("Error: cannot open %s" % args.srec, flush=True)
		return 1
	for sig in (signal.SIGTERM, signal.SIGHUP):  # still stop QEMU when killed
		signal.signal(sig, lambda *_: sys.exit(1))

	listener = socket.socket()
	listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
	for _ in range(50):  # the previous server on this port may still be closing
		try:
			listener.bind(("127.0.0.1", args.port))
			break
		except OSError:
			time.sleep(0.1)
	else:
		print("Error: port %d is in use" % args.port, flush=True)
		return 1
	listener.listen(1)

	tmp = tempfile.mkdtemp(prefix="rsp-relay-")
	gdb_path = os.path.join(tmp, "gdb.sock")
	cmd = ARCH[args.arch][0] + ["-S", "-display", "none", "-monitor", "none", "-nodefaults",
		"-chardev", "socket,id=gdb,path=%s,server=on,wait=off" % gdb_path, "-gdb", "chardev:gdb"]
	if args.uart:  # the 10m50's 16550 UART
		cmd += ["-chardev", "socket,id=uart,path=%s,server=on,wait=off" % args.uart, "-serial", "chardev:uart"]
	runs, entry = srec_image(args.srec) if args.srec else ([], None)
	if args.srec:
		hex_path = os.path.join(tmp, "prog.hex")
		subprocess.run(["arm-none-eabi-objcopy", "-I", "srec", "-O", "ihex", args.srec, hex_path], check=True)
		cmd += ["-device", "loader,file=%s" % hex_path]
	log = open(os.path.join(tmp, "qemu.log"), "w+")
	qemu = subprocess.Popen(cmd, stdin=subprocess.DEVNULL, stdout=subprocess.DEVNULL, stderr=log)
	try:
		for _ in range(100):
			if os.path.exists(gdb_path) or qemu.poll() is not None:
				break
			time.sleep(0.05)
		qsock = socket.socket(socket.AF_UNIX)
		try:
			qsock.connect(gdb_path)
		except OSError:
			print("Error: the board did not start: %s" % open(log.name).read().strip(), flush=True)
			return 1
		relay = Relay(args.arch, qsock)
		for address, data in runs:  # QEMU drops what falls outside its memory
			for i in range(0, len(data), 1024):
				if relay.ask("m%x,%x" % (address + i, len(data[i:i + 1024]))) != data[i:i + 1024].hex():
					print("Verify failed between 0x%08X and 0x%08X" % (address, address + len(data) - 1), flush=True)
					return 1
		if entry is not None:
			relay.answer(None, "P%x=%s" % (relay.pc, entry.to_bytes(4, "little").hex()))
		for line in args.say:
			print(line.replace("{entry}", "0x%08X" % (entry or 0)), flush=True)
		listener.settimeout(60)
		try:
			conn, _ = listener.accept()
		except socket.timeout:
			return 1
		listener.close()
		conn.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
		relay.serve(Peer(conn))
		conn.close()
	finally:
		qemu.kill()
		qemu.wait()
		shutil.rmtree(tmp, ignore_errors=True)
		if args.uart and os.path.exists(args.uart):
			os.unlink(args.uart)
	return 0


if __name__ == "__main__":
	sys.exit(main())

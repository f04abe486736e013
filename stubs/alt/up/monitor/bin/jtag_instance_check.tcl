# Stands in for the vendor's jtag_instance_check.tcl, run by system-console with the USB port and the
# SOF file: it lists the JTAG debug nodes of the processors and JTAG UARTs as
# "FULL_HPATH <hub>|<path> (INSTANCE_ID:n)". The system-console stand-in does that work itself
# (from the sopcinfo beside the SOF) and does not read this file.
set usb [lindex $argv 0]
set sof [lindex $argv 1]

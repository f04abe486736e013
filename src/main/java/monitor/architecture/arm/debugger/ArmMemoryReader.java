package monitor.architecture.arm.debugger;

import monitor.architecture.nios2.debugger.NiosMemoryReader;

/**
 * Reads C base types from ARM (EABI, little-endian) memory. The sizes and the byte order are those of
 * Nios II: long and pointers are 4 bytes, double and long double are 8 bytes, the low word at the
 * lower address. Each method returns null when the memory cannot be read.
 */
public class ArmMemoryReader extends NiosMemoryReader {
}

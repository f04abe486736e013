package monitor.architecture.nios2.debugger;

/**
 * Nios II register IDs, in GDB's nios2 numbering: 0-31 the general-purpose registers, 32 the
 * program counter and 33-38 the control registers status, estatus, bstatus, ienable, ipending and
 * cpuid.
 */
public interface NRegisterIDConstants
{
	/** Register names, indexed by register ID. */
	String[] REGISTER_NAMES =
	{
		"zero",
		"r1",  "r2",  "r3",  "r4",  "r5",  "r6",  "r7",
		"r8",  "r9",  "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
		"et",  "bt",  "gp",  "sp",  "fp",  "ea",  "ba",  "ra",
		"pc",
		"status", "estatus", "bstatus", "ienable", "ipending", "cpuid"
	};

	/** Display row to register ID: the program counter first, then the others in ID order. */
	int[] REGISTER_ID_MAP =
	{
		32,
		0,
		1,  2,  3,  4,  5,  6,  7,
		8,  9,  10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23,
		24, 25, 26, 27, 28, 29, 30, 31,
		33, 34, 35, 36, 37, 38
	};
}

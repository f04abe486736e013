/*
 * Decodes facts common to Nios II instruction words: the opcode from the low six bits, and, from
 * the field values of getDisplayInfo(), whether an instruction moves register 27 (sp in the name
 * table) or sets register 28 (fp) from it. Static tables map general-purpose and control register
 * indices to names and IDs.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

public abstract class NInstruction extends Instruction
{
	public static final int OP_CODE_MASK = 0x3F;

	public NInstruction(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	/**
	 * Masks the low six bits, so a word of 0x1234 gives opcode 0x34.
	 */
	@Override
	public int getOpCode()
	{
		return word.intValue() & OP_CODE_MASK;
	}
	
	/**
	 * Only a four-field addi with register 27 in both register fields and a BigInteger immediate
	 * counts; the immediate's magnitude is returned, so -16 gives 16, and anything else gives
	 * null.
	 */
	@Override
	public BigInteger getStackPushOffset()
	{
		Object[] instructionList = getDisplayInfo().getFieldValues();
		if (instructionList.length == 4 &&
				instructionList[0] instanceof String && ((String)instructionList[0]).contains("addi") &&
				instructionList[1] instanceof Integer &&
				instructionList[2] instanceof Integer &&
				((Integer)instructionList[1]).equals(27) &&
				((Integer)instructionList[2]).equals(27) &&
				instructionList[3] instanceof BigInteger)
		{
			return ((BigInteger)instructionList[3]).abs();
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public BigInteger getFrameSetOffset()
	{
		Object[] instructionList = getDisplayInfo().getFieldValues();
		if (instructionList.length == 4)
		{
			// Every addi mnemonic also contains add, so addi is tested first and the add branch
			// only sees other mnemonics, where add 28, 27, 0 returns zero.
			if (instructionList[0] instanceof String && ((String)instructionList[0]).contains("addi"))
			{
				if (instructionList[1] instanceof Integer &&
						instructionList[2] instanceof Integer &&
						((Integer)instructionList[1]).equals(28) &&
						((Integer)instructionList[2]).equals(27) &&
						instructionList[3] instanceof BigInteger)
				{
					return ((BigInteger)instructionList[3]).abs();
				}
			}
			else if (instructionList[0] instanceof String && ((String)instructionList[0]).contains("add") &&
					instructionList[1] instanceof Integer &&
					instructionList[2] instanceof Integer &&
					instructionList[3] instanceof Integer &&
					((Integer)instructionList[1]).equals(28) &&
					((Integer)instructionList[2]).equals(27) &&
					((Integer)instructionList[3]).equals(0))
			{
				return BigInteger.ZERO;
			}
		}
		
		return null;
	}

	/**
	 * getFields returns the stored array, while getFieldTypes returns a copy; the types may be
	 * given later through setFieldTypes.
	 */
	protected static class InternalDisplayInfo<F>
	{
		private final String opCodeString;
		private final F[] fields;
		private int[] fieldTypes;

		InternalDisplayInfo(String opCodeString, F[] fields)
		{
			this.opCodeString = opCodeString;
			this.fields = fields;
		}

		InternalDisplayInfo(String opCodeString, F[] fields, int[] fieldTypes)
		{
			this.opCodeString = opCodeString;
			this.fields = fields;
			this.fieldTypes = fieldTypes;
		}

		String getOpCodeString()
		{
			return opCodeString;
		}

		F[] getFields()
		{
			return fields;
		}

		int[] getFieldTypes()
		{
			return fieldTypes.clone();
		}

		void setFieldTypes(int[] fieldTypes)
		{
			this.fieldTypes = fieldTypes;
		}
	}
	
	/**
	 * Takes an index 0 to 31 only; 27 gives sp, and getRegisterId(27) gives 27.
	 */
	public static String getRegisterName(int reg)
	{
		return REGISTER_NAME[reg];
	}
	
	public static int getRegisterId(int reg)
	{
		return REGISTER_ID[reg];
	}
	
	/**
	 * Takes an index 0 to 5, not a register ID: index 2 gives bstatus here and ID 35 from
	 * getControlRegisterId.
	 */
	public static String getControlRegisterName(int reg)
	{
		return CONTROL_REGISTER_NAME[reg];
	}
	
	public static int getControlRegisterId(int reg)
	{
		return CONTROL_REGISTER_ID[reg];
	}
	
	private static final String[] REGISTER_NAME =
	{
		"zero",
		"r1",  "r2",  "r3",  "r4",  "r5",  "r6",  "r7",
		"r8",  "r9",  "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
		"et",  "bt",  "gp",  "sp",  "fp",  "ea",  "ba",  "ra"
	};
	
	private static final int[] REGISTER_ID =
	{
		0,
		1,  2,  3,  4,  5,  6,  7,
		8,  9,  10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23,
		24, 25, 26, 27, 28, 29, 30, 31
	};
	
	private static final String[] CONTROL_REGISTER_NAME =
	{
		"status",   "estatus",
		"bstatus",  "ienable",  "ipending",
		"cpuid"
	};
	
	private static final int[] CONTROL_REGISTER_ID =
	{
		33, 34,
		35, 36, 37,
		38
	};
}

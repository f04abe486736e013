package monitor.architecture.arm.debugger;

import java.math.BigDecimal;
import java.math.BigInteger;

import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;

/**
 * Reads C base types from ARM (EABI, little-endian) memory. long and pointers are 4 bytes; double
 * and long double are 8 bytes, the low word at the lower address. Each method returns null when
 * the memory cannot be read.
 */
public class ArmMemoryReader extends MemoryReader {

	public ArmMemoryReader() {
		wordSize = 4;
		baseTypeSizeMap.put(CBaseType.CHAR, 1);
		baseTypeSizeMap.put(CBaseType.SHORT, 2);
		baseTypeSizeMap.put(CBaseType.INT, 4);
		baseTypeSizeMap.put(CBaseType.LONG, 4);
		baseTypeSizeMap.put(CBaseType.FLOAT, 4);
		baseTypeSizeMap.put(CBaseType.DOUBLE, 8);
		baseTypeSizeMap.put(CBaseType.LONG_DOUBLE, 8);
	}

	/**
	 * Reads numBytes bytes at base_address + offset as an unsigned little-endian value. The value
	 * may straddle words. Returns null if the read fails or hits an unmapped or invalid word.
	 */
	private BigInteger readBytes(Debugger d, BigInteger base_address, BigInteger offset, int numBytes) {
		BigInteger alignedAddress = alignAddressToWord(base_address, offset);
		int skip = base_address.add(offset).subtract(alignedAddress).intValue();
		int numWords = (skip + numBytes + wordSize - 1) / wordSize;
		// The pre-read cache may hand back more words than asked for; only the first numWords count.
		BigInteger[] words = readFromMemory(d, alignedAddress, numWords);
		if (words == null || words.length < numWords)
			return null;

		BigInteger value = BigInteger.ZERO;
		for (int i = skip + numBytes - 1; i >= skip; i--) {
			BigInteger word = words[i / wordSize];
			if (word == null || word.signum() < 0)
				return null;
			int b = word.shiftRight(BITS_PER_BYTE * (i % wordSize)).intValue() & 0xFF;
			value = value.shiftLeft(BITS_PER_BYTE).or(BigInteger.valueOf(b));
		}
		return value;
	}

	@Override
	protected Character readChar(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		BigInteger value = readBytes(d, base_address, offset, 1);
		return (value == null) ? null : Character.valueOf((char) value.intValue());
	}

	@Override
	protected Integer readInt(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		BigInteger value = readBytes(d, base_address, offset, 4);
		return (value == null) ? null : Integer.valueOf(value.intValue());
	}

	@Override
	protected Short readShort(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		BigInteger value = readBytes(d, base_address, offset, 2);
		return (value == null) ? null : Short.valueOf((short) value.intValue());
	}

	@Override
	protected Long readLong(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		// 32 bits, zero-extended, so pointers show as unsigned addresses.
		BigInteger value = readBytes(d, base_address, offset, 4);
		return (value == null) ? null : Long.valueOf(value.longValue());
	}

	@Override
	protected Float readFloat(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		BigInteger value = readBytes(d, base_address, offset, 4);
		return (value == null) ? null : Float.valueOf(Float.intBitsToFloat(value.intValue()));
	}

	@Override
	protected Double readDouble(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		BigInteger value = readBytes(d, base_address, offset, 8);
		return (value == null) ? null : Double.valueOf(Double.longBitsToDouble(value.longValue()));
	}

	@Override
	protected BigDecimal readLongDouble(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		// long double is the same 8-byte double on ARM EABI. NaN and infinities have no BigDecimal.
		Double value = readDouble(d, type, base_address, offset);
		return (value == null || value.isNaN() || value.isInfinite()) ? null : BigDecimal.valueOf(value);
	}
}

package monitor.architecture.nios2.debugger;

import java.math.BigDecimal;
import java.math.BigInteger;

import monitor.architecture.MemoryReader;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;

/**
 * Reads C base types from Nios II memory: 32-bit little-endian words; long is 32 bits and long
 * double is the same as double. Values are returned raw (unsigned bytes, no sign handling beyond
 * the Java type).
 */
public class NiosMemoryReader extends MemoryReader {

	public NiosMemoryReader() {
		wordSize = 4;
		baseTypeSizeMap.put(CBaseType.CHAR, 1);
		baseTypeSizeMap.put(CBaseType.SHORT, 2);
		baseTypeSizeMap.put(CBaseType.INT, 4);
		baseTypeSizeMap.put(CBaseType.LONG, 4);
		baseTypeSizeMap.put(CBaseType.FLOAT, 4);
		baseTypeSizeMap.put(CBaseType.DOUBLE, 8);
		baseTypeSizeMap.put(CBaseType.LONG_DOUBLE, 8);
	}

	@Override
	protected Character readChar(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		Long value = readBytes(d, base_address.add(offset), 1);
		return (value == null) ? null : Character.valueOf((char)value.longValue());
	}

	@Override
	protected Integer readInt(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		Long value = readBytes(d, base_address.add(offset), 4);
		return (value == null) ? null : Integer.valueOf((int)value.longValue());
	}

	@Override
	protected Short readShort(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		Long value = readBytes(d, base_address.add(offset), 2);
		return (value == null) ? null : Short.valueOf((short)value.longValue());
	}

	/** A 32-bit value, zero-extended; pointers are read this way too. */
	@Override
	protected Long readLong(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		return readBytes(d, base_address.add(offset), 4);
	}

	@Override
	protected Float readFloat(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		Long value = readBytes(d, base_address.add(offset), 4);
		return (value == null) ? null : Float.valueOf(Float.intBitsToFloat((int)value.longValue()));
	}

	@Override
	protected Double readDouble(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		Long value = readBytes(d, base_address.add(offset), 8);
		return (value == null) ? null : Double.valueOf(Double.longBitsToDouble(value));
	}

	/** Long double is a double on Nios II; NaN and infinities have no BigDecimal and give null. */
	@Override
	protected BigDecimal readLongDouble(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
		Double value = readDouble(d, type, base_address, offset);
		return (value == null || value.isNaN() || value.isInfinite()) ? null : BigDecimal.valueOf(value);
	}

	/**
	 * Reads numBytes bytes (at most 8) from address, which need not be aligned, and combines them
	 * little-endian. Returns null if the words cannot be read.
	 */
	private Long readBytes(Debugger d, BigInteger address, int numBytes) {
		BigInteger alignedAddress = alignAddressToWord(address, BigInteger.ZERO);
		int firstByte = address.subtract(alignedAddress).intValue();
		int numWords = (firstByte + numBytes + wordSize - 1) / wordSize;
		BigInteger[] words = readFromMemory(d, alignedAddress, numWords);
		if (words == null || words.length < numWords) {
			return null;
		}
		long value = 0;
		for (int i = 0; i < numBytes; i++) {
			int k = firstByte + i;
			BigInteger word = words[k / wordSize];
			// Negative words are the memory layer's markers for unmapped or unread locations.
			if (word == null || word.signum() < 0) {
				return null;
			}
			long b = word.shiftRight(8 * (k % wordSize)).longValue() & 0xFF;
			value |= b << (8 * i);
		}
		return value;
	}
}

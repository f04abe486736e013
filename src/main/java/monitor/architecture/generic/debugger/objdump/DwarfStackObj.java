/*
 * Holds one value of a DWARF expression stack as a fixed-size big-endian byte array, with an
 * optional type id and a signedness flag. Arithmetic and shifts read the bytes through
 * asBigInteger, compute, and pass the result to the BigInteger constructor, which wraps it to
 * var_size bytes. Bitwise operations work byte by byte instead. Every operation except not returns
 * a new object with this object's type id, size and sign.
 */
package monitor.architecture.generic.debugger.objdump;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class DwarfStackObj {
	private Long var_type_id;
	private int var_size;
	private Boolean signed;
	private byte[] value;
	
	/*
	 * constructors
	 */
	
	/*
	 * Constructor for DWARF stack use. Can handle signed values.
	 * BigInteger val will be saved as byte array of size var_size.
	 */
	public DwarfStackObj (Long _var_type_id, int _var_size, Boolean _signed, BigInteger _value) {
		var_type_id = _var_type_id;
		var_size = _var_size;
		signed = _signed;
		value = new byte[var_size];
		byte[] bigint_byte_array = _value.toByteArray();
		// Copies the low-order var_size bytes of the two's-complement array. Positions beyond the
		// array are filled by the catch: 0xFF for a negative value, otherwise 0. For
		// example, -1 at size 4 gives {FF} and then FF FF FF FF. Wider values are cut to the low
		// bytes.
		for (int i=1; i <= var_size; i++) {
			try {
				value[value.length - i] = bigint_byte_array[bigint_byte_array.length - i];
			} catch (Exception e) {
				if (_value.signum() == -1) {
					value[value.length - i] = -1;
				} else {
					value[value.length - i] = 0;
				}
			}
		}
	}
	
	public DwarfStackObj (Long _var_type_id, int _var_size, Boolean _signed, byte[] _value) throws IllegalArgumentException {
		if (_value.length != _var_size)
			throw new IllegalArgumentException("Byte array length does not match with given size.");
		var_type_id = _var_type_id;
		var_size = _var_size;
		signed = _signed;
		// The caller's array is kept, not copied, so later writes to it show up in this object.
		value = _value;
	}
	
	public DwarfStackObj (DwarfStackObj val) {
		var_type_id = val.var_type_id;
		var_size = val.var_size;
		signed = val.signed;
		// Clones the bytes, so an in-place change such as not on one object does not reach the
		// other.
		value = val.value.clone();
	}
	
	/*
	 * Other constructors
	 */
	public DwarfStackObj (int _var_size, BigInteger _value) {
		// Untyped and unsigned, so asBigInteger reads the bytes as a non-negative number.
		this(null, _var_size, false, _value);
	}
	
	public DwarfStackObj (int _var_size, byte[] _value) {
		this(null, _var_size, false, _value);
	}
	
	/*
	 * Stack Operations
	 */		
	
	/* append  */
	public DwarfStackObj append(DwarfStackObj val) {
		byte[] res = new byte[this.value.length + val.value.length];
		
		// val fills the leading bytes, this fills the trailing bytes
		System.arraycopy(this.value, 0, res, val.value.length, this.value.length);
		System.arraycopy(val.value, 0, res, 0, val.value.length);
		
		// The result is untyped and unsigned, and its size is the sum of both sizes. For example,
		// this {AB} appended with val {CD} gives {CD, AB}.
		return new DwarfStackObj(null, this.var_size + val.var_size, false, res);
	}
	
	/* DW_OP_and */
	public DwarfStackObj and(DwarfStackObj val) {
		byte[] new_value = new byte[var_size];
		// Runs over this object's var_size, so val must hold at least that many bytes.
		for (int i=0; i<var_size; i++)
			new_value[i] = (byte) (this.value[i] & val.getByteArray()[i]);
		return new DwarfStackObj(var_type_id, var_size, signed, new_value);
	}
	
	/* DW_OP_plus */
	public DwarfStackObj add(DwarfStackObj val) {
		// Overflow wraps through the constructor's truncation. For example, unsigned size 1 with
		// FF plus 01 gives 256, whose bytes {01,00} are cut to {00}.
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), this.asBigInteger().add(val.asBigInteger()));
	}
	
	/* DW_OP_minus */
	public DwarfStackObj subtract(DwarfStackObj val) {
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), this.asBigInteger().subtract(val.asBigInteger()));
	}
	
	/* DW_OP_mul */
	public DwarfStackObj multiply(DwarfStackObj val) {
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), this.asBigInteger().multiply(val.asBigInteger()));
	}
	
	/* DW_OP_div */
	public DwarfStackObj divideby(DwarfStackObj val) {
		// BigInteger.divide truncates toward zero and throws ArithmeticException on a zero
		// divisor.
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), this.asBigInteger().divide(val.asBigInteger()));
	}
	
	/* DW_OP_mod */
	public DwarfStackObj mod(DwarfStackObj val) {
		// BigInteger.mod returns a non-negative result and throws ArithmeticException when the
		// divisor is not positive.
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), this.asBigInteger().mod(val.asBigInteger()));
	}
		
	/* DW_OP_negate */
	public DwarfStackObj negate() {
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), this.asBigInteger().negate());
	}
	
	/* DW_OP_not */
	public DwarfStackObj not() {
		// Flips the bits in place and returns this object rather than a copy.
		for (int i=0; i<var_size; i++) {
			value[i] = (byte) ~value[i];
		}
		return this;
	}
	
	/* DW_OP_or */
	public DwarfStackObj or(DwarfStackObj val) {
		byte[] res = new byte[var_size];
		for (int i=0; i<var_size; i++) {
			res[i] = (byte) (this.value[i] | val.value[i]);
		}
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), res);
	}
	
	/* DW_OP_xor */
	public DwarfStackObj xor(DwarfStackObj val) {
		byte[] res = new byte[var_size];
		for (int i=0; i<var_size; i++) {
			res[i] = (byte) (this.value[i] ^ val.value[i]);
		}
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), res);
	}
	
	/* DW_OP_shl */
	public DwarfStackObj shiftLeft(int val) {
		BigInteger res = this.asBigInteger().shiftLeft(val);
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), res);
	}
	
	public DwarfStackObj shiftRight(int val) {
		// The shift follows how asBigInteger reads the value: a signed value copies its sign bit
		// in, and an unsigned one shifts in zeros.
		BigInteger res = this.asBigInteger().shiftRight(val);
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), res);
	}
	
	public DwarfStackObj shiftRightLogical(int val) {
		// Zeros come in from the top whatever the sign. For example, size 2, bytes {12,34}, shift
		// 4: carry mask F0, byte 0 becomes 01, and byte 1 becomes 03 ORed with 20 from byte 0,
		// giving {01,23}. For a whole-byte shift the mask is 0, so no carry is merged.
		int shift_per_byte = val % 8;
		byte carry_mask = (byte) (0xFF << (8 - shift_per_byte));
		byte[] res = new byte[var_size];
		for (int i=0; i<var_size; i++) {
			// The leading val/8 bytes get only zeros, so a shift of 8*var_size or more clears the
			// value.
			if (i < val / 8) {
				res[i] = 0;
			} else {
				int src_index = i - (val / 8);
				res[i] = (byte) ((this.value[src_index] & 0xFF) >>> shift_per_byte);
				if (src_index >= 1)
					res[i] |= (byte) ((this.value[src_index-1] << (8 - shift_per_byte)) & carry_mask);
			}
		}
		return new DwarfStackObj(this.getVarTypeID(), this.getVarSize(), this.getSigned(), res);
	}
	
	/*
	 * setter
	 */
	
	public void setValue(BigInteger _value) {
			// Like the constructor, a negative value is sign-extended. -1 at size 4 is stored as
			// FF FF FF FF.
			value = new byte[var_size];
			byte[] bigint_byte_array = _value.toByteArray();
			for (int i=1; i <= var_size; i++) {
				try {
					value[value.length - i] = bigint_byte_array[bigint_byte_array.length - i];
				} catch (Exception e) {
					value[value.length - i] = (byte) (_value.signum() == -1 ? -1 : 0);
				}
			}
	}
	
	/*
	 * getter
	 */
	
	/*
	 * return type
	 */
	public BigInteger asBigInteger() {
		// The flag picks the reading. For example, {FF} is -1 when signed and 255 when unsigned.
		if (this.signed) {
			return new BigInteger(value);
		} else {
			return new BigInteger(1, value);
		}
	}
	
	public BigInteger asBigIntegerSigned() {
		return new BigInteger(value);
	}
	
	public BigInteger asBigIntegerUnsigned() {
		return new BigInteger(1, value);
	}
	
	public int asInteger() {
		return (int) this.asBigInteger().intValue();
	}
	
	public float asFloat() {
		// ByteBuffer reads big-endian by default, so the first 4 bytes form the float. A shorter
		// array throws.
		return ByteBuffer.wrap(value).getFloat(0);
	}
	
	public double asDouble() {
		return ByteBuffer.wrap(value).getDouble(0);
	}
	
	public Long getVarTypeID() {
		return var_type_id;
	}
	
	public int getVarSize() {
		return var_size;
	}
	
	public Boolean getSigned() {
		return signed;
	}
	
	public byte[] getByteArray() {
		// Returns a copy, so callers cannot change this object's bytes through it.
		return (byte[]) this.value.clone();
	}
	
	/*
	 * modifying
	 */	
	public void setVarTypeID(Long _var_type_id) {
		var_type_id = _var_type_id;
	}
	
	public void setVarSize(int _var_size) {
		var_size = _var_size;
		// Keeps the trailing low-order bytes. For example, {12,34,56,78} at size 2 becomes
		// {56,78}. A size larger than the array gives a negative start index and throws.
		value = Arrays.copyOfRange(value, value.length - _var_size, value.length);
	}
	
	public void setSigned(Boolean _signed) {
		signed = _signed;
	}
	
	public void setByteArray(byte[] _byte_array) {
		// The length is not checked against var_size, while the byte loops run to var_size.
		value = _byte_array.clone();
	}
}

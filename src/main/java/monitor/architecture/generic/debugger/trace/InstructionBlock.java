package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;

/**
 * A straight-line run of instructions over [start, end). Interned by key in a Sequence, so it
 * keeps identity equality.
 */
public class InstructionBlock extends Block {
	protected final BigInteger startAddress;
	protected final BigInteger endAddress;

	public InstructionBlock(BigInteger startAddress, BigInteger endAddress) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
	}

	public BigInteger getStartAddress() {
		return startAddress;
	}

	public BigInteger getEndAddress() {
		return endAddress;
	}

	/**
	 * @return a key unique to the (start, end) pair of addresses up to 64 bits
	 */
	public BigInteger getKey() {
		return startAddress.shiftLeft(64).or(endAddress);
	}

	@Override
	public BlockType getType() {
		return BlockType.INSTRUCTION;
	}
}

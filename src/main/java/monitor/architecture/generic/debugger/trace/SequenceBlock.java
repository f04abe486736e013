/*
 * Describes an ordered run of child blocks; each BlockGroup query walks the children in order and
 * combines their answers through the base class helpers.
 */
package monitor.architecture.generic.debugger.trace;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A sequence of blocks executed one after the other.
 */
public class SequenceBlock extends BlockGroup {
	protected final Block[] blocks;

	public SequenceBlock(Block[] blocks) {
		this.blocks = blocks;
	}

	/**
	 * @return the number of direct children
	 */
	public int getLength() {
		return blocks.length;
	}

	@Override
	public boolean containsOneOf(Set<Block> blockSet) {
		for (Block block : blocks) {
			if (containsOneOf(block, blockSet))
				return true;
		}
		return false;
	}

	@Override
	public int getExpandedLength() {
		int length = 0;
		// For example, a leaf followed by a repeat of 2 leaves run twice gives 1 + 4 = 5.
		for (Block block : blocks)
			length += expandedLength(block);
		return length;
	}

	@Override
	protected void expandInto(List<Block> leaves) {
		for (Block block : blocks)
			expand(block, leaves);
	}

	@Override
	public boolean equals(Object obj) {
		// Children are compared with their own equals, so groups match by content and other blocks
		// by identity.
		return (obj instanceof SequenceBlock) && Arrays.equals(blocks, ((SequenceBlock) obj).blocks);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(blocks);
	}
}

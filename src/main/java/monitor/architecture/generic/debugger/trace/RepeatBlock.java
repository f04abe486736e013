/*
 * Describes one child block run repeatCount times in a row, and answers each BlockGroup query by
 * passing that single child to the base class's static helpers.
 */
package monitor.architecture.generic.debugger.trace;

import java.util.List;
import java.util.Set;

/**
 * A block executed repeatCount times in a row.
 */
public class RepeatBlock extends BlockGroup {
	protected final Block block;
	protected final int repeatCount;

	public RepeatBlock(Block block, int repeatCount) {
		this.block = block;
		this.repeatCount = repeatCount;
	}

	public Block getBlock() {
		return block;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	@Override
	public boolean containsOneOf(Set<Block> blocks) {
		return containsOneOf(block, blocks);
	}

	@Override
	public int getExpandedLength() {
		// For example, a child that expands to 3 leaves, repeated 4 times, gives 12.
		return repeatCount * expandedLength(block);
	}

	@Override
	protected void expandInto(List<Block> leaves) {
		for (int i = 0; i < repeatCount; i++)
			expand(block, leaves);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RepeatBlock))
			return false;
		RepeatBlock other = (RepeatBlock) obj;
		// The child is compared by identity, matching the identityHashCode used in hashCode.
		return block == other.block && repeatCount == other.repeatCount;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(block) * 31 + repeatCount;
	}
}

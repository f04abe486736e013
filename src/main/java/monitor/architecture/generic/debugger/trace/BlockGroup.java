package monitor.architecture.generic.debugger.trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A block made of other blocks. Equality is content-based.
 */
public abstract class BlockGroup extends Block {

	/**
	 * @return true if one of the blocks is in this group, at any depth
	 */
	public abstract boolean containsOneOf(Set<Block> blocks);

	/**
	 * @return the number of leaf blocks of the full expansion
	 */
	public abstract int getExpandedLength();

	/**
	 * Appends the leaf blocks of the full expansion, in execution order.
	 */
	protected abstract void expandInto(List<Block> leaves);

	/**
	 * @return the leaf blocks of the full expansion, in execution order
	 */
	public Iterator<Block> expandIterator() {
		List<Block> leaves = new ArrayList<Block>();
		expandInto(leaves);
		return leaves.iterator();
	}

	@Override
	public BlockType getType() {
		return BlockType.INSTRUCTION_GROUP;
	}

	protected static boolean containsOneOf(Block block, Set<Block> blocks) {
		return blocks.contains(block)
				|| (block instanceof BlockGroup && ((BlockGroup) block).containsOneOf(blocks));
	}

	protected static int expandedLength(Block block) {
		return (block instanceof BlockGroup) ? ((BlockGroup) block).getExpandedLength() : 1;
	}

	protected static void expand(Block block, List<Block> leaves) {
		if (block instanceof BlockGroup)
			((BlockGroup) block).expandInto(leaves);
		else
			leaves.add(block);
	}
}

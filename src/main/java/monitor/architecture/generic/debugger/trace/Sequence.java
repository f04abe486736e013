/*
 * Keeps a trace of executed code as a linked list of blocks and compresses it as it grows.
 * Instruction blocks are shared by key with reference counts, and repeat and sequence groups are
 * shared through blockGroups; both take ids from nextBlockId. A caller appends a batch with
 * addInstrBlock, collecting blocks whose ids predate newIdsStart, then calls doPostProcessing.
 * That call splits blocks at branch destinations, expands groups holding the collected blocks and
 * recompresses the trace from there to the tail. Compression alternates merging runs of one block
 * and folding repeated multi-block sequences until nothing changes; sequences are enumerated,
 * split where instances partly overlap and pruned when redundant.
 */
package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import monitor.Logger;
import monitor.misc.NodeLinkedList;
import monitor.misc.OffsetArrayList;

public abstract class Sequence {

	/**
	 * Instruction blocks in use, keyed by getKey(); each key maps to one shared block whose
	 * reference count goes up on every commit of that key.
	 */
	protected HashMap<BigInteger, InstructionBlock> instrBlockMap;
	/**
	 * Interning map for groups: getBlockGroup returns an equal group already stored instead of the
	 * new one, so equal groups share one object and one id.
	 */
	protected HashMap<BlockGroup, BlockGroup> blockGroups;
	/**
	 * Every branch destination passed to doPostProcessing is accumulated here; clear empties it.
	 */
	protected HashSet<BigInteger> pastBranchDestAddresses;
	/**
	 * The compressed trace; its nodes hold instruction blocks and groups built from them.
	 */
	protected NodeLinkedList<Block> traceSeq;
	/**
	 * Next id to hand out; ids rise in order, so ids at or above a saved value (newIdsStart) were
	 * created after that value was taken.
	 */
	protected int nextBlockId;
	protected BigInteger lastPC;
	protected final String debugName;
	protected static final int FIRST_BLOCK_ID = 0;

	/**
	 * The collections are created here, but nextBlockId and lastPC are only set by the clear call
	 * at the end.
	 */
	public Sequence(String debugName) {
		this.debugName = debugName;
		instrBlockMap = new HashMap<BigInteger, InstructionBlock>();
		blockGroups = new HashMap<BlockGroup, BlockGroup>();
		traceSeq = new NodeLinkedList<Block>();
		pastBranchDestAddresses = new HashSet<BigInteger>();
		clear();
	}

	public NodeLinkedList<Block> getList() {
		return traceSeq;
	}

	/**
	 * Returns the new tail node so callers can later insert around it or unlink it.
	 */
	public NodeLinkedList.Node<Block> addBlock(Block block) {
		return traceSeq.addToTail(block);
	}

	/**
	 * Resets all state and restarts ids at FIRST_BLOCK_ID, so blocks and groups from before a
	 * clear must not be mixed with ones made after it.
	 */
	public void clear() {
		instrBlockMap.clear();
		blockGroups.clear();
		traceSeq.clear();
		pastBranchDestAddresses.clear();
		lastPC = null;
		nextBlockId = FIRST_BLOCK_ID;
	}

	public static class ProcessingException extends Exception {
		public ProcessingException(String msg) {
			super(msg);
		}
	}

	/**
	 * Drops one reference and removes the block from instrBlockMap; the caller must hold the only
	 * reference, or a RuntimeException is thrown after the count was already lowered.
	 */
	protected void checkoutInstrBlock(InstructionBlock instrBlock) {
		if (instrBlock.decrRefCount() != 0) {
			throw new RuntimeException("Checking out InstructionBlock with more than one reference!");
		}
		instrBlockMap.remove(instrBlock.getKey());
	}

	/**
	 * Interns a block by key: if no block with that key is stored, the argument is stored and,
	 * when its id is negative (unassigned), given the next id; otherwise the stored block is used.
	 * The returned block's reference count goes up by one, so callers must keep the returned
	 * object, not the argument.
	 */
	protected InstructionBlock commitInstrBlock(InstructionBlock instrBlock) {
		InstructionBlock block = instrBlockMap.get(instrBlock.getKey());
		if (block == null) {
			instrBlockMap.put(instrBlock.getKey(), instrBlock);
			block = instrBlock;
			if (block.getId() < 0) {
				block.setId(nextBlockId++);
			}
		}
		// When the argument lost to a stored block and holds the most recently issued id, that id
		// is handed back. Example: nextBlockId 8, argument id 7, stored block id 3: block 3 is
		// returned and nextBlockId drops to 7.
		if (instrBlock.getId() != block.getId()) {
			if (instrBlock.getId() == nextBlockId-1) {
				nextBlockId--;
			}
		}
		block.incrRefCount();	
		return block;
	}

	/**
	 * Commits and appends a block; a block whose id is below newIdsStart existed before this
	 * batch, so it is recorded as a place where older groups may need rebuilding.
	 */
	protected InstructionBlock addInstrBlock(InstructionBlock instrBlock, int newIdsStart, Set<Block> recmprCandidates) {
		InstructionBlock block = commitInstrBlock(instrBlock);	
		addBlock(block);
		if (block.getId() < newIdsStart) {
			recmprCandidates.add(block);
		}
		return block;
	}

	/**
	 * Runs once per batch, after all addInstrBlock calls that used the same newIdsStart and
	 * candidate set.
	 */
	protected void doPostProcessing(int newIdsStart,
			Set<BigInteger> branchDestAddresses, Set<Block> recmprCandidates) {
		// Splitting comes first so the trace already holds the split halves when the recompression
		// range is chosen; split blocks also leave the candidate set there.
		processBranchDestAddresses(branchDestAddresses, recmprCandidates);
		pastBranchDestAddresses.addAll(branchDestAddresses);	
		// The range starts at the first node that is or contains a candidate and ends at the last
		// node before the first node with a new id.
		RecompressInfo recmprInfo = getRecompressInfo(traceSeq, recmprCandidates, newIdsStart);
		NodeLinkedList.Node<Block> firstNodeToCompress;
		int firstNodeToCompressIndex;
		// With a candidate, groups in the range that hold one are expanded back into their parts
		// before compressing from the range start to the tail; without one the whole trace is
		// recompressed from the head at index 0.
		if (recmprInfo.firstNode != null) {
			firstNodeToCompress = expand(traceSeq, recmprInfo.firstNode, recmprInfo.lastNode, recmprCandidates);
			firstNodeToCompressIndex = recmprInfo.firstNodeIndex;
		} else {
			firstNodeToCompress = traceSeq.getHead();
			firstNodeToCompressIndex = 0;
		}
		compress(firstNodeToCompress, firstNodeToCompressIndex);
	}

	/**
	 * For each address, every stored instruction block whose start is below the address and whose
	 * end is above it is replaced by two blocks meeting at that address, in instrBlockMap and at
	 * every top-level node of traceSeq. Example: a block from 0x100 to 0x120 and address 0x110
	 * give blocks 0x100–0x110 and 0x110–0x120; an address equal to a block's start or end splits
	 * nothing.
	 */
	protected void processBranchDestAddresses(Set<BigInteger> branchDestAddresses, Set<Block> recmprCandidates) {
		List<InstructionBlock> blockMods = new ArrayList<InstructionBlock>();
		for (Iterator<BigInteger> addrIter = branchDestAddresses.iterator(); addrIter
				.hasNext();) {
			BigInteger splitAddr = addrIter.next();
			blockMods.clear();
			// The body runs once; matches are only collected here because changing instrBlockMap
			// while iterating its values would break the iteration.
			for (Collection<InstructionBlock> blocks = instrBlockMap.values(); blocks != null;) {
				for (Iterator<InstructionBlock> blockIter = blocks.iterator(); blockIter
				.hasNext();) {
					InstructionBlock block = blockIter.next();
					if (splitAddr.compareTo(block.getStartAddress()) > 0
							&& splitAddr
							.compareTo(block.getEndAddress()) < 0) {
						InstructionBlock rblock1 = new InstructionBlock(block.getStartAddress(), splitAddr);
						InstructionBlock rblock2 = new InstructionBlock(splitAddr, block.getEndAddress());
						// Stored as a triple (original, first half, second half) and read back
						// three at a time below.
						blockMods.add(block);
						blockMods.add(rblock1);
						blockMods.add(rblock2);
					}	
				}
				blocks = null;
			}
			for (Iterator<InstructionBlock> blockModIter = blockMods
					.iterator(); blockModIter.hasNext();) {
				InstructionBlock blockToRemove = blockModIter.next();
				InstructionBlock rblock1 = blockModIter.next();
				InstructionBlock rblock2 = blockModIter.next();
				instrBlockMap.remove(blockToRemove.getKey());
				// The first half keeps the original's id, so it still counts as an old block
				// against newIdsStart; the second half gets a new id unless a block with its key
				// is already stored, in which case that block is used.
				rblock1.setId(blockToRemove.getId());
				rblock1 = commitInstrBlock(rblock1);
				rblock2 = commitInstrBlock(rblock2);
				// Every top-level node holding the original is replaced by the two halves.
				for (NodeLinkedList.Node<Block> curBlock = traceSeq.getHead(); curBlock != null;) {
					Block traceBlock = curBlock.value;
					if (blockToRemove == traceBlock) {
						NodeLinkedList.Node<Block> nodeToRemove = curBlock;
						NodeLinkedList.Node<Block> node1 = traceSeq.addAfter(curBlock, rblock1);
						NodeLinkedList.Node<Block> node2 = traceSeq.addAfter(node1, rblock2);
						// The successor past both inserted halves is taken before unlinking, so
						// the scan neither revisits the halves nor loses its place.
						curBlock = node2.getNext();
						traceSeq.unlink(nodeToRemove);
					} else {
						curBlock = curBlock.getNext();
					}
				}
				// A split block no longer appears in the trace, so it must not stay a
				// recompression candidate.
				recmprCandidates.remove(blockToRemove);
				instrBlockMap.remove(blockToRemove);
			}
		}
	}

	/**
	 * Wraps the message in the checked ProcessingException.
	 */
	protected void processingError(String errMsg) throws ProcessingException {
		throw new ProcessingException(errMsg);
	}

	/**
	 * Result of getRecompressInfo: firstNode is null when no candidate was found, and
	 * firstNodeIndex is the position of firstNode counted in expanded blocks.
	 */
	protected static class RecompressInfo {
		public final NodeLinkedList.Node<Block> firstNode;
		public final NodeLinkedList.Node<Block> lastNode;
		public final int firstNodeIndex;

		public RecompressInfo(NodeLinkedList.Node<Block> firstNode, NodeLinkedList.Node<Block> lastNode, int firstNodeIndex) {
			this.firstNode = firstNode;
			this.lastNode = lastNode;
			this.firstNodeIndex = firstNodeIndex;
		}
	}

	/**
	 * Walks from the head and stops at the first block whose id is newIdsStart or more; lastNode
	 * ends as the node before it, or the tail. Until the first candidate is seen, firstNodeIndex
	 * adds 1 per plain block and the expanded length per group. Example: an instruction block,
	 * then a group of expanded length 4, then a candidate give firstNodeIndex 5.
	 */
	protected RecompressInfo getRecompressInfo(NodeLinkedList<Block> traceSeq, Set<Block> recmprCandidates, int newIdsStart) {
		NodeLinkedList.Node<Block> firstNode = null;
		NodeLinkedList.Node<Block> lastNode = null;
		NodeLinkedList.Node<Block> curNode = traceSeq.getHead();
		int firstNodeIndex = 0;
		boolean firstNodeFound = false;
		while (curNode != null) {
			Block block = curNode.value;
			if (block.getId() >= newIdsStart) {
				/* stop at the first block with a newly assigned id */
				break;
			}
			if (!firstNodeFound) {
				if (block instanceof BlockGroup) {
					BlockGroup blockGroup = (BlockGroup) block;
					if (blockGroup.containsOneOf(recmprCandidates)) {
						firstNode = curNode;
						firstNodeFound = true;
					}
				} else if (recmprCandidates.contains(block)) {
					firstNode = curNode;
					firstNodeFound = true;
				}
			}
			lastNode = curNode;
			if (!firstNodeFound) {
				if (block instanceof BlockGroup) {
					firstNodeIndex += ((BlockGroup)block).getExpandedLength();
				} else {
					++firstNodeIndex;
				}
			}
			curNode = curNode.getNext();
		}
		return new RecompressInfo((firstNodeFound) ? firstNode : null, lastNode, firstNodeIndex);
	}

	/**
	 * Detaches startNode through the tail into its own list so compression touches only that part,
	 * then appends the result back; startNodeIndex numbers the first detached node for the
	 * sequence pass.
	 */
	protected void compress(NodeLinkedList.Node<Block> startNode, int startNodeIndex) {
		NodeLinkedList.Node<Block> endNode = traceSeq.getTail();
		traceSeq.unlink(startNode, endNode);
		NodeLinkedList<Block> cmprList = new NodeLinkedList<Block>(startNode, endNode);
		boolean changed;
		int iterCount = 1;
		// Each round merges runs of one block first, then repeated sequences; groups made in one
		// round can themselves repeat, so rounds go on until neither pass reports a change.
		do {
			changed = false;
			changed |= compressRepeatingBlocks(cmprList);
			changed |= compressRepeatingSequences(cmprList, startNodeIndex);
		} while (changed);
		traceSeq.addToTail(cmprList);
	}

	/**
	 * Replaces each group from startNode through endNode that contains a candidate with the blocks
	 * from its expandIterator. Returns the node that now begins the range, which is the first
	 * inserted node when startNode itself was expanded.
	 */
	protected NodeLinkedList.Node<Block> expand(NodeLinkedList<Block> list, NodeLinkedList.Node<Block> startNode,
			NodeLinkedList.Node<Block> endNode, Set<Block> recmprCandidates) {
		NodeLinkedList.Node<Block> curNode = startNode;
		boolean atEnd = false;
		boolean firstNode = true;
		do {
			// endNode is tested before curNode moves on, since an expanded endNode gets unlinked.
			atEnd = (curNode == endNode);
			Block block = curNode.value;
			if (block instanceof BlockGroup) {
				BlockGroup blockGroup = (BlockGroup) block;
				if (blockGroup.containsOneOf(recmprCandidates)) {
					Iterator<Block> blockIter = blockGroup.expandIterator();
					while (blockIter.hasNext()) {
						NodeLinkedList.Node<Block> node = list.addBefore(curNode, blockIter.next());
						// Only blocks inserted for the very first node may replace startNode;
						// firstNode is cleared after the first iteration whether or not that node
						// expanded.
						if (firstNode) {
							startNode = node;
							firstNode = false;
						}
					}
					// Inserted nodes sit before curNode, so the scan continues with the node
					// unlink returns and does not revisit them.
					curNode = list.unlink(curNode);
				} else {
					curNode = curNode.getNext();
				}
			} else {
				curNode = curNode.getNext();
			}
			firstNode = false;
		} while (!atEnd);
		return startNode;
	}

	/**
	 * All instances of one repeated sequence: its content, its length and its start positions in
	 * trace-index terms.
	 */
	protected static class RepeatSequenceInfo {
		/**
		 * Kept sorted and free of duplicates by the binary-search insert and remove below.
		 */
		private final ArrayList<Integer> startPos;
		private final int length;
		private final SequenceBlock seqBlock;

		public RepeatSequenceInfo(SequenceBlock seqBlock, int length, int firstStartPos) {
			this.seqBlock = seqBlock;
			this.length = length;
			startPos = new ArrayList<Integer>();
			addStartPosition(firstStartPos);
		}

		public SequenceBlock getSequenceBlock() {
			return seqBlock;
		}

		/**
		 * Inserts at the binary-search insertion point and ignores a value already present.
		 * Example: [2, 9] plus 5: the search returns -2, so 5 goes to slot 1, giving [2, 5, 9].
		 */
		public void addStartPosition(int startPosToAdd) {
			int index = Collections.binarySearch(startPos, startPosToAdd);
			if (index < 0) {
				startPos.add(-index-1, startPosToAdd);
			}
		}

		public void removeStartPosition(int startPosToRemove) {
			int index = Collections.binarySearch(startPos, startPosToRemove);
			if (index >= 0) {
				startPos.remove(index);
			}
		}

		public boolean hasStartPosition(int startPosToCheck) {
			return Collections.binarySearch(startPos, startPosToCheck) >= 0;
		}

		/**
		 * Returns the live list; callers remove through its iterator, which changes this info
		 * directly.
		 */
		public List<Integer> getStartPositions() {
			return startPos;
		}

		public int getInstanceCount() {
			return startPos.size();
		}

		public int getLength() {
			return length;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("length=");
			str.append(length);
			str.append(",starting positions=[");
			for (Iterator<Integer> iter = startPos.iterator(); iter.hasNext(); ) {
				str.append(iter.next());
				if (iter.hasNext()) {
					str.append(", ");
				}
			}
			str.append("]");
			return str.toString();
		}
	}

	/**
	 * One entry per trace position covered by one instance: startPos is the instance's first
	 * position and posInSeq is this position's offset inside it.
	 */
	protected static class RepeatSequenceBlockInfo {
		private final int startPos;
		private final int posInSeq;
		private final RepeatSequenceInfo seqInfo;

		public RepeatSequenceBlockInfo(int startPos, int posInSeq, RepeatSequenceInfo seqInfo) {
			this.startPos = startPos;
			this.posInSeq = posInSeq;
			this.seqInfo = seqInfo;
		}

		public int getStartPosition() {
			return startPos;
		}

		public int getPosInSequence() {
			return posInSeq;
		}

		public RepeatSequenceInfo getSequenceInfo() {
			return seqInfo;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("startPos=");
			str.append(startPos);
			str.append(",posInSeq=");
			str.append(posInSeq);
			str.append(",");
			str.append(seqInfo.toString());
			return str.toString();
		}
	}

	/**
	 * Finds repeated multi-block sequences and replaces their instances with groups. Reports a
	 * change whenever enumeration found any repeat, even if splitting and pruning later leave
	 * nothing to replace.
	 */
	protected boolean compressRepeatingSequences(NodeLinkedList<Block> list, int firstIndex) {
		boolean changed = false;
		if (list.size() == 0) {
			return changed;
		}
		// Makes list positions start at firstIndex, the numbering used by allBlockInfo and by all
		// start positions.
		list.setIndexOffset(-firstIndex);
		RepeatingSequencesInfo allSeqInfo = enumerateRepeatingSequences(list, firstIndex);
		changed = (allSeqInfo.seqMap.size() > 0);
		int index;
		// processRepeatingSequenceBlock may return an earlier index after splitting, so positions
		// are revisited until the scan passes the end.
		for (index = firstIndex; index < allSeqInfo.allBlockInfo.size();) {
			index = processRepeatingSequenceBlock(allSeqInfo, index);
		}
		pruneRedundantRepeatSequences(allSeqInfo);
		doRepeatingSequencesCompression(allSeqInfo);
		return changed;
	}

	/**
	 * State shared by the sequence pass: allBlockInfo holds, per trace position, entries for every
	 * instance covering it, and seqMap maps sequence content to its instance info.
	 */
	protected static final class RepeatingSequencesInfo {
		public final List<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo;
		public final HashMap<SequenceBlock, RepeatSequenceInfo> seqMap;
		public final NodeLinkedList<Block> traceSeq;
		public final int firstIndex;

		public RepeatingSequencesInfo(List<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
				HashMap<SequenceBlock, RepeatSequenceInfo> seqMap,
				NodeLinkedList<Block> traceSeq,
				int firstIndex) {
			this.allBlockInfo = allBlockInfo;
			this.seqMap = seqMap;
			this.traceSeq = traceSeq;
			this.firstIndex = firstIndex;
		}
	}

	/**
	 * Compares each eligible start node with every node two or more places later; at each equal
	 * pair the longest common run is measured, and runs of two or more blocks are recorded per
	 * length. Example: A B A B with firstIndex 0 gives the sequence A B at positions 0 and 2.
	 */
	@SuppressWarnings("unchecked")
	protected RepeatingSequencesInfo enumerateRepeatingSequences(NodeLinkedList<Block> traceSeq, int firstIndex) {
		// Holds the tail and the two nodes before it, each falling back to the later node when the
		// list is too short.
		NodeLinkedList.Node<Block>[] lastNodes = new NodeLinkedList.Node[3];
		{
			lastNodes[0] = traceSeq.getTail();
			for (int i = 1; i < lastNodes.length; i++) {
				NodeLinkedList.Node<Block> prev = lastNodes[i-1].getPrev();
				lastNodes[i] = (prev != null) ? prev : lastNodes[i-1];
			}
		}
		// Sized to the list and filled with nulls so every position can be read and set;
		// per-position lists are created when first needed.
		List<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo =
				new OffsetArrayList<NodeLinkedList<RepeatSequenceBlockInfo>>(-firstIndex, traceSeq.size());
		for (int i = 0; i < traceSeq.size(); i++) {
			allBlockInfo.add(null);
		}
		HashMap<SequenceBlock, RepeatSequenceInfo> seqMap = new HashMap<SequenceBlock, RepeatSequenceInfo>();
		NodeLinkedList.Node<Block> seqStart = traceSeq.getHead();
		int seqStartIndex = firstIndex;
		List<SequenceBlock> sequences = new ArrayList<SequenceBlock>();
		// With three or fewer nodes lastNodes[2] is the head, so nothing is enumerated.
		while (seqStart != lastNodes[2]) {
			// Only instruction blocks and instruction groups start sequences.
			if ( (seqStart.value.getType() == BlockType.INSTRUCTION)
					|| (seqStart.value.getType() == BlockType.INSTRUCTION_GROUP) ) {
				sequences.clear();
				NodeLinkedList.Node<Block> seqStart2;
				int seqStart2Index;
				// Starting at the very next node would stop the match at once with length 1, which
				// is discarded.
				seqStart2 = seqStart.getNext().getNext();
				seqStart2Index = seqStartIndex + 2;
				ArrayList<RepeatSequenceInfo> seqInfos = new ArrayList<RepeatSequenceInfo>();
				NodeLinkedList.Node<Block> startOfFirstMatch = null;
				// A match starting at the tail would have length 1, so the tail is never tried.
				while (seqStart2 != null && seqStart2 != lastNodes[0]) {
					if (seqStart.value == seqStart2.value) {
						int matchLength = matchMaximalRepeatingSequence(seqStart, seqStart2, startOfFirstMatch);
						if (matchLength > 1) { /* sequences of length 1 are not considered */
							if (startOfFirstMatch == null) {
								/* remember the start of the first match; later matches
								 * are not extended past it */
								startOfFirstMatch = seqStart2;
							}
							// Slot k of seqInfos holds this start's sequence of length k+2;
							// missing slots are padded with nulls.
							seqInfos.ensureCapacity(matchLength-2+1);
							for (; (matchLength-2) >= seqInfos.size(); ) {
								seqInfos.add(null);
							}
							RepeatSequenceInfo seqInfo = seqInfos.get(matchLength-2);
							if (seqInfo == null) {
								// The first instance of a length for this start reuses the seqMap
								// entry for equal content when another start already found it.
								Block[] seqBlocks = new Block[matchLength];
								NodeLinkedList.Node<Block> curNode = seqStart;
								for (int i = 0; i < matchLength; i++) {
									seqBlocks[i] = curNode.value;
									curNode = curNode.getNext();
								}
								SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
								seqInfo = seqMap.get(seqBlock);
								if (seqInfo == null) {
									seqInfo = new RepeatSequenceInfo(seqBlock, matchLength, seqStartIndex);
									seqMap.put(seqBlock, seqInfo);
								} else {
									seqInfo.addStartPosition(seqStartIndex);
								}
							}
							seqInfos.set(matchLength-2, seqInfo);
							// The second copy's start is recorded on every match, including
							// repeats of a length already seen.
							seqInfo.addStartPosition(seqStart2Index);
						}
					}
					seqStart2 = seqStart2.getNext();
					++seqStart2Index;
				}
				// Once all matches for this start are known, each instance of each length is
				// entered into allBlockInfo once; findRepeatingSequence skips instances already
				// entered.
				for (int seqInfoIndex = 0; seqInfoIndex < seqInfos.size(); seqInfoIndex++) {
					RepeatSequenceInfo seqInfo = seqInfos.get(seqInfoIndex);
					if (seqInfo != null) {
						for (Iterator<Integer> startPosIter = seqInfo.getStartPositions().iterator();
								startPosIter.hasNext(); ) {
							int startPos = startPosIter.next();
							if (findRepeatingSequence(allBlockInfo, startPos, seqInfo.getLength()) == null) {
								fillInRepeatingSequenceBlockInfo(allBlockInfo, startPos, seqInfo);
							}
							// Each start of a longer sequence also becomes a start of every
							// shorter sequence found for this start, because the shorter one is
							// its prefix.
							for (int shorterSeqIndex = 0; shorterSeqIndex < seqInfoIndex; shorterSeqIndex++) {
								RepeatSequenceInfo shorterSeqInfo = seqInfos.get(shorterSeqIndex);
								if (shorterSeqInfo != null) {
									if (findRepeatingSequence(allBlockInfo, startPos, shorterSeqInfo.getLength()) == null) {
										fillInRepeatingSequenceBlockInfo(allBlockInfo, startPos, shorterSeqInfo);
									}
									shorterSeqInfo.addStartPosition(startPos);
								}
							}
						}
					}
				}
			}
			seqStart = seqStart.getNext();
			++seqStartIndex;
		}
		return new RepeatingSequencesInfo(allBlockInfo, seqMap, traceSeq, firstIndex);
	}

	/**
	 * Measures how far the run from seqStart1 matches the run from seqStart2, counting the equal
	 * first blocks as 1. It stops when the first run reaches seqStart2 (no overlap) or
	 * startOfFirstMatch, at the list end, at unequal blocks, at a block equal to the one before
	 * it, or at a block that is neither an instruction block nor an instruction group.
	 */
	protected int matchMaximalRepeatingSequence(NodeLinkedList.Node<Block> seqStart1, NodeLinkedList.Node<Block> seqStart2,
			NodeLinkedList.Node<Block> startOfFirstMatch) {
		int matchLength = 1;
		NodeLinkedList.Node<Block> seq1 = seqStart1.getNext();
		NodeLinkedList.Node<Block> seq2 = seqStart2.getNext();
		Block prevBlock = seqStart1.value;
		while (	seq1 != seqStart2
				&& seq1 != startOfFirstMatch
				&& seq2 != null
				&& (seq1.value == seq2.value)
				&& (seq1.value != prevBlock)
				&& ( (seq1.value.getType() == BlockType.INSTRUCTION)
						|| (seq1.value.getType() == BlockType.INSTRUCTION_GROUP) ) ) {
			matchLength++;
			prevBlock = seq1.value;
			seq1 = seq1.getNext();
			seq2 = seq2.getNext();
		}
		return matchLength;
	}

	/**
	 * Appends an entry to each position from startIndex through startIndex+length-1, recording
	 * that position's offset inside the instance.
	 */
	protected void fillInRepeatingSequenceBlockInfo(List<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
			int startIndex, RepeatSequenceInfo seqInfo) {
		int endIndex = startIndex + seqInfo.getLength();
		for (int index = startIndex, pos = 0; index < endIndex; index++, pos++) {
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allBlockInfo.get(index);
			if (blockInfo == null) {
				blockInfo = new NodeLinkedList<RepeatSequenceBlockInfo>();
				allBlockInfo.set(index, blockInfo);
			}
			blockInfo.addToTail(new RepeatSequenceBlockInfo(startIndex, pos, seqInfo));
		}
	}

	/**
	 * Checks every instance starting at startIndex for partial overlaps; returns startIndex+1, or
	 * the smallest start of an instance removed by splitting when that is smaller, so the caller
	 * rescans from there.
	 */
	protected int processRepeatingSequenceBlock(RepeatingSequencesInfo allSeqInfo, int startIndex) {
		int nextIndex = startIndex+1;
		NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList;
		try {
			seqBlockInfoList = allSeqInfo.allBlockInfo.get(startIndex);
		} catch (ArrayIndexOutOfBoundsException e) {
			int x = 5;
			// Logs the requested index and the list's offset before rethrowing the out-of-range
			// error.
			Logger.debug("startIndex=" + startIndex + " offset=" + ((OffsetArrayList)allSeqInfo.allBlockInfo).indexOffset);
			throw e;
		}
		if (seqBlockInfoList != null) {
			for (NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfo = seqBlockInfoList.getHead();
					seqBlockInfo != null;
					seqBlockInfo = seqBlockInfo.getNext()) {
				if (seqBlockInfo.value.getPosInSequence() == 0) {
					List<Integer> splitStartPositions = checkRepeatingSequenceOverlaps(allSeqInfo, seqBlockInfo.value);
					for (Iterator<Integer> iter = splitStartPositions.iterator(); iter.hasNext(); ) {
						int startPos = iter.next();
						if (startPos < nextIndex) {
							nextIndex = startPos;
						}
					}
				}
			}
		}
		return nextIndex;
	}

	/**
	 * Resolves partial overlaps between one instance S and instances of other sequences by
	 * splitting the other sequence at a boundary of S; returns the start positions of instances
	 * removed by those splits.
	 */
	protected List<Integer> checkRepeatingSequenceOverlaps(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceBlockInfo seqBlockToCheckInfo) {
		RepeatSequenceInfo seqToCheckInfo = seqBlockToCheckInfo.getSequenceInfo();
		List<Integer> splitStartPositions = new ArrayList<Integer>();
		NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList = allSeqInfo.allBlockInfo.get(seqBlockToCheckInfo.getStartPosition());
		NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode = seqBlockInfoList.getHead();
		while (seqBlockInfoNode != null) {
			RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
			RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
			if (seqToCheckInfo != seqInfo) {
				// An instance that starts before S and ends inside it, before S's end, is split at
				// its offset of S's start, so its first part ends just before S.
				if (seqBlockInfo.getStartPosition() < seqBlockToCheckInfo.getStartPosition()
						&& seqBlockInfo.getStartPosition() + seqInfo.getLength() < seqBlockToCheckInfo.getStartPosition() + seqToCheckInfo.getLength()) {
					NodeLinkedList.Node<RepeatSequenceBlockInfo> nextNode = seqBlockInfoNode.getNext();
					List<Integer> thisSplitStartPositions = splitRepeatingSequence(allSeqInfo, seqToCheckInfo, seqBlockInfo, seqBlockInfo.getPosInSequence());
					splitStartPositions.addAll(thisSplitStartPositions);
					// When the current entry was the last, scanning resumes at the list's tail
					// only if instances were removed, because fillInRepeatingSequenceBlockInfo
					// appends new entries at the tail.
					seqBlockInfoNode = ((nextNode != null) ? nextNode
							: ((thisSplitStartPositions.size() > 0) ? seqBlockInfoList.getTail() : null));
				} else {
					seqBlockInfoNode = seqBlockInfoNode.getNext();
				}
			} else {
				seqBlockInfoNode = seqBlockInfoNode.getNext();
			}
		}
		// The second pass reads S's last position to find instances that start inside S and run
		// past its end.
		seqBlockInfoList = allSeqInfo.allBlockInfo.get(seqBlockToCheckInfo.getStartPosition()
				+ seqBlockToCheckInfo.getSequenceInfo().getLength() - 1);
		seqBlockInfoNode = seqBlockInfoList.getHead();
		while (seqBlockInfoNode != null) {
			RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
			RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
			if (seqInfo != seqToCheckInfo) {
				if (seqBlockInfo.getStartPosition() > seqBlockToCheckInfo.getStartPosition()
						&& seqBlockInfo.getStartPosition() + seqInfo.getLength() > seqBlockToCheckInfo.getStartPosition() + seqToCheckInfo.getLength()) {
					// Such an instance is split only if its sequence has fewer instances than S's,
					// or as many and no greater length; otherwise both are kept here.
					if (seqInfo.getInstanceCount() < seqToCheckInfo.getInstanceCount()
							|| (seqInfo.getInstanceCount() == seqToCheckInfo.getInstanceCount() && seqInfo.getLength() <= seqToCheckInfo.getLength())) {
						NodeLinkedList.Node<RepeatSequenceBlockInfo> nextNode = seqBlockInfoNode.getNext();
						// Splits right after S's last position. Example: S at 4 with length 3 and
						// T at 5 with length 4: at position 6 T's offset is 1, so T splits at 2
						// into positions 5–6 and 7–8.
						List<Integer> thisSplitStartPositions = splitRepeatingSequence(allSeqInfo, seqToCheckInfo, seqBlockInfo, seqBlockInfo.getPosInSequence()+1);
						splitStartPositions.addAll(thisSplitStartPositions);
						seqBlockInfoNode = ((nextNode != null) ? nextNode
								: ((thisSplitStartPositions.size() > 0) ? seqBlockInfoList.getTail() : null));
					} else {
						seqBlockInfoNode = seqBlockInfoNode.getNext();
					}
				} else {
					seqBlockInfoNode = seqBlockInfoNode.getNext();
				}
			} else {
				seqBlockInfoNode = seqBlockInfoNode.getNext();
			}
		}
		return splitStartPositions;
	}

	/**
	 * Splits the entry's sequence at splitIndex: for each instance, the prefix and suffix are
	 * recorded as sequences where they hold two or more blocks. An instance is removed when
	 * exactly one of its ends lies inside an instance of the sequence causing the split. Returns
	 * the removed start positions.
	 */
	protected List<Integer> splitRepeatingSequence(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceInfo seqCausingSplitInfo,
			RepeatSequenceBlockInfo seqBlockToSplitInfo, int splitIndex) {
		RepeatSequenceInfo seqToSplitInfo = seqBlockToSplitInfo.getSequenceInfo();
		int splitLengthFirst = seqToSplitInfo.getLength();
		// Example: length 5 split at 1 keeps only a suffix of 4; split at 2 gives parts of 2 and
		// 3.
		boolean splitFirst = splitIndex >= 2;
		boolean splitSecond = seqToSplitInfo.getLength()-splitIndex >= 2;

		List<Integer> seqStartPositions = seqToSplitInfo.getStartPositions();
		int startPosCount = seqStartPositions.size();
		List<Integer> splitStartPositions = new ArrayList<Integer>();
		// Every instance gets its parts recorded, not only the overlapping one, so the parts stay
		// available as sequences.
		for (Iterator<Integer> startPosIter = seqStartPositions.iterator(); startPosIter.hasNext(); ) {
			int seqToSplitStartIndex = startPosIter.next();
			if (splitFirst) {
				int seqStartIndex = seqToSplitStartIndex;
				int seqLength = splitIndex;
				NodeLinkedList.Node<RepeatSequenceBlockInfo> splitSeqBlockInfoNode = findRepeatingSequence(
						allSeqInfo.allBlockInfo, seqStartIndex, seqLength);
				if (splitSeqBlockInfoNode == null) {
					RepeatSequenceInfo seqInfo = getRepeatSequenceInfo(allSeqInfo, seqStartIndex, seqLength);
					fillInRepeatingSequenceBlockInfo(allSeqInfo.allBlockInfo, seqStartIndex, seqInfo);
				}
			}
			if (splitSecond) {
				int seqStartIndex = seqToSplitStartIndex+splitIndex;
				int seqLength = seqToSplitInfo.getLength()-splitIndex;
				NodeLinkedList.Node<RepeatSequenceBlockInfo> splitSeqInfoNode =
						findRepeatingSequence(allSeqInfo.allBlockInfo, seqStartIndex, seqLength);
				if (splitSeqInfoNode == null) {
					RepeatSequenceInfo seqInfo = getRepeatSequenceInfo(allSeqInfo, seqStartIndex, seqLength);
					fillInRepeatingSequenceBlockInfo(allSeqInfo.allBlockInfo, seqStartIndex, seqInfo);
				}
			}
			// The causing sequence's instances are looked up at this instance's first position,
			// then at its last if the first did not decide it.
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allSeqInfo.allBlockInfo.get(seqToSplitStartIndex);
			NodeLinkedList.Node<RepeatSequenceBlockInfo> curSeqBlockInfoNode = blockInfo.getHead();
			boolean split = false;
			while (curSeqBlockInfoNode != null && !split) {
				if (curSeqBlockInfoNode.value.getSequenceInfo() == seqCausingSplitInfo) {
					RepeatSequenceBlockInfo seqBlockInfo = curSeqBlockInfoNode.value;
					boolean startIn = seqToSplitStartIndex >= seqBlockInfo.getStartPosition()
							&& seqToSplitStartIndex < seqBlockInfo.getStartPosition() + seqCausingSplitInfo.getLength();
					int seqToSplitEnd = seqToSplitStartIndex + seqToSplitInfo.getLength() - 1;
					boolean endIn = seqToSplitEnd >= seqBlockInfo.getStartPosition()
							&& seqToSplitEnd < seqBlockInfo.getStartPosition() + seqCausingSplitInfo.getLength();
					// startIn != endIn means only one end of this instance lies inside that
					// instance of the causing sequence; an instance fully inside or fully outside
					// it is kept.
					if (startIn != endIn) {
						removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo, seqToSplitStartIndex);
						startPosIter.remove();
						splitStartPositions.add(seqToSplitStartIndex);
						split = true;
					}
				}
				curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}
			blockInfo = allSeqInfo.allBlockInfo.get(seqToSplitStartIndex + seqToSplitInfo.getLength() - 1);
			curSeqBlockInfoNode = blockInfo.getHead();
			while (curSeqBlockInfoNode != null && !split) {
				if (curSeqBlockInfoNode.value.getSequenceInfo() == seqCausingSplitInfo) {
					RepeatSequenceBlockInfo seqBlockInfo = curSeqBlockInfoNode.value;
					boolean startIn = seqToSplitStartIndex >= seqBlockInfo.getStartPosition()
							&& seqToSplitStartIndex < seqBlockInfo.getStartPosition() + seqCausingSplitInfo.getLength();
					int seqToSplitEnd = seqToSplitStartIndex + seqToSplitInfo.getLength() - 1;
					boolean endIn = seqToSplitEnd >= seqBlockInfo.getStartPosition()
							&& seqToSplitEnd < seqBlockInfo.getStartPosition() + seqCausingSplitInfo.getLength();
					if (startIn != endIn) {
						removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo, seqToSplitStartIndex);
						startPosIter.remove();
						splitStartPositions.add(seqToSplitStartIndex);
						split = true;
					}
				}
				curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}
		}
		/* force the case with only one start position left to be incompressible */
		if (seqStartPositions.size() == 1) {
			int startPos = seqStartPositions.get(0);
			removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo, startPos);
			seqStartPositions.remove(0);
			splitStartPositions.add(startPos);
		}
		return splitStartPositions;
	}

	/**
	 * Unlinks one instance's entries from every position it covers; the start must still be listed
	 * in seqInfo, else IllegalStateException. Removing the start from seqInfo is left to the
	 * caller.
	 */
	protected void removeRepeatingSequenceInstance(List<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo, RepeatSequenceInfo seqInfo, int startPos) {
		if (!seqInfo.getStartPositions().contains(startPos)) {
			throw new IllegalStateException(
					"Start position of sequence not found in the sequence information list. ("
							+ seqInfo + ")");
		}
		for (int i = 0; i < seqInfo.getLength(); i++) {
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allBlockInfo.get(startPos + i);
			for (NodeLinkedList.Node<RepeatSequenceBlockInfo> curSeqBlockInfoNode = blockInfo.getHead();
					curSeqBlockInfoNode != null; curSeqBlockInfoNode = curSeqBlockInfoNode.getNext()) {
				if (curSeqBlockInfoNode.value.getSequenceInfo() == seqInfo && curSeqBlockInfoNode.value.getPosInSequence() == i) {
					blockInfo.unlink(curSeqBlockInfoNode);
					break;
				}
			}			
		}
	}

	/**
	 * Returns the entry that begins a sequence of the given length at index; length alone
	 * identifies it, because the trace content from index fixes the sequence.
	 */
	protected NodeLinkedList.Node<RepeatSequenceBlockInfo> findRepeatingSequence(List<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
			int index,
			int length) {
		NodeLinkedList<RepeatSequenceBlockInfo> blockSeqInfoList = allBlockInfo.get(index);
		if (blockSeqInfoList != null) {
			for (NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode = blockSeqInfoList.getHead();
					seqBlockInfoNode != null; seqBlockInfoNode = seqBlockInfoNode.getNext()) {
				if (seqBlockInfoNode.value.getPosInSequence() == 0 && seqBlockInfoNode.value.getSequenceInfo().getLength() == length) {
					return seqBlockInfoNode;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the content of the trace run at seqStartIndex and returns the seqMap entry for equal
	 * content, creating it or adding seqStartIndex to it.
	 */
	protected RepeatSequenceInfo getRepeatSequenceInfo(RepeatingSequencesInfo allSeqInfo, int seqStartIndex, int seqLength) {
		Block[] seqBlocks = new Block[seqLength];
		NodeLinkedList.Node<Block> curBlock = allSeqInfo.traceSeq.getNodeAt(seqStartIndex);
		for (int i = 0; i < seqBlocks.length; i++) {
			seqBlocks[i] = curBlock.value;
			curBlock = curBlock.getNext();
		}
		SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
		RepeatSequenceInfo seqInfo = allSeqInfo.seqMap.get(seqBlock);
		if (seqInfo == null) {
			seqInfo = new RepeatSequenceInfo(seqBlock, seqLength, seqStartIndex);
			allSeqInfo.seqMap.put(seqBlock, seqInfo);
		} else {
			seqInfo.addStartPosition(seqStartIndex);
		}
		return seqInfo;
	}

	/**
	 * Drops sequences with no instances left. Also drops a sequence whose first instance lies
	 * inside another sequence's instance when its other instances all sit at the same offset
	 * inside that sequence's instances. Example: B C at 1 and 6 beside A B C at 0 and 5: offset
	 * -1, and 6-1=5 starts A B C, so B C goes.
	 */
	protected void pruneRedundantRepeatSequences(RepeatingSequencesInfo allSeqInfo) {
		for (Iterator<RepeatSequenceInfo> seqIter = allSeqInfo.seqMap.values().iterator(); seqIter.hasNext();) {
			RepeatSequenceInfo seqToCheckInfo = seqIter.next();
			List<Integer> seqToCheckStartPositions = seqToCheckInfo.getStartPositions();
			boolean removeSeq = true;
			if (seqToCheckStartPositions.size() > 0) {
				removeSeq = false;
				int firstStartPos = seqToCheckStartPositions.get(0);
				NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList = allSeqInfo.allBlockInfo.get(firstStartPos);
				for (NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode = seqBlockInfoList.getHead();
						!removeSeq && seqBlockInfoNode != null;
						seqBlockInfoNode = seqBlockInfoNode.getNext()) {
					RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
					RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
					// The other instance must cover through the end of this sequence's first
					// instance.
					if (seqBlockInfo.getSequenceInfo() != seqToCheckInfo
							&& (firstStartPos + seqToCheckInfo.getLength()
									<= seqBlockInfo.getStartPosition() + seqInfo.getLength())) {
						if (isRepeatSequenceRedundantWith(allSeqInfo, seqToCheckInfo, seqInfo,
								seqBlockInfo.getStartPosition() - firstStartPos)) {
							removeSeq = true;
						}
					}
				}
			}
			// A removed sequence loses its first-position entry at each start and leaves seqMap
			// through the iterator.
			if (removeSeq) {
				for (Iterator<Integer> startPosIter = seqToCheckStartPositions.iterator();
						startPosIter.hasNext();) {
					int startPos = startPosIter.next();
					NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
							findRepeatingSequence(allSeqInfo.allBlockInfo, startPos, seqToCheckInfo.getLength());
					allSeqInfo.allBlockInfo.get(startPos).unlink(seqBlockInfoNode);
				}
				seqIter.remove();
			}
		}
	}

	/**
	 * True when every start of seqInfo1 after its first, moved by startPosOffset, is a start of
	 * seqInfo2; the first start is skipped because the caller already matched it.
	 */
	protected boolean isRepeatSequenceRedundantWith(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceInfo seqInfo1, RepeatSequenceInfo seqInfo2,
			int startPosOffset) {
		List<Integer> startPositions1 = seqInfo1.getStartPositions();
		Iterator<Integer> startPos1Iter = startPositions1.iterator();
		startPos1Iter.next(); /* skip first start position */
		while (startPos1Iter.hasNext()) {
			int startPos1 = startPos1Iter.next();
			int startPos2 = startPos1 + startPosOffset;
			if (!seqInfo2.hasStartPosition(startPos2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds groups shortest sequence first, so a longer sequence's group can reuse groups already
	 * marked inside it; each start records the group and its length, a longer sequence overwriting
	 * a shorter one at the same start. The trace is then walked once, replacing each marked run
	 * with its group and skipping the positions it covered.
	 */
	protected void doRepeatingSequencesCompression(RepeatingSequencesInfo allSeqInfo) {
		List<SequenceBlock> seqBlocks = new ArrayList<SequenceBlock>(allSeqInfo.seqMap.keySet());
		Collections.sort(seqBlocks, new Comparator<SequenceBlock>() {
			@Override
			public int compare(SequenceBlock seqBlock1,
					SequenceBlock seqBlock2) {
				return seqBlock1.getLength() - seqBlock2.getLength();
			}
		});
		// Both arrays are indexed by position minus firstIndex.
		BlockGroup[] newBlockGroups = new BlockGroup[allSeqInfo.traceSeq.size()];
		int[] newBlockGroupsLength = new int[allSeqInfo.traceSeq.size()];
		for (Iterator<SequenceBlock> seqBlockIter = seqBlocks.iterator(); seqBlockIter.hasNext(); ) {
			SequenceBlock seqBlockKey = seqBlockIter.next();
			RepeatSequenceInfo seqInfo = allSeqInfo.seqMap.get(seqBlockKey);
			BlockGroup blockGroup = composeSequenceBlock(allSeqInfo, newBlockGroups, newBlockGroupsLength,
					seqInfo.getStartPositions().get(0), seqBlockKey.getLength());
			if (blockGroup != null) {
				// Drops the reference taken while composing; one reference is added back for each
				// placement below.
				blockGroup.decrRefCount();
				for (Iterator<Integer> startPosIter = seqInfo.getStartPositions().iterator();
						startPosIter.hasNext(); ) {
					int startPos = startPosIter.next();
					newBlockGroups[startPos - allSeqInfo.firstIndex] = blockGroup;
					newBlockGroupsLength[startPos - allSeqInfo.firstIndex] = seqBlockKey.getLength();
				}
			}			
		}
		NodeLinkedList.Node<Block> curTraceSeqNode = allSeqInfo.traceSeq.getHead();
		int index = 0;
		while (index < newBlockGroups.length) {
			if (newBlockGroups[index] == null) {
				curTraceSeqNode = curTraceSeqNode.getNext();
				index++;
			} else {
				// Example: A B A B with A B at 0 and 2 becomes G G here, which the next
				// compressRepeatingBlocks pass in compress turns into one repeat group of G.
				newBlockGroups[index].incrRefCount();
				allSeqInfo.traceSeq.addBefore(curTraceSeqNode, newBlockGroups[index]);
				int seqLength = newBlockGroupsLength[index];
				// Removes seqLength nodes from curTraceSeqNode on and continues with the node
				// unlink returns.
				curTraceSeqNode = allSeqInfo.traceSeq.unlink(curTraceSeqNode, seqLength);
				index += seqLength;
			}
		}
	}

	/**
	 * Assembles the run at startIndex, taking a group already marked at a position in place of the
	 * blocks it covers, then merges adjacent repeats. Several remaining blocks become a new
	 * sequence group, while a single one is cast to BlockGroup and interned. The returned group
	 * carries one new reference.
	 */
	protected BlockGroup composeSequenceBlock(RepeatingSequencesInfo allSeqInfo,
			BlockGroup[] newBlockGroups, int[] newSeqBlocksLength,
			int startIndex, int length) {
		NodeLinkedList<Block> blocks = new NodeLinkedList<Block>();
		NodeLinkedList.Node<Block> curBlock = allSeqInfo.traceSeq.getNodeAt(startIndex);
		int endIndex = startIndex + length;
		Block prevBlock = null;
		int index = startIndex;
		while (index < endIndex) {
			int arrayIndex = index-allSeqInfo.firstIndex;
			Block blockToAdd;
			if (newBlockGroups[arrayIndex] != null) {
				blockToAdd = newBlockGroups[arrayIndex];
				int seqLength = newSeqBlocksLength[arrayIndex];
				for (int i = 0; i < seqLength; i++) {
					curBlock = curBlock.getNext();
				}
				index += seqLength;
			} else {
				blockToAdd = curBlock.value;
				index++;
				curBlock = curBlock.getNext();
			}
			blocks.addToTail(blockToAdd);
			prevBlock = blockToAdd;
		}
		compressRepeatingBlocks(blocks);
		if (blocks.size() != 1) {
			Block blocksArray[] = new Block[blocks.size()];
			NodeLinkedList.Node<Block> curNode = blocks.getHead();
			for (int i = 0; i < blocksArray.length; i++) {
				blocksArray[i] = curNode.value;
				curNode = curNode.getNext();
			}
			return getBlockGroup(new SequenceBlock(blocksArray));
		} else {
			return getBlockGroup((BlockGroup) blocks.getHead().value);
		}
	}

	/**
	 * Returns the stored group equal to the argument, or stores the argument and gives it the next
	 * id if it has none; the returned group's reference count is raised by one.
	 */
	protected BlockGroup getBlockGroup(BlockGroup blockGroup) {
		BlockGroup existingBlockGroup = blockGroups.get(blockGroup);
		if (existingBlockGroup != null) {
			blockGroup = existingBlockGroup;
		} else {
			blockGroups.put(blockGroup, blockGroup);
			if (blockGroup.getId() < 0) {
				blockGroup.setId(nextBlockId++);
			}
		}
		blockGroup.incrRefCount();
		return blockGroup;
	}

	/**
	 * Merges runs of one block into interned repeat groups and grows existing repeat groups by
	 * adjacent plain copies of their block and adjacent repeat groups of it. Example: A A A B
	 * becomes R(A,3) B; A, R(A,3), A, R(A,2) becomes R(A,7).
	 */
	protected boolean compressRepeatingBlocks(NodeLinkedList<Block> list) {
		boolean changed = false;
		NodeLinkedList.Node<Block> curNode = list.getHead();
		Block prevBlock = null;
		while (curNode != null) {
			if (curNode.value instanceof RepeatBlock) {
				Block blockToRepeat = ((RepeatBlock) curNode.value).getBlock();
				int repeatCount = ((RepeatBlock) curNode.value).getRepeatCount();
				NodeLinkedList.Node<Block> firstNode = curNode.getPrev();
				// Counts plain copies of the repeated block directly before the repeat group.
				while (firstNode != null && firstNode.value == blockToRepeat) {
					firstNode = firstNode.getPrev();
					repeatCount++;
				}
				firstNode = (firstNode != null) ? firstNode.getNext() : list.getHead();
				NodeLinkedList.Node<Block> lastNode = curNode.getNext();
				// Going forward, plain copies and other repeat groups of the same block both add
				// to the count.
				while (lastNode != null) {
					if (lastNode.value == blockToRepeat) {
						repeatCount++;
					} else if ( (lastNode.value instanceof RepeatBlock)
							&& (((RepeatBlock) lastNode.value).getBlock() == blockToRepeat)) {
						repeatCount += ((RepeatBlock) lastNode.value).getRepeatCount();
					} else {
						break;
					}
					lastNode = lastNode.getNext();
				}
				lastNode = (lastNode != null) ? lastNode.getPrev() : list.getTail();
				curNode = lastNode.getNext();
				// Equal first and last nodes mean nothing adjacent matched, so the group stays as
				// is.
				if (firstNode != lastNode) {
					changed = true;
					RepeatBlock repeatBlock = new RepeatBlock(blockToRepeat, repeatCount);
					repeatBlock = (RepeatBlock) getBlockGroup(repeatBlock);
					list.unlink(firstNode, lastNode);
					list.addBefore(curNode, repeatBlock);
				}
			} else if (curNode.value == prevBlock) {
				changed = true;
				NodeLinkedList.Node<Block> repeatStartNode = curNode.getPrev();
				// The previous node and this one already make two copies.
				int repeatCount = 2;
				curNode = curNode.getNext();
				while (curNode != null && curNode.value == prevBlock) {
					repeatCount++;
					curNode = curNode.getNext();
				}
				RepeatBlock repeatBlock = new RepeatBlock(prevBlock, repeatCount);
				repeatBlock = (RepeatBlock) getBlockGroup(repeatBlock);
				list.addBefore(repeatStartNode, repeatBlock);
				// The run ends just before curNode, or at the tail when it reached the list end.
				list.unlink(repeatStartNode, (curNode != null) ? curNode.getPrev() : list.getTail());
			} else {
				// Repeat groups take the first branch, so prevBlock only ever holds plain blocks;
				// a copy after a repeat group is merged when that group is scanned.
				prevBlock = curNode.value;
				curNode = curNode.getNext();
			}
		}
		return changed;
	}
}

package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import monitor.architecture.generic.debugger.Debugger;
import monitor.globals.Globals;
import monitor.systeminfo.ProcessorComponent;

/**
 * The cache behind Memory. Words are kept in blocks of bytesPerBlock bytes; when more than
 * maxMemoryBlocks blocks are cached, the least recently used block is dropped. Within a cached
 * word the byte at the lowest address is the least significant. Negative words are markers
 * (Memory.UNMAPPED_VALUE, Memory.INVALID_VALUE) and are kept whole.
 * 
 * Each block may hold a reference image, the values at the last DO_DIFF, against which the diff
 * iterators compare. All methods are thread-safe.
 */
public class MemoryCollection
{
  final int bytesPerBlock;
  final BigInteger bytesPerBlockBI;
  final BigInteger wordSizeBI;

  protected final Debugger debugger;
  protected final int maxMemoryBlocks;
  protected final int wordSize;
  protected final int wordsPerBlock;
  private final LinkedHashMap<BigInteger, MemoryBlock> blocks;

  /**
   * One cached block. A null word has never been read.
   */
  private static final class MemoryBlock
  {
    BigInteger[] words;
    boolean[] requery;
    /** The reference image for diffs, or null. */
    BigInteger[] refWords;
    /** refWords is the words array itself, so words must be copied before it is changed. */
    boolean refShared;

    MemoryBlock(int wordsPerBlock)
    {
      words = new BigInteger[wordsPerBlock];
      requery = new boolean[wordsPerBlock];
    }
  }

  public MemoryCollection(Debugger debugger, int bytesPerBlock, int maxMemoryBlocks)
  {
    this.debugger = debugger;
    this.bytesPerBlock = bytesPerBlock;
    this.bytesPerBlockBI = BigInteger.valueOf(bytesPerBlock);
    this.maxMemoryBlocks = maxMemoryBlocks;
    this.wordSize = Globals.gProject.arch.getMemoryWordSize();
    this.wordSizeBI = BigInteger.valueOf(wordSize);
    this.wordsPerBlock = bytesPerBlock / wordSize;
    // Access order makes the eldest entry the least recently used block.
    this.blocks = new LinkedHashMap<BigInteger, MemoryBlock>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<BigInteger, MemoryBlock> eldest)
      {
        return size() > MemoryCollection.this.maxMemoryBlocks;
      }
    };
  }

  public synchronized void clear()
  {
    blocks.clear();
  }

  /**
   * @throws MemoryAddressException if valueByteSize is not a power of two or addr is not a
   *         multiple of it
   */
  public void checkAlignment(BigInteger addr, int valueByteSize) throws MemoryAddressException
  {
    if (valueByteSize <= 0 || Integer.bitCount(valueByteSize) != 1)
      throw new MemoryAddressException("Invalid value size of " + valueByteSize + " bytes.");
    if (addr.mod(BigInteger.valueOf(valueByteSize)).signum() != 0)
      throw new MemoryAddressException("Address 0x" + addr.toString(16) + " is misaligned for " + valueByteSize + "-byte values.");
  }

  /**
   * @throws MemoryAddressException if either end is misaligned or start is past end
   */
  public void checkSpan(BigInteger start, BigInteger end, int valueByteSize) throws MemoryAddressException
  {
    checkAlignment(start, valueByteSize);
    checkAlignment(end, valueByteSize);
    if (start.compareTo(end) > 0)
      throw new MemoryAddressException("Start address 0x" + start.toString(16) + " is past end address 0x" + end.toString(16) + ".");
  }

  /**
   * @return the cached word at wordAddress, or Memory.UNMAPPED_VALUE if it was never read
   */
  public synchronized BigInteger getWord(BigInteger wordAddress)
  {
    BigInteger word = findWord(wordAddress, false);
    return (word != null) ? word : Memory.UNMAPPED_VALUE;
  }

  public Memory.ContentIterator getContentIterator(BigInteger start, BigInteger end, int elemSize) throws MemoryAddressException
  {
    return new ContentIteratorImpl(start, end, elemSize);
  }

  public Memory.DiffIterator getDiffIterator(BigInteger start, BigInteger end, int elemSize) throws MemoryAddressException
  {
    return new DiffIteratorImpl(start, end, elemSize);
  }

  /**
   * Sets or clears the requery flag of the cached words in [start, end), rounded out to words.
   */
  public synchronized void setRequeryFlags(BigInteger start, BigInteger end, boolean requery) throws MemoryAddressException
  {
    BigInteger wordMinusOne = wordSizeBI.subtract(BigInteger.ONE);
    BigInteger addr = start.andNot(wordMinusOne);
    for (; addr.compareTo(end) < 0; addr = addr.add(wordSizeBI)) {
      MemoryBlock block = blocks.get(blockBase(addr));
      if (block != null)
        block.requery[wordIndex(addr)] = requery;
    }
  }

  /**
   * @param requeryExisting flag every cached word to be read again
   * @param diffMode DO_DIFF takes the current values as the new reference image, NO_DIFF drops
   *        the reference image, FREEZE_DIFF keeps it
   */
  public synchronized void setOperationMode(boolean requeryExisting, Memory.DiffMode diffMode)
  {
    for (MemoryBlock block : blocks.values()) {
      if (requeryExisting)
        Arrays.fill(block.requery, true);
      switch (diffMode) {
      case DO_DIFF:
        block.refWords = block.words;
        block.refShared = true;
        break;
      case NO_DIFF:
        block.refWords = null;
        block.refShared = false;
        break;
      case FREEZE_DIFF:
        break;
      }
    }
  }

  /**
   * Copies the words cached in other, with their requery flags, into this cache.
   */
  public void updateWith(MemoryCollection other)
  {
    Map<BigInteger, MemoryBlock> copies = new HashMap<BigInteger, MemoryBlock>();
    synchronized (other) {
      for (Map.Entry<BigInteger, MemoryBlock> entry : other.blocks.entrySet()) {
        MemoryBlock copy = new MemoryBlock(0);
        copy.words = entry.getValue().words.clone();
        copy.requery = entry.getValue().requery.clone();
        copies.put(entry.getKey(), copy);
      }
    }
    synchronized (this) {
      for (Map.Entry<BigInteger, MemoryBlock> entry : copies.entrySet()) {
        MemoryBlock block = getOrCreateBlock(entry.getKey());
        for (int i = 0; i < wordsPerBlock && i < entry.getValue().words.length; i++) {
          if (entry.getValue().words[i] != null) {
            writableWords(block)[i] = entry.getValue().words[i];
            block.requery[i] = entry.getValue().requery[i];
          }
        }
      }
    }
  }

  /**
   * @return the base addresses of the blocks overlapping [start, end) that hold a word in that
   *         range which was never read or is flagged for requery; an empty array if none
   */
  public synchronized BigInteger[] findBlocksWithUnmappedAddresses(BigInteger start, BigInteger end)
  {
    List<BigInteger> result = new ArrayList<BigInteger>();
    BigInteger wordMinusOne = wordSizeBI.subtract(BigInteger.ONE);
    for (BigInteger base = blockBase(start); base.compareTo(end) < 0; base = base.add(bytesPerBlockBI)) {
      MemoryBlock block = blocks.get(base);
      if (block == null) {
        result.add(base);
        continue;
      }
      BigInteger from = start.max(base).andNot(wordMinusOne);
      BigInteger to = end.min(base.add(bytesPerBlockBI));
      for (BigInteger addr = from; addr.compareTo(to) < 0; addr = addr.add(wordSizeBI)) {
        int i = wordIndex(addr);
        if (block.words[i] == null || block.requery[i]) {
          result.add(base);
          break;
        }
      }
    }
    return result.toArray(new BigInteger[result.size()]);
  }

  /**
   * Stores words[i] as the word at start + i*wordSize, for the addresses below end, and clears
   * their requery flags.
   */
  public synchronized void addWords(BigInteger start, BigInteger end, BigInteger[] words)
  {
    BigInteger addr = start;
    for (int i = 0; i < words.length && addr.compareTo(end) < 0; i++, addr = addr.add(wordSizeBI)) {
      MemoryBlock block = getOrCreateBlock(blockBase(addr));
      int index = wordIndex(addr);
      writableWords(block)[index] = words[i];
      block.requery[index] = false;
    }
  }

  private BigInteger blockBase(BigInteger addr)
  {
    return addr.subtract(addr.mod(bytesPerBlockBI));
  }

  private int wordIndex(BigInteger addr)
  {
    return addr.mod(bytesPerBlockBI).intValue() / wordSize;
  }

  private MemoryBlock getOrCreateBlock(BigInteger base)
  {
    MemoryBlock block = blocks.get(base);
    if (block == null) {
      block = new MemoryBlock(wordsPerBlock);
      blocks.put(base, block);
    }
    return block;
  }

  /**
   * @return the words array of block, copied first if the reference image shares it
   */
  private BigInteger[] writableWords(MemoryBlock block)
  {
    if (block.refShared) {
      block.words = block.words.clone();
      block.refShared = false;
    }
    return block.words;
  }

  /**
   * @return the current (or reference) word at wordAddress, or null if there is none
   */
  private BigInteger findWord(BigInteger wordAddress, boolean reference)
  {
    MemoryBlock block = blocks.get(blockBase(wordAddress));
    if (block == null)
      return null;
    BigInteger[] words = reference ? block.refWords : block.words;
    return (words != null) ? words[wordIndex(wordAddress)] : null;
  }

  /**
   * @return the element of elemSize bytes at addr, a marker if one of its words is one, or null
   *         if one of its words is missing
   */
  private BigInteger findElement(BigInteger addr, int elemSize, boolean reference)
  {
    BigInteger wordAddr = addr.andNot(wordSizeBI.subtract(BigInteger.ONE));
    if (elemSize <= wordSize) {
      BigInteger word = findWord(wordAddr, reference);
      if (word == null || word.signum() < 0)
        return word;
      int byteOffset = addr.subtract(wordAddr).intValue();
      return word.shiftRight(byteOffset * 8).and(BigInteger.ONE.shiftLeft(elemSize * 8).subtract(BigInteger.ONE));
    }
    // Wider elements are made of whole words; the word at the highest address is the most
    // significant.
    BigInteger value = BigInteger.ZERO;
    for (int i = elemSize / wordSize - 1; i >= 0; i--) {
      BigInteger word = findWord(addr.add(BigInteger.valueOf(i * wordSize)), reference);
      if (word == null || word.signum() < 0)
        return word;
      value = value.shiftLeft(wordSize * 8).or(word);
    }
    return value;
  }

  /**
   * Walks the elements of elemSize bytes in [start, end).
   */
  private abstract class SpanIterator
  {
    protected BigInteger start;
    protected final int elemSize;
    protected final BigInteger elemSizeBI;
    protected long count;
    protected long next;

    SpanIterator(BigInteger start, BigInteger end, int elemSize) throws MemoryAddressException
    {
      this.elemSize = elemSize;
      this.elemSizeBI = BigInteger.valueOf(elemSize);
      reset(start, end);
    }

    public void reset()
    {
      next = 0;
    }

    /**
     * @param start the absolute start address
     * @param end the absolute end address
     */
    public void reset(BigInteger start, BigInteger end) throws MemoryAddressException
    {
      checkSpan(start, end, elemSize);
      this.start = start;
      this.count = end.subtract(start).divide(elemSizeBI).longValue();
      this.next = 0;
    }

    public boolean hasNext()
    {
      return next < count;
    }

    public void advance(int numSteps)
    {
      next += numSteps;
    }

    /**
     * @return the address of the next element, and moves past it
     */
    protected BigInteger step()
    {
      return start.add(BigInteger.valueOf(next++).multiply(elemSizeBI));
    }
  }

  private class ContentIteratorImpl extends SpanIterator implements Memory.ContentIterator
  {
    private BigInteger lastAddress;

    ContentIteratorImpl(BigInteger start, BigInteger end, int elemSize) throws MemoryAddressException
    {
      super(start, end, elemSize);
    }

    /**
     * @return the element value, or a marker; past the end, Memory.UNMAPPED_VALUE
     */
    @Override
    public BigInteger nextValue()
    {
      boolean inRange = hasNext();
      lastAddress = step();
      if (!inRange)
        return Memory.UNMAPPED_VALUE;
      BigInteger value;
      synchronized (MemoryCollection.this) {
        value = findElement(lastAddress, elemSize, false);
      }
      return (value != null) ? value : Memory.UNMAPPED_VALUE;
    }

    /**
     * Describes the element last returned by nextValue: 1 = a non-memory device, 2 = memory,
     * 0 = nothing mapped (or no system known).
     */
    @Override
    public int typeOfNextMemoryLocation()
    {
      if (lastAddress == null || Globals.gProject == null || Globals.gProject.system == null
          || Globals.gProject.system.cpu == null)
        return 0;
      ProcessorComponent cpu = Globals.gProject.system.cpu;
      long address = lastAddress.longValue();
      if (cpu.isMappedToAddressableNonMemoryComponents(address))
        return Memory.NON_MEMORY_DEVICE;
      if (cpu.isMappedToAddressableMemoryComponents(address))
        return Memory.MEMORY_DEVICE;
      return 0;
    }
  }

  private class DiffIteratorImpl extends SpanIterator implements Memory.DiffIterator
  {
    DiffIteratorImpl(BigInteger start, BigInteger end, int elemSize) throws MemoryAddressException
    {
      super(start, end, elemSize);
    }

    /**
     * @return true if the element was read both before and after the reference image was taken
     *         and its value changed
     */
    @Override
    public boolean nextDiff()
    {
      boolean inRange = hasNext();
      BigInteger address = step();
      if (!inRange)
        return false;
      BigInteger value, refValue;
      synchronized (MemoryCollection.this) {
        value = findElement(address, elemSize, false);
        refValue = findElement(address, elemSize, true);
      }
      return value != null && refValue != null && value.signum() >= 0 && refValue.signum() >= 0
          && !value.equals(refValue);
    }
  }
}

package monitor.architecture.generic.debugger.memory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.MemoryListener;
import monitor.globals.Globals;
import monitor.systeminfo.SystemComponentInterfaceConnection;
import monitor.ui.EventListenerList;

/**
 * Cached view of target memory, read and written through the debugger.
 */
public class Memory
{
  public static final BigInteger UNMAPPED_VALUE = BigInteger.valueOf(-1);    // all bits set
  public static final BigInteger INVALID_VALUE  = BigInteger.valueOf(-2);
  
  public static final int NON_MEMORY_DEVICE = 1;
  public static final int MEMORY_DEVICE = 2;
  public static final int OTHER = 3; //Not a valid slave  
  
  protected final int maxMemoryBlocks;
  protected final int bytesPerBlock;
  
  protected Debugger debugger;
  
  protected MemoryCollection memory;
  

  private boolean enableReadingNonMemoryDevices;
  
  /**
   * The size of a word in the debugger's memory, in bytes.
   */
  protected final int wordSize;
  protected final BigInteger wordMinusOne;
  protected final BigInteger bytesPerBlockMinusOne;
  
  private EventListenerList<MemoryListener> memoryListeners;
  
  /**
   * Creates an empty Memory with the default number of bytes per block
   * and the default maximum number of blocks.
   */
  public Memory(Debugger debugger)
  {
    // 1024 bytes per block times 32768 blocks is 32 MiB.
    this(debugger, 1024, 32768);
  }
  public Memory(Debugger debugger, int bytesPerBlock, int maxMemoryBlocks)
  {
    this.debugger = debugger;
    memory = new MemoryCollection(debugger, bytesPerBlock, maxMemoryBlocks);
    
    memoryListeners = new EventListenerList<MemoryListener>();

    this.bytesPerBlock = bytesPerBlock;
    this.maxMemoryBlocks = maxMemoryBlocks;
    
    this.wordSize = Globals.gProject.arch.getMemoryWordSize();
    // Both masks need power-of-two sizes. Globals.gProject must already be set, since the word
    // size is read from it here.
    this.wordMinusOne = BigInteger.valueOf(wordSize - 1);
    this.bytesPerBlockMinusOne = BigInteger.valueOf(getBytesPerBlock() - 1);

  }  
  
  public Debugger getDebugger() {
    return debugger;
  }  

  public void addMemoryListener(MemoryListener listener)
  {
    memoryListeners.addListener(listener);
  }
  
  public boolean removeMemoryListener(MemoryListener listener)
  {
    return memoryListeners.removeListener(listener);
  }

  /** 
   * Clears the Memory.
   */
  public void clear()
  {
    memory.clear();
  }

  /**
   * Convenience function to get a value from the specified location in memory. Calls mapAddressRange().
   * 
   * @param address The address of the location to retrieve the value from.
   * @return The value at the specified address.
   * @throws MemoryAddressException
   */
  public BigInteger getValue(BigInteger address, int valueByteSize) throws MemoryAddressException, DebuggerException {

    // first, check the alignment
    // TODO - it is assumed that valueByteSize will be one of the word
    // sizes already, 4 or 8 bytes
    memory.checkAlignment(address, valueByteSize);
    
    // Only DebuggerExceptions that carry a cause are rethrown; one without a cause is dropped, and
    // the value is taken from whatever the cache already holds.
    try {
      mapAddressRange(address, address.add(BigInteger.valueOf(valueByteSize)), false);
    } catch (DebuggerException e) {
      if (e.getCause() != null) {
        throw e;
      }
    }
    
    // Assumes wordSize is a power of two, so clearing the low bits gives the start of the
    // containing word. Example: wordSize 4, address 0x1006 gives wordAddress 0x1004.
    BigInteger wordAddress = address.andNot(wordMinusOne);
    BigInteger wordValue = memory.getWord(wordAddress);
    // A negative cached word is a marker such as UNMAPPED_VALUE or INVALID_VALUE; it is returned
    // whole, never shifted or masked, so callers can still recognise it.
    if (wordValue.signum() >= 0) { 
      int byteOffset = address.subtract(wordAddress).intValue();
      BigInteger valueMask = BigInteger.ONE.shiftLeft(valueByteSize*8).subtract(BigInteger.ONE);
      // The byte at the lowest address is the least significant byte of the cached word. Example:
      // offset 2 and valueByteSize 2 give mask 0xFFFF applied to bits 16 to 31 of the word.
      return wordValue.shiftRight(byteOffset*8).and(valueMask);
    }
    else {
      return wordValue;
    }
  }

  /**
   * Gets an Iterator to iterate over an address range.
   * 
   * @param startAddress The start address of the range.
   * @param endAddress The end address of the range.
   * @return The iterator
   * @throws MemoryAddressException
   */
  public ContentIterator getValues(BigInteger startAddress, BigInteger endAddress, int valueByteSize) throws MemoryAddressException, DebuggerException{
    memory.checkSpan(startAddress, endAddress, valueByteSize);

    try {
      mapAddressRange(startAddress, endAddress, false);
    } catch (DebuggerException e) {
      if (e.getCause() != null) {
        throw e;
      }
    }
    return memory.getContentIterator(startAddress, endAddress, valueByteSize);
  }

  /**
   * forceReadAll is unboxed when passed on, so a null value throws NullPointerException.
   */
  public ContentIterator getValues(BigInteger startAddress, BigInteger endAddress, int valueByteSize, Boolean forceReadAll) throws MemoryAddressException, DebuggerException{
    memory.checkSpan(startAddress, endAddress, valueByteSize);

    try {
      mapAddressRange(startAddress, endAddress, forceReadAll);
    } catch (DebuggerException e) {
      if (e.getCause() != null) {
        throw e;
      }
    }
    return memory.getContentIterator(startAddress, endAddress, valueByteSize);
  }

  

  /**
   * Gets an Iterator to iterate over numValues values starting at startAddress.
   * 
   * @param startAddress The start address of the range.
   * @param numValues The number of values in the range.
   * @return The iterator
   * @throws MemoryAddressException
   */
  public ContentIterator getValues(BigInteger startAddress, int numValues, int valueByteSize) throws MemoryAddressException, DebuggerException{
    // The byte count is computed in int before it is widened to BigInteger.
    return getValues(startAddress, startAddress.add(BigInteger.valueOf(numValues*valueByteSize)), valueByteSize);
  }

  /**
   * Convenience function to set a single memory value.
   * 
   * @param address The address of the value to write.
   * @param value The value to write.
   * @throws MemoryAddressException
   */
  public void setValue(BigInteger address, BigInteger value, int valueByteSize) throws MemoryAddressException, DebuggerException {

    // first, check the alignment
    memory.checkAlignment(address, valueByteSize);
    
    // The target is written first; the cache is refreshed afterwards from the target, not from the
    // value passed in.
    debugger.writeMemoryValues(address, new BigInteger[] {value}, valueByteSize); 
    
    BigInteger wordAddress = address.andNot(wordMinusOne);
    BigInteger wordAddressEnd = wordAddress.add(memory.wordSizeBI);
    // The whole containing word is marked and re-read even when valueByteSize is smaller than a
    // word.
    memory.setRequeryFlags(wordAddress, wordAddressEnd, true);
    
    mapAddressRangeQuick(wordAddress, wordAddressEnd, false);

    onMemoryValueChanged(wordAddress, wordAddressEnd);
  }

  public void setValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws MemoryAddressException, DebuggerException {
    setValues(startAddress, Arrays.asList(values), valueByteSize);
  }
  public void setValues(BigInteger startAddress, List<BigInteger> values, int valueByteSize) throws MemoryAddressException, DebuggerException{
    memory.checkAlignment(startAddress, valueByteSize);

    BigInteger curStartAddress = startAddress;
    int valuesLeft = values.size();
    int numValuesToWrite;
    BigInteger[] valuesToWrite = null;
    try {      
      Iterator<BigInteger> valueIter = values.iterator();            
      for(; valuesLeft > 0; valuesLeft -= numValuesToWrite) {
        // Each chunk covers at most one block's worth of bytes. Example: bytesPerBlock 1024,
        // valueByteSize 4, 300 values: a chunk of 256, then one of 44.
        numValuesToWrite = Math.min(memory.bytesPerBlock, valuesLeft*valueByteSize) / valueByteSize;

        // A new array is made only when the chunk length changes, so the array passed to
        // writeMemoryValues always holds exactly numValuesToWrite values.
        if(valuesToWrite == null || numValuesToWrite != valuesToWrite.length) {
          valuesToWrite = new BigInteger[numValuesToWrite];
        }

        for(int i=0;i<numValuesToWrite;++i) {
          valuesToWrite[i] = valueIter.next();
        }

        debugger.writeMemoryValues(curStartAddress, valuesToWrite, valueByteSize);     
        curStartAddress = curStartAddress.add(BigInteger.valueOf(numValuesToWrite*valueByteSize));        
      }
    } finally {
      BigInteger wordStartAddress = startAddress.andNot(wordMinusOne);
      // The end is rounded up to a word boundary so partly written words are refreshed too.
      // Example: wordSize 4, start 0x1002, three 2-byte values: words 0x1000 to 0x1008.
      BigInteger wordEndAddress = startAddress.add(BigInteger.valueOf(valueByteSize*values.size())).add(wordMinusOne).andNot(wordMinusOne);
      memory.setRequeryFlags(wordStartAddress, wordEndAddress, true);

      mapAddressRangeQuick(wordStartAddress, wordEndAddress, false);
      
      onMemoryValueChanged(wordStartAddress, wordEndAddress);
    }    
  }
  
  public void setValues(BigInteger startAddress, BigInteger endAddress, BigInteger[] values) throws MemoryAddressException, DebuggerException {
    setValues(startAddress, endAddress, Arrays.asList(values));
  }  
  public void setValues(BigInteger startAddress, BigInteger endAddress, List<BigInteger> values) throws MemoryAddressException, DebuggerException {
    // The value size is derived from span / count. Example: 0x100 to 0x110 with 4 values gives
    // 4-byte values. An empty list makes the modulo throw ArithmeticException.
    int addressSpan = endAddress.subtract(startAddress).intValue();

    // cannot assume that every address is used when filling?
    // TODO - again, should not assume values are one of the word sizes?
    if(addressSpan % values.size() != 0) {
      throw new MemoryAddressException("Parameters result in incomplete values in address span.");
    }

    setValues(startAddress, values, addressSpan / values.size());
  }
  
  public void fillValues(BigInteger startAddress, long numValues, BigInteger fillValue, int valueByteSize) throws MemoryAddressException, DebuggerException {
    memory.checkAlignment(startAddress, valueByteSize);

    BigInteger curStartAddress = startAddress;
    long valuesLeft = numValues;
    int numValuesToWrite;
    BigInteger[] fillValues = null;
    try {
      for(; valuesLeft > 0; valuesLeft -= numValuesToWrite) {
        // The cast is safe because the result never exceeds bytesPerBlock / valueByteSize.
        numValuesToWrite = (int)Math.min(memory.bytesPerBlock/valueByteSize, valuesLeft);

        // TODO - some optimization here?
        if(fillValues == null || numValuesToWrite != fillValues.length) {
          fillValues = new BigInteger[numValuesToWrite];
        }        

        for(int i=0;i<numValuesToWrite;++i) {
          fillValues[i] = fillValue;
        }

        debugger.writeMemoryValues(curStartAddress, fillValues, valueByteSize);      
        curStartAddress = curStartAddress.add(BigInteger.valueOf(numValuesToWrite*valueByteSize));        
      }
    }  finally {
      BigInteger wordStartAddress = startAddress.andNot(wordMinusOne);
      BigInteger wordEndAddress = startAddress.add(BigInteger.valueOf(valueByteSize*numValues)).add(wordMinusOne).andNot(wordMinusOne);
      memory.setRequeryFlags(wordStartAddress, wordEndAddress, true);

      mapAddressRangeQuick(wordStartAddress, wordEndAddress, false);
      
      onMemoryValueChanged(wordStartAddress, wordEndAddress);      
    }
  }
  
  public void fillValues(BigInteger startAddress, BigInteger endAddress, BigInteger fillValue, int valueByteSize) throws MemoryAddressException, DebuggerException {
    memory.checkSpan(startAddress, endAddress, valueByteSize);

    // Here endAddress is inclusive, hence the +1. Example: 0x100 to 0x10F with 4-byte values fills
    // 4 values.
    fillValues(startAddress, (endAddress.subtract(startAddress).longValue() + 1)/valueByteSize, fillValue, valueByteSize);
  }

  public interface ContentIterator {
    void reset();
    void reset(BigInteger startAddressAlignedOffset, BigInteger endAddressAlignedOffset) throws MemoryAddressException;    
    boolean hasNext();
    /** additional note for any implementations here:
     * many implementations will determine what the next value to
     * return is in the hasNext function, so hasNext must be called
     * before this in order to get the correct value
     */
    int typeOfNextMemoryLocation();
    BigInteger nextValue();
    void advance(int numSteps);
  }
  public interface DiffIterator {
    void reset();
    void reset(BigInteger startAddressAlignedOffset, BigInteger endAddressAlignedOffset) throws MemoryAddressException;    
    boolean hasNext();
    boolean nextDiff();
    void advance(int numSteps);
  }
  
  public enum DiffMode {
    DO_DIFF, NO_DIFF, FREEZE_DIFF
    // NO_DIFF = do not diff but do not freeze either
    // FREEZE_DIFF = continue diffing values against currently frozen image
  }
  /**
   * Change the operation mode of the memory class. See MemoryCollection
   * for more details on the modes.
   * 
   * @param requeryExisting true if already-accessed memory should be queried again, false if not
   * @param diffMode the diff behaviour, see DiffMode
   */
  public void setOperationMode(final boolean requeryExisting, final DiffMode diffMode) {    
    memory.setOperationMode(requeryExisting, diffMode);
  }  
  
  public void updateWith(Memory m) {
    memory.updateWith(m.memory);
  }

  public DiffIterator getDiffIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
    return memory.getDiffIterator(startAddress, endAddress, memElemSize);
  }
  
  public ContentIterator getContentIterator(BigInteger startAddress, BigInteger endAddress, int memElemSize) throws MemoryAddressException {
    return memory.getContentIterator(startAddress, endAddress, memElemSize);
  }
  
  public int getBytesPerBlock() {
    return bytesPerBlock;
  }
  
  public int getMaxMemoryBlocks() {
    return maxMemoryBlocks;
  }

  public void setRequeryFlags(BigInteger startAddress, BigInteger endAddress, boolean requery) throws MemoryAddressException {
    memory.setRequeryFlags(startAddress, endAddress, requery);
  }

  public void mapAddressRange(BigInteger startAddress, BigInteger endAddress, boolean forceReadAll) throws MemoryAddressException, DebuggerException {
    // the block range that is changed will be rounded up to an
    // integer number of blocks so the changed bytes are aligned
    // with blocks.
    startAddress = startAddress.andNot(bytesPerBlockMinusOne);
    // Rounds outward to whole blocks; bytesPerBlock must be a power of two. Example: bytesPerBlock
    // 1024, range 0x1234 to 0x1238 becomes 0x1000 to 0x1400.
    endAddress = (endAddress.add(bytesPerBlockMinusOne)).andNot(bytesPerBlockMinusOne);
    
    mapAddressRangeQuick(startAddress, endAddress, forceReadAll);
  }
  
  /**
   * Skips block rounding; only word rounding in mapAddressRangeQuick applies.
   */
  public void mapAddressRangeFineGrain(BigInteger startAddress, BigInteger endAddress, boolean forceReadAll) throws MemoryAddressException, DebuggerException {
    mapAddressRangeQuick(startAddress, endAddress, forceReadAll);
  }

  protected void mapAddressRangeQuick(BigInteger startAddress, BigInteger endAddress, boolean forceReadAll) throws MemoryAddressException, DebuggerException {

    // While debug actions are in progress nothing is read and the cache is left as it is.
    if (Globals.gDebuggingSessionManager.getDebugger().areDebugActionsInProgress())
      return;
    
    startAddress = startAddress.andNot(wordMinusOne);
    endAddress = (endAddress.add(wordMinusOne)).andNot(wordMinusOne);
    
    BigInteger[] unmappedBlocks = memory.findBlocksWithUnmappedAddresses(startAddress, endAddress);

    BigInteger[] values = null;

    ArrayList<SystemComponentInterfaceConnection> memory_interfaces = new ArrayList<SystemComponentInterfaceConnection>();
    // With no project the interface list stays empty and nothing is read, so the later use of
    // Globals.gProject is never reached.
    if(Globals.gProject != null) {
      for(SystemComponentInterfaceConnection connection : Globals.gProject.system.cpu.getAddressableMemoryConnections()) {
        memory_interfaces.add(connection);
      }
      for(SystemComponentInterfaceConnection connection : Globals.gProject.system.cpu.getAddressableNonMemoryConnections()) {
        memory_interfaces.add(connection);
      }
    }
    if(unmappedBlocks != null) {
      for(int block = 0; block < unmappedBlocks.length; block++) {
        for(int mem_interface=0;mem_interface<memory_interfaces.size();mem_interface++) {
          
          // Each unmapped block is clipped first to the requested range, then below to each
          // interface's window [base, base + span); only non-empty intersections are read.
          BigInteger blockStart = startAddress.max(unmappedBlocks[block]);
          BigInteger blockEnd = endAddress.min(unmappedBlocks[block].add(memory.bytesPerBlockBI));
          
          // non-memory devices are only read when enabled or forced
          if(memory_interfaces.get(mem_interface).getSlaveInterface().isMemory() || enableReadingNonMemoryDevices || forceReadAll) {
            blockStart = blockStart.max(BigInteger.valueOf(memory_interfaces.get(mem_interface).getBaseAddress()));
            blockEnd = blockEnd.min(BigInteger.valueOf(memory_interfaces.get(mem_interface).getBaseAddress() + memory_interfaces.get(mem_interface).getAddressSpan()));
            
            if(blockStart.compareTo(blockEnd) < 0) {
              values = debugger.readMemoryValues(blockStart,
                                                 blockEnd,
                                                 Globals.gProject.arch.getMemoryWordSize(),
                                                 enableReadingNonMemoryDevices || forceReadAll);
              memory.addWords(blockStart, blockEnd, values);
            }          
          }
        }
      }
    }
  }

  protected void onMemoryValueChanged(BigInteger startAddress, BigInteger endAddress)
  {
    try {
      // Listeners are called by reflection. NoSuchMethodException can only arise if MemoryListener
      // lacks this exact signature, so it is rethrown unchecked.
      memoryListeners.invoke(MemoryListener.class.getMethod("onMemoryValueChanged", Memory.class, BigInteger.class, BigInteger.class), this, startAddress, endAddress);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  
  public boolean getEnableReadingNonMemoryDevices() {
    return enableReadingNonMemoryDevices;
  }

  public void setEnableReadingNonMemoryDevices(boolean enableReadingNonMemoryDevices) {
    this.enableReadingNonMemoryDevices = enableReadingNonMemoryDevices;
  }

}

package monitor.architecture;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import libs.javafx.util.Pair;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.objdump.variable.BaseType.CBaseType;

public abstract class MemoryReader {

    /**
     * wordSize is static, so one value is shared by every reader. It must be set before use,
     * because at 0 the BigInteger divide and mod below throw ArithmeticException.
     */
    protected static int wordSize;
    protected static int BITS_PER_BYTE = 8;

    protected static final EnumMap<CBaseType, Integer> baseTypeSizeMap = new EnumMap<CBaseType, Integer>(CBaseType.class);
    
    protected TreeMap<BigInteger, Pair<BigInteger, BigInteger[]>> preReadCache = new TreeMap<BigInteger, Pair<BigInteger, BigInteger[]>>();
    /*
     * (_, (_, _)): (BigInteger base_address, (BigInteger end_addess, BigInteger[] data))
     * A batch of memory from base to end address read from the debugging device. data will be in vs endian
     * So far the only implementation of this is for c variables which will read from the base address of the struct / array all at once
     * This will be used whenever possible before the standard memory read call
     */

    public Object read(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset) {
        // A null debugger or an unlisted type gives null.
        if (d != null) {
            switch (type) {
            case CHAR:{
                return this.readChar(d, type, base_address, offset);
            }
            case INT: {
                return this.readInt(d, type, base_address, offset);
            }
            case SHORT: {
                return this.readShort(d, type, base_address, offset);
            }
            case LONG: {
                return this.readLong(d, type, base_address, offset);
            }
            case FLOAT: {
                return this.readFloat(d, type, base_address, offset);
            }
            case DOUBLE: {
                return this.readDouble(d, type, base_address, offset);
            }
            case LONG_DOUBLE: {
                return this.readLongDouble(d, type, base_address, offset);
            }
            default:
                return null;
            }}
        return null;
    }
    
    protected BigInteger[] readFromMemory(Debugger d, BigInteger base_address, int num_values){
        // floorEntry picks the one batch with the greatest base at or below the address. No other
        // batch is tried.
        Map.Entry<BigInteger, Pair<BigInteger, BigInteger[]>> cache_entry = preReadCache.floorEntry(base_address);
        if(cache_entry != null) {
            // It is a hit only if the requested range ends at or before the batch end. Example:
            // batch 0x1000–0x1010 with wordSize 4; reading 2 values at 0x1008 ends at 0x1010, so
            // it hits.
            if(base_address.add(BigInteger.valueOf(num_values * wordSize)).compareTo(cache_entry.getValue().getKey()) <= 0) {
                // Just read from the cache
                BigInteger bigWordSize = BigInteger.valueOf(wordSize);
                BigInteger cache_entry_base_address = cache_entry.getKey();
                BigInteger cache_entry_end_address = cache_entry.getValue().getKey();
                BigInteger[] cache_data = cache_entry.getValue().getValue();
                // start_pos is the actual index to start from
                int startIndex = base_address.subtract(cache_entry_base_address).divide(bigWordSize).intValue();
                int endIndex = startIndex + num_values;
                if(startIndex >= 0 && startIndex < endIndex && startIndex < cache_data.length && endIndex <= cache_data.length) {
                    return Arrays.copyOfRange(cache_data, startIndex, endIndex);
                }
                // Indices outside the cached data fall back to a direct read
            }
        }
        try {
            // On a failure the error is logged and null is returned, so callers must handle null.
            return d.readMemoryValues(base_address, num_values, wordSize);
        }
        catch (DebuggerException ex) {
            Logger.error("Unable to read memory values at " + base_address);
            return null;
        }
    }
    
    public void emptyPreReadCache(BigInteger key) {
        // This removes only the batch whose base equals the key exactly.
        preReadCache.remove(key);
    }

    public void emptyPreReadCache() {
    }

    public int getWordSize() {
        return wordSize;
    }
    

    public void populatePreReadCache(Debugger d, BigInteger baseAddr, 
            BigInteger offset, int numBytes) {
        BigInteger preread_base_addr = baseAddr.add(offset);
        BigInteger preread_end_addr = preread_base_addr.add(BigInteger.valueOf(numBytes * wordSize));
        try {
            BigInteger[] preread_data = d.readMemoryValues(preread_base_addr, numBytes, wordSize);
            // A new batch at the same base replaces the earlier one.
            preReadCache.put(preread_base_addr, new Pair<BigInteger, BigInteger[]>(preread_end_addr, preread_data));
        } catch(DebuggerException e) {
            // A failed pre-read leaves the cache unchanged
        }
        
    }

    /**
     * Given a base address (which are not guaranteed to be aligned with the word size,
     * return a new address that is guaranteed to be a multiple of wordSize,
     * adn <= baseAddress
     * @param baseAddress 
     * @param offset 
     * @return wordSize aligned logical address
     */
    public BigInteger alignAddressToWord(BigInteger baseAddress, BigInteger offset) {
        BigInteger realBase = baseAddress.add(offset);
        BigInteger wordSizeBig = BigInteger.valueOf(wordSize);
        // BigInteger.mod is never negative, so this always rounds down. Example: wordSize 4, base
        // 0x1003, offset 2: 0x1005 − 1 = 0x1004.
        return realBase.subtract(realBase.mod(wordSizeBig));
    }


    protected abstract Character readChar(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);

    protected abstract Integer readInt(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);

    protected abstract Short readShort(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);

    protected abstract Long readLong(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);

    protected abstract Float readFloat(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);

    protected abstract Double readDouble(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);

    protected abstract BigDecimal readLongDouble(Debugger d, CBaseType type, BigInteger base_address, BigInteger offset);
    
}

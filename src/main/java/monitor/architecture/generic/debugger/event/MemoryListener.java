package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.memory.Memory;

/**
 * Told when memory values in [startAddress, endAddress) change. Fired by reflection: keep the name and
 * parameter types.
 */
public interface MemoryListener
{
    public void onMemoryValueChanged(Memory memory, BigInteger startAddress, BigInteger endAddress);
}

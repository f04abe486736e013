/*
 * An immutable named memory range tied to one memory connection, with flags saying whether the
 * section is required and whether its base address is fixed. Every create overload ends in the
 * BigInteger form, which calls the private constructor, and the inclusive size is worked out once
 * there. update returns a replacement with new bounds, or this same object when the bounds are
 * unchanged.
 */
package monitor.project.program;

import java.math.BigInteger;

import monitor.systeminfo.SystemComponentInterfaceConnection;

public class LinkerSection
{
    public final String name;
    public final SystemComponentInterfaceConnection memoryConnection;
    public final BigInteger baseAddress;
    public final BigInteger endAddress;
    public final BigInteger size;
    public final boolean isRequired;
    public final boolean hasFixedBaseAddress;
    
    private LinkerSection(String name, SystemComponentInterfaceConnection memoryConnection, BigInteger baseAddress, BigInteger endAddress, boolean isRequired, boolean hasFixedBaseAddress)
    {
        this.name = name;
        this.memoryConnection = memoryConnection;
        this.baseAddress = baseAddress;
        this.endAddress = endAddress;
        // Both bounds are inclusive, so a base of 0x1000 and an end of 0x1FFF give a size of
        // 0x1000 (4096).
        this.size = endAddress.subtract(baseAddress).add(BigInteger.ONE);
        this.isRequired = isRequired;
        this.hasFixedBaseAddress = hasFixedBaseAddress;
    }
    
    /**
     * Both flags default to false, and the end runs to the last address of the memory connection.
     */
    public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, long baseAddress)
    {
        return create(name, memoryConnection, baseAddress, false, false);
    }
    
    public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, long baseAddress, long endAddress)
    {
        return create(name, memoryConnection, baseAddress, endAddress, false, false);
    }
    
    public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, long baseAddress, boolean isRequired, boolean hasFixedBaseAddress)
    {
        // This is the last address the connection covers, computed in long arithmetic. A
        // connection base of 0x800 with a span of 0x400 gives 0xBFF. memoryConnection must not be
        // null here.
        long newEndAddress = (memoryConnection.getBaseAddress() + memoryConnection.getAddressSpan()) - 1;
        return create(name, memoryConnection, baseAddress, newEndAddress, isRequired, hasFixedBaseAddress);
    }
    
    public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, long baseAddress, long endAddress, boolean isRequired, boolean hasFixedBaseAddress)
    {
        return create(name, memoryConnection, BigInteger.valueOf(baseAddress), BigInteger.valueOf(endAddress), isRequired, hasFixedBaseAddress);
    }
    
    public static LinkerSection create(String name, SystemComponentInterfaceConnection memoryConnection, BigInteger baseAddress, BigInteger endAddress, boolean isRequired, boolean hasFixedBaseAddress)
    {
        return new LinkerSection(name, memoryConnection, baseAddress, endAddress, isRequired, hasFixedBaseAddress);
    }
    
    public LinkerSection update(BigInteger baseAddress, BigInteger endAddress)
    {
        // compareTo compares the values, since two equal BigIntegers may be different objects.
        // Returning this on no change lets LinkerSections.update detect "unchanged" by reference.
        if (this.baseAddress.compareTo(baseAddress) == 0 && this.endAddress.compareTo(endAddress) == 0)
            return this;
        else
            return new LinkerSection(name, memoryConnection, baseAddress, endAddress, isRequired, hasFixedBaseAddress);
    }
}

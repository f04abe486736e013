package monitor.systeminfo;

/**
 * One master-to-slave mapping at [baseAddress, baseAddress + addressSpan). Two connections are
 * equal when they reach the same slave interface at the same base and span, so a slave reached
 * through two masters at one address is listed once.
 */
public class SystemComponentInterfaceConnection {
    private final SystemComponentSlaveInterface slaveInterface;
    private final long baseAddress;
    private final long addressSpan;

    public SystemComponentInterfaceConnection(SystemComponentSlaveInterface slave, long baseAddress, long addressSpan) {
        this.slaveInterface = slave;
        this.baseAddress = baseAddress;
        this.addressSpan = addressSpan;
    }

    public SystemComponentSlaveInterface getSlaveInterface() {
        return slaveInterface;
    }

    public long getBaseAddress() {
        return baseAddress;
    }

    public long getAddressSpan() {
        return addressSpan;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SystemComponentInterfaceConnection)) {
            return false;
        }
        SystemComponentInterfaceConnection other = (SystemComponentInterfaceConnection) obj;
        return (slaveInterface == other.slaveInterface) && (baseAddress == other.baseAddress)
                && (addressSpan == other.addressSpan);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(slaveInterface) * 31 + Long.hashCode(baseAddress) * 17 + Long.hashCode(addressSpan);
    }

    /**
     * The slave's full name. Saved terminals are found again by this text as a prefix of
     * getFullName(), so it must not carry addresses.
     */
    @Override
    public String toString() {
        return slaveInterface.getFullName();
    }
}

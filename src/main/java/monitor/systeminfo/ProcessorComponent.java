package monitor.systeminfo;

import java.util.ArrayList;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Architecture;
import monitor.architecture.nios2.NiosII;

/**
 * This class represents a CPU.
 */
public abstract class ProcessorComponent extends SystemComponent implements JTAGComponent {
    private Architecture architecture;
    private long resetAddress;
    private long exceptionAddress;
    private boolean hasHardwareMultiply;
    private boolean hasHardwareDivide;
    private int JTAGHubInstanceID;
    private String nameForSystemConsole;
    private ArrayList<SystemComponentInterfaceConnection> terminalConnections;
    private SystemComponentInterfaceConnection sysIDConnection;
    private ArrayList<SystemComponentMasterInterface> masterInterfaces;
    private ArrayList<SystemComponentInterfaceConnection> addressableMemoryConnections;
    private ArrayList<SystemComponentInterfaceConnection> addressableNonMemoryConnections;
    /**
     * Not assigned in the constructor, so it stays 0 until setGeneration is called. Only the value
     * 1 changes behaviour, and only for Nios II: it adds cache-bypassed copies of non-memory
     * mappings.
     */
    private int generation;

    /**
     * Creates a ProcessorComponent with the specified name and architecture.
     * 
     * @param name
     *            the name of the CPU.
     * @param architecture
     *            the architecture of of the CPU.
     */
    public ProcessorComponent(String name, Architecture architecture) {
        super(name);
        this.architecture = architecture;
        resetAddress = 0;
        exceptionAddress = 0;
        hasHardwareMultiply = false;
        hasHardwareDivide = false;
        // Starts at 0, unlike the terminal component's -1, so a CPU reports hub instance 0 until
        // told otherwise.
        JTAGHubInstanceID = 0;
        nameForSystemConsole = "";
        terminalConnections = new ArrayList<SystemComponentInterfaceConnection>();
        masterInterfaces = new ArrayList<SystemComponentMasterInterface>();
        // Null marks the address-map caches as not yet built. The first isMapped... query fills
        // both from the master interfaces present at that moment.
        addressableMemoryConnections = null;
        addressableNonMemoryConnections = null;
    }

    /**
     * Returns the architecture of this CPU.
     * 
     * @return the architecture of this CPU.
     */
    public Architecture getArctitecture() {
        return architecture;
    }

    /**
     * Returns the reset address of this CPU.
     * 
     * @return the reset address of this CPU.
     */
    public long getResetAddress() {
        // The setter never stores a negative value, so callers always see an address of 0 or more.
        if (resetAddress < 0) {
            return 0;
        } else {
            return resetAddress;
        }
    }

    /**
     * Sets the reset address of this CPU.
     * 
     * @param resetAddress
     *            the new reset address of this CPU.
     */
    public void setResetAddress(long resetAddress) {
        // Negative addresses are ignored and the previous value is kept. If no address was ever
        // accepted, that value is 0.
        if (resetAddress >= 0) {
            this.resetAddress = resetAddress;
        }
    }

    /**
     * Returns the exception address of this CPU.
     * 
     * @return the exception address of this CPU.
     */
    public long getExceptionAddress() {
        if (exceptionAddress < 0) {
            return 0;
        } else {
            return exceptionAddress;
        }
    }

    /**
     * Sets the exception address of this CPU.
     * 
     * @param exceptionAddress
     *            the new exception address of this CPU
     */
    public void setExceptionAddress(long exceptionAddress) {
        if (exceptionAddress >= 0) {
            this.exceptionAddress = exceptionAddress;
        }
    }

    /**
     * Returns whether this CPU has a hardware multiplier.
     * 
     * @return whether this CPU has a hardware multiplier.
     */
    public boolean hasHardwareMultiply() {
        return hasHardwareMultiply;
    }

    /**
     * Set the CPU to have a hardware multiplier.
     */
    public void setHardwareMultiply() {
        // One-way flag: nothing in this class clears it again.
        this.hasHardwareMultiply = true;
    }

    /**
     * Returns whether this CPU has a hardware divider.
     * 
     * @return whether this CPU has a hardware divider.
     */
    public boolean hasHardwareDivide() {
        return hasHardwareDivide;
    }

    /**
     * Set the CPU to have a hardware divider.
     */
    public void setHardwareDivide() {
        this.hasHardwareDivide = true;
    }

    /**
     * Returns the ID of the JTAGHub instance with which this CPU can be communicated with.
     * 
     * @return the ID of the JTAG hub instance to communicate with
     */
    @Override
    public int getJTAGHubInstanceID() {
        return JTAGHubInstanceID;
    }

    /**
     * Sets the ID of the JTAGHub instance with which this CPU can be communicated with.
     * 
     * Call this only if you know what you're doing!
     * 
     * @param jtagID
     *            the new JTAGHub instance ID to use for this CPU
     */
    @Override
    public void setJTAGHubInstanceID(int jtagID) {
        // Negative IDs are ignored, so the stored ID stays at 0 or the last non-negative value
        // given.
        if (jtagID >= 0) {
            this.JTAGHubInstanceID = jtagID;
        }
    }

    /**
     * Returns the the generation of HAL in use by the given CPU.
     * 
     * @return the generation HAL in use, or 0 if the generation has not been set.
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * Sets the generation of the HAL in use by the given CPU.
     * 
     * @param gen
     *            the generation of HAL in use.
     */
    public void setGeneration(int gen) {
        this.generation = gen;
    }

    /**
     * Returns the string by which this CPU is identified in the JTAGUART Terminal of an NIOS system.
     * 
     * @return the name of this CPU in the terminal
     */
    @Override
    public String getComponentNameForSystemConsole() {
        return nameForSystemConsole;
    }

    /**
     * Sets the string that identifies this CPU in the JTAGUART Terminal of an NIOS system.
     * 
     * @param name
     *            the name of this CPU in terminal
     */
    @Override
    public void setComponentNameForSystemConsole(String name) {
        this.nameForSystemConsole = name;
    }

    /**
     * Adds a SystemComponent terminal that this CPU can manage by itself or via the HAL application.
     * 
     * @param terminalConnection
     *            a connection to the terminal component
     */
    public void addTerminalConnection(SystemComponentInterfaceConnection terminalConnection) {
        // A null argument is dropped silently. Duplicates are judged by toString() text rather
        // than equals(), and the first connection with a given text is the one kept.
        if (terminalConnection != null) {
            for (SystemComponentInterfaceConnection connection : terminalConnections) {
                if (connection.toString().equals(terminalConnection.toString())) {
                    return;
                }
            }
            terminalConnections.add(terminalConnection);
        }
    }

    /**
     * Returns a list of connections that this CPU can use to manage
     * itself or terminal components in this system via the HAL application.
     * 
     * @return list of connections that this CPU can use to manage itself or
     *         terminal components.
     */
    public final ArrayList<SystemComponentInterfaceConnection> getTerminalConnections() {
        // Returns the internal list itself, so changes made by the caller change this CPU's
        // terminal set.
        return terminalConnections;
    }

    /**
     * Sets the sys ID connection used by this CPU.
     * 
     * @param sysIDConnection
     *            the sysID connection.
     */
    public final void setSysIDConnection(SystemComponentInterfaceConnection sysIDConnection) {
        this.sysIDConnection = sysIDConnection;
    }

    /**
     * Returns the the sysID connection used by this CPU, or null if none has been set.
     * 
     * @return the the sysID connection used by this CPU, or null if none has been set.
     */
    public final SystemComponentInterfaceConnection getSysIDConnection() {
        return sysIDConnection;
    }

    /**
     * Adds a master interface that this CPU possess.
     * 
     * @param masterInterface
     *            a master interface that this CPU possess.
     */
    public void addMasterInterface(SystemComponentMasterInterface masterInterface) {
        // Null is ignored, but there is no duplicate check, so the same interface can appear
        // twice.
        if (masterInterface != null) {
            masterInterfaces.add(masterInterface);
        }
    }

    /**
     * Returns a list of all the master interfaces of this CPU.
     * 
     * @return a list of all the master interfaces of this CPU.
     */
    public ArrayList<SystemComponentMasterInterface> getMasterInterfaces() {
        return masterInterfaces;
    }

    /**
     * Returns a list of memory slave components that this CPU connects to that are able to hold
     * text or other read-only sections.
     * 
     * @return a list of memory slave components that this CPU connects to that are able to hold
     *         text or other read-only sections.
     */
    public abstract ArrayList<SystemComponentInterfaceConnection> getTextSectionMemoryConnections();

    /**
     * Returns a list of memory slave components that this CPU connects to for data sections.
     * 
     * @return a list of <code>SystemComponentInterfaceConnection</code> for the memory slave components
     */
    public abstract ArrayList<SystemComponentInterfaceConnection> getDataSectionMemoryConnections();

    /**
     * Returns a slave component connection of this CPU via the memory bus that matches the specified slave name.
     * 
     * @param slaveName
     *            the slave component name to search for.
     * 
     * @return a slave component connection of this CPU via the memory bus that matches the specified slave name.
     */
    public abstract SystemComponentInterfaceConnection getTextSectionMemoryConnectionBySlaveName(String slaveName);

    /**
     * Returns a slave component connection of this CPU via the data bus that matches the specified slave name.
     * 
     * @param slaveName
     *            the slave name to search for
     * 
     * @return a slave component connection of this CPU via the data bus that matches the specified slave name
     */
    public abstract SystemComponentInterfaceConnection getDataSectionMemoryConnectionBySlaveName(String slaveName);

    /**
     * Returns a list of memory slave components that this CPU connects to via any of its master interfaces.
     * 
     * @return a list of memory slave components that this CPU connects to via any of its master interfaces.
     */
    protected ArrayList<SystemComponentInterfaceConnection> getMemoryConnections() {
        // Collects memory slaves over every master interface, in interface order then slave order.
        // A connection reached through two interfaces is listed once, judged by equals().
        ArrayList<SystemComponentInterfaceConnection> desiredConnections = new ArrayList<SystemComponentInterfaceConnection>();
        for (SystemComponentMasterInterface masterInterface : masterInterfaces) {
            ArrayList<SystemComponentInterfaceConnection> connections = masterInterface.getSlaveConnections();

            for (SystemComponentInterfaceConnection connection : connections) {
                if (connection.getSlaveInterface().isMemory()) {
                    if (!desiredConnections.contains(connection)) {
                        desiredConnections.add(connection);
                    }
                }
            }
        }

        return desiredConnections;
    }

    /**
     * Returns a list of slave components that this CPU connects to via the specified memory bus.
     * 
     * @param interfaceName
     *            the name of the memory bus
     * @return a list of components that this CPU connects to via the specified memory bus.
     */
    protected ArrayList<SystemComponentInterfaceConnection> getMemoryConnections(String interfaceName) {
        ArrayList<SystemComponentInterfaceConnection> desiredConnections = new ArrayList<SystemComponentInterfaceConnection>();
        for (SystemComponentMasterInterface masterInterface : masterInterfaces) {
            // Exact, case-sensitive name match. Only the first interface with this name is
            // searched; the break below stops there. No match gives an empty list, not null.
            if (masterInterface.getName().contentEquals(interfaceName)) {
                ArrayList<SystemComponentInterfaceConnection> connections = masterInterface.getSlaveConnections();

                for (SystemComponentInterfaceConnection connection : connections) {
                    if (connection.getSlaveInterface().isMemory()) {
                        if (!desiredConnections.contains(connection)) {
                            desiredConnections.add(connection);
                        }
                    }
                }
                break;
            }
        }

        return desiredConnections;
    }

    /**
     * Returns a slave component connection of this CPU via the memory bus that matches the specified slave name.
     * 
     * @param slaveName
     *            the slave component name to search for.
     * 
     * @return a slave component connection of this CPU via the memory bus that matches the specified slave name.
     */
    protected SystemComponentInterfaceConnection getMemoryConnectionBySlaveName(String slaveName) {
        for (SystemComponentMasterInterface masterInterface : masterInterfaces) {
            ArrayList<SystemComponentInterfaceConnection> connections = masterInterface.getSlaveConnections();
            for (SystemComponentInterfaceConnection connection : connections) {
                // Prefix match on the slave's full name, without checking the memory flag. With
                // slaveName "ram", full names "ram_a" and "ram2" would both match, and the first
                // in interface and slave order wins.
                if (connection.getSlaveInterface().getFullName().startsWith(slaveName)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Returns a slave component connection of this CPU via the memory bus that matches the specified slave name.
     * 
     * @param slaveName
     *            the slave component name to search for.
     * @param interfaceName
     *            the name of the interface through which to search for
     * 
     * @return a slave component connection of this CPU via the memory bus that matches the specified slave name.
     */
    protected SystemComponentInterfaceConnection getMemoryConnectionBySlaveName(String slaveName, String interfaceName) {
        for (SystemComponentMasterInterface masterInterface : masterInterfaces) {
            // Unlike getMemoryConnections(String), this does not stop at the first interface with
            // the name. Every interface so named is searched until a prefix match is found.
            if (masterInterface.getName().contentEquals(interfaceName)) {
                ArrayList<SystemComponentInterfaceConnection> connections = masterInterface.getSlaveConnections();
                for (SystemComponentInterfaceConnection connection : connections) {
                    if (connection.getSlaveInterface().getFullName().startsWith(slaveName)) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the connection to the memory that may hold the code to run on this CPU when a reset event occurs.
     * 
     * @return reset connection, or null if the reset connection can't be automatically determined
     */
    public SystemComponentInterfaceConnection getResetConnection() {
        ArrayList<SystemComponentInterfaceConnection> textMemoryConnections = getTextSectionMemoryConnections();
        for (SystemComponentInterfaceConnection textMemoryConnection : textMemoryConnections) {
            // The range is half-open, from base up to but not including base + span. Base 0x1000
            // with span 0x800 covers 0x1000 to 0x17FF, so 0x1800 misses. The first text connection
            // that covers the address is returned.
            if ((textMemoryConnection.getBaseAddress() <= resetAddress)
                    && ((textMemoryConnection.getBaseAddress() + textMemoryConnection.getAddressSpan()) > resetAddress)) {
                return textMemoryConnection;
            }
        }

        return null;
    }

    /**
     * Returns the connection to the memory that may hold the code to run on this CPU when an exception occurs.
     * 
     * @return exception connection, or null if the exception connection can not be automatically determined
     */
    public SystemComponentInterfaceConnection getExceptionConnection() {
        ArrayList<SystemComponentInterfaceConnection> textMemoryConnections = getTextSectionMemoryConnections();
        for (SystemComponentInterfaceConnection textMemoryConnection : textMemoryConnections) {
            // Same half-open range test as getResetConnection, applied to the exception address.
            if ((textMemoryConnection.getBaseAddress() <= exceptionAddress)
                    && ((textMemoryConnection.getBaseAddress() + textMemoryConnection.getAddressSpan()) > exceptionAddress)) {
                return textMemoryConnection;
            }
        }

        return null;
    }

    /**
     * Returns whether the given address is mapped to an addressable memory component.
     * 
     * @param address address to query
     * @return <code>true</code> iff. <code>address</code> is mapped to an addressable memory component.
     */
    public final boolean isMappedToAddressableMemoryComponents(long address) {
        // Negative addresses are never mapped, and they return before the lists below are built.
        if (address < 0) {
            return false;
        }

        // Built once, on first use. Master interfaces or connections added after that are not seen
        // by these queries.
        if (addressableMemoryConnections == null) {
            populateAddressableComponentsLists();
        }

        for (SystemComponentInterfaceConnection memoryConnections : addressableMemoryConnections) {
            if ((memoryConnections.getBaseAddress() <= address)
                    && ((memoryConnections.getBaseAddress() + memoryConnections.getAddressSpan()) > address)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the given address is mapped to an addressable non-memory component.
     * 
     * @param address
     *            address to query
     * @return <code>true</code> iff. <code>address</code> is mapped to an addressable non-memory component.
     */
    public final boolean isMappedToAddressableNonMemoryComponents(long address) {
        if (address < 0) {
            return false;
        }

        // Memory mappings take precedence: an address inside any memory range returns false even
        // when a non-memory range also covers it.
        if ((addressableNonMemoryConnections == null) || (addressableMemoryConnections == null)) {
            populateAddressableComponentsLists();
        }

        for (SystemComponentInterfaceConnection memoryConnection : addressableMemoryConnections) {
            if ((memoryConnection.getBaseAddress() <= address)
                    && ((memoryConnection.getBaseAddress() + memoryConnection.getAddressSpan()) > address)) {
                return false;
            }
        }

        // Reached only if no memory range covered the address. The first non-memory range that
        // covers it answers true.
        for (SystemComponentInterfaceConnection nonMemoryConnections : addressableNonMemoryConnections) {
            if ((nonMemoryConnections.getBaseAddress() <= address)
                    && ((nonMemoryConnections.getBaseAddress() + nonMemoryConnections.getAddressSpan()) > address)) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("boxing")
    private void populateAddressableComponentsLists() {
        // Both lists are replaced, not appended to, so building them again never doubles entries.
        addressableMemoryConnections = new ArrayList<SystemComponentInterfaceConnection>();
        addressableNonMemoryConnections = new ArrayList<SystemComponentInterfaceConnection>();
        for (SystemComponentMasterInterface masterInterface : masterInterfaces) {
            ArrayList<SystemComponentInterfaceConnection> connections = masterInterface.getSlaveConnections();
            for (SystemComponentInterfaceConnection connection : connections) {
                if (connection.getSlaveInterface().isMemory()) {

                    // Make sure that we don't have the same mapping more than once
                    boolean alreadyAdded = false;
                    // An entry counts as present if it has the same slave interface, or the same
                    // base and span. Two different slaves mapped to one identical range keep only
                    // the first. A slave reached through two masters at different addresses keeps
                    // only its first address.
                    for (SystemComponentInterfaceConnection c : addressableMemoryConnections) {
                        if (c.getSlaveInterface().equals(connection.getSlaveInterface())
                                || ((c.getAddressSpan() == connection.getAddressSpan()) && (c.getBaseAddress() == connection.getBaseAddress()))) {
                            alreadyAdded = true;
                            break;
                        }
                    }

                    if (!alreadyAdded) {
                        Logger.info("INFO: Memory - "+connection.toString());
                        addressableMemoryConnections.add(connection);
                    }
                } else {

                    // Make sure that we don't have the same mapping more than once
                    boolean alreadyAdded = false;
                    for (SystemComponentInterfaceConnection c : addressableNonMemoryConnections) {
                        if (c.getSlaveInterface().equals(connection.getSlaveInterface())
                                || ((c.getAddressSpan() == connection.getAddressSpan()) && (c.getBaseAddress() == connection.getBaseAddress()))) {
                                alreadyAdded = true;
                            break;
                        }
                    }

                    if (!alreadyAdded) {
                        // Nios II Gen1: also map the component at its cache-bypassed address (bit 31 set)
                        if (architecture instanceof NiosII && generation == 1) {
                            // Null terminals get no bypassed copy; they are still added at their
                            // original address below.
                            if (!(connection.getSlaveInterface().getComponent() instanceof NullTerminalComponent)) {
                                SystemComponentInterfaceConnection connectionCacheBypassed = new SystemComponentInterfaceConnection(
                                        connection.getSlaveInterface(), connection.getBaseAddress() | Long.valueOf("80000000", 16),
                                        connection.getAddressSpan());
                                addressableNonMemoryConnections.add(connectionCacheBypassed);
                            }
                        }
                        Logger.info("INFO: Non-memory - "+connection.toString() + " 0x"+Util.longToHex(connection.getBaseAddress(), 0));
                        addressableNonMemoryConnections.add(connection);
                    }
                }
            }
        }
    }

    /**
     * Returns list of connections that are mapped to memory components that this CPU can access.
     * 
     * @return list of connections that are mapped to memory components that this CPU can access
     */
    public ArrayList<SystemComponentInterfaceConnection> getAddressableMemoryConnections() {
        // Builds both lists on first use, as the isMapped... queries do.
        if (addressableMemoryConnections == null) populateAddressableComponentsLists();
        return addressableMemoryConnections;
    }
    
    /**
     * Returns list of connections that are mapped to non-memory components that this CPU can access.
     * 
     * @return list of connections that are mapped to non-memory components that this CPU can access
     */
    public ArrayList<SystemComponentInterfaceConnection> getAddressableNonMemoryConnections() {
        // Same as above: builds both lists on first use.
        if (addressableNonMemoryConnections == null) populateAddressableComponentsLists();
        return addressableNonMemoryConnections;
    }
}

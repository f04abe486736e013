package monitor.systeminfo;

import java.util.ArrayList;

/**
 * A named module of the system description. Its slave interfaces register themselves here when
 * they are created, and are looked up by interface name.
 */
public abstract class SystemComponent {
    private final String name;
    private final ArrayList<SystemComponentSlaveInterface> slaveInterfaces;

    protected SystemComponent(String name) {
        this.name = name;
        this.slaveInterfaces = new ArrayList<SystemComponentSlaveInterface>();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the slave interface with the given name (exact match), or null if there is none.
     */
    public SystemComponentSlaveInterface getSlaveInterface(String interfaceName) {
        for (SystemComponentSlaveInterface slaveInterface : slaveInterfaces) {
            if (slaveInterface.getName().equals(interfaceName)) {
                return slaveInterface;
            }
        }
        return null;
    }

    /**
     * Called by the SystemComponentSlaveInterface constructor.
     */
    void addSlaveInterface(SystemComponentSlaveInterface slaveInterface) {
        slaveInterfaces.add(slaveInterface);
    }

    @Override
    public String toString() {
        return getName();
    }
}

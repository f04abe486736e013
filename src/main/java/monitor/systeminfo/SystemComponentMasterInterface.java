package monitor.systeminfo;

import java.util.ArrayList;

/**
 * A bus master of a processor, holding its connections to slaves in the order they were added.
 */
public class SystemComponentMasterInterface extends SystemComponentInterface {
    private final ArrayList<SystemComponentInterfaceConnection> slaveConnections;

    public SystemComponentMasterInterface(String name, SystemComponent owner) {
        super(name, owner);
        slaveConnections = new ArrayList<SystemComponentInterfaceConnection>();
    }

    /**
     * Returns the live list of connections.
     */
    public ArrayList<SystemComponentInterfaceConnection> getSlaveConnections() {
        return slaveConnections;
    }

    /**
     * Creates a connection to the slave at [base, base + span), appends it and returns it.
     */
    public SystemComponentInterfaceConnection addSlaveConnection(SystemComponentSlaveInterface slave, long base, long span) {
        SystemComponentInterfaceConnection connection = new SystemComponentInterfaceConnection(slave, base, span);
        slaveConnections.add(connection);
        return connection;
    }
}

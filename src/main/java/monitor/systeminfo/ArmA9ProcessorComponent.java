/*
 * Binds a processor component to the ArmA9 architecture and does not tell buses apart.
 * Text-section and data-section queries both run the same search over every master interface this
 * CPU has.
 */
package monitor.systeminfo;

import java.util.ArrayList;

import monitor.architecture.armA9.ArmA9;

/**
 * This class represents an Arm Cortex-A9 CPU.
 */
public class ArmA9ProcessorComponent extends ProcessorComponent {

    public ArmA9ProcessorComponent(String name) {
        super(name, ArmA9.INSTANCE);
    }

    @Override
    public ArrayList<SystemComponentInterfaceConnection> getTextSectionMemoryConnections() {
        return getMemoryConnections();
    }

    @Override
    public ArrayList<SystemComponentInterfaceConnection> getDataSectionMemoryConnections() {
        return getMemoryConnections();
    }

    @Override
    public SystemComponentInterfaceConnection getTextSectionMemoryConnectionBySlaveName(String slaveName) {
        // Prefix match on the slave's full name. Returns the first connection found across all
        // master interfaces, or null if none matches.
        return getMemoryConnectionBySlaveName(slaveName);
    }

    @Override
    public SystemComponentInterfaceConnection getDataSectionMemoryConnectionBySlaveName(String slaveName) {
        return getMemoryConnectionBySlaveName(slaveName);
    }
}

/*
 * Processor component for the NiosII architecture that keeps its buses apart. Text-section lookups
 * search only the master interface named "instruction_master", and data-section lookups search
 * only "data_master".
 */
package monitor.systeminfo;

import java.util.ArrayList;

import monitor.architecture.nios2.NiosII;

/**
 * This class represents a NiosII CPU.
 */
public class NiosIIProcessorComponent extends ProcessorComponent {

    public NiosIIProcessorComponent(String name) {
        super(name, NiosII.INSTANCE);
    }

    @Override
    public ArrayList<SystemComponentInterfaceConnection> getTextSectionMemoryConnections() {
        // Returns the memory-slave connections of the first master interface with exactly this
        // name, without duplicates. Returns an empty list if no interface has this name.
        return getMemoryConnections("instruction_master");
    }

    @Override
    public ArrayList<SystemComponentInterfaceConnection> getDataSectionMemoryConnections() {
        return getMemoryConnections("data_master");
    }

    @Override
    public SystemComponentInterfaceConnection getTextSectionMemoryConnectionBySlaveName(String slaveName) {
        // Matches by prefix of the slave's full name and returns the first hit, or null if there
        // is none.
        return getMemoryConnectionBySlaveName(slaveName, "instruction_master");
    }

    @Override
    public SystemComponentInterfaceConnection getDataSectionMemoryConnectionBySlaveName(String slaveName) {
        return getMemoryConnectionBySlaveName(slaveName, "data_master");
    }
}

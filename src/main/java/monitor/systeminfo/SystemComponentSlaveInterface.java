package monitor.systeminfo;

/**
 * A slave port of a component. It registers itself with its component on creation, so the
 * component can find it by name later.
 */
public class SystemComponentSlaveInterface extends SystemComponentInterface {
    private boolean isMemory;

    public SystemComponentSlaveInterface(String name, SystemComponent component) {
        super(name, component);
        isMemory = false;
        component.addSlaveInterface(this);
    }

    /**
     * Marks this slave as memory. There is no way back.
     */
    public void setIsMemory() {
        isMemory = true;
    }

    public boolean isMemory() {
        return isMemory;
    }

    /**
     * Returns "component.interface", e.g. "JTAG_UART.avalon_jtag_slave". Saved projects store this
     * text (or a connection's toString(), which equals it) and find the slave again by prefix.
     */
    public String getFullName() {
        return getComponent().getName() + "." + getName();
    }
}

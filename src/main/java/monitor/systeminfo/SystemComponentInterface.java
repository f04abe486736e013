/*
 * Base for named interfaces owned by a system component; the constructor sets the name and owning
 * component once, and since both setters are private, nothing else changes them.
 */
package monitor.systeminfo;

abstract class SystemComponentInterface {
    private String name;
    private SystemComponent component;

    public SystemComponentInterface(String name, SystemComponent component) {
        this.setName(name);
        this.setComponent(component);

        return;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * A null name is stored as an empty string, so getName never returns null.
     */
    private final void setName(String name) {
        if (name != null) {
            this.name = name;
        }
        else {
            this.name = "";
        }

        return;
    }

    public final SystemComponent getComponent() {
        return this.component;
    }

    /**
     * Unlike the name, a null component is kept as given, so getComponent can return null.
     */
    private final void setComponent(SystemComponent component) {
        this.component = component;

        return;
    }
}

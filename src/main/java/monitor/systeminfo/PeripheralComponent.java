package monitor.systeminfo;

/**
 * Any module that needs no special handling, including the memories synthesized for ARM systems.
 */
public class PeripheralComponent extends SystemComponent {

    public PeripheralComponent(String name) {
        super(name);
    }
}

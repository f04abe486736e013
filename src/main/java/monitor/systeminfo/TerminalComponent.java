package monitor.systeminfo;

/**
 * Base of everything that can serve as a program's terminal.
 */
public abstract class TerminalComponent extends SystemComponent {

    protected TerminalComponent(String name) {
        super(name);
    }
}

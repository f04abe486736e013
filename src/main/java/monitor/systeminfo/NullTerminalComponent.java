package monitor.systeminfo;

/**
 * The "no terminal" choice. Each processor gets its own instance.
 */
public class NullTerminalComponent extends TerminalComponent {
    private static final String NAME = "None";

    public NullTerminalComponent() {
        super(NAME);
    }
}

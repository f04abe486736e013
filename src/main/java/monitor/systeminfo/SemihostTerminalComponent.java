package monitor.systeminfo;

/**
 * The ARM semihosting terminal.
 */
public class SemihostTerminalComponent extends TerminalComponent {

    public SemihostTerminalComponent(String name) {
        super(name);
    }
}

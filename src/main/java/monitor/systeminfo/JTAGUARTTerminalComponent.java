/*
 * Terminal component that stores the JTAG hub instance ID and the system-console name required by
 * JTAGComponent.
 */
package monitor.systeminfo;

public class JTAGUARTTerminalComponent extends TerminalComponent implements JTAGComponent {
    private int JTAGHubInstanceID;
    private String nameForSystemConsole;

    public JTAGUARTTerminalComponent(String name) {
        super(name);
        // A starting value of -1 marks an ID that was never set. The setter cannot restore -1
        // later, because it ignores negative IDs.
        JTAGHubInstanceID = -1;
    }

    @Override
    public int getJTAGHubInstanceID() {
        return JTAGHubInstanceID;
    }

    @Override
    public void setJTAGHubInstanceID(int jtagID) {
        // A negative ID is dropped silently, and the previous value is kept.
        if (jtagID >= 0) {
            this.JTAGHubInstanceID = jtagID;
        }
    }

    @Override
    public String getComponentNameForSystemConsole() {
        return nameForSystemConsole;
    }

    @Override
    public void setComponentNameForSystemConsole(String name) {
        this.nameForSystemConsole = name;
    }

}

package monitor.systeminfo;

/**
 * Shared by processors and JTAG UART terminals, so both can be reached by hub instance ID and
 * console name. The implementations here ignore negative IDs on set, so a stored ID can never go
 * back to a negative value.
 */
public interface JTAGComponent {
    /**
     * An integer that represents an invalid JTAGhub instance ID.
     * This value is used to identify targets that are not able
     * to be communicated with via JTAG.
     */
    int INVALID_JTAGHUB_INSTANCE_ID = Integer.MAX_VALUE;

    /**
     * Returns the ID of the JTAGHub instance with which this
     * component can communicate.
     * 
     * @return the ID of the JTAG hub instance to communicate with
     */
    int getJTAGHubInstanceID();

    /**
     * Sets the ID of the JTAGHub instance with which this component
     * can be communicated with.
     * 
     * Call this only if you know what you're doing.
     * 
     * @param jtagID
     *            the new JTAGHub instance ID to use for this component
     */
    void setJTAGHubInstanceID(int jtagID);

    /**
     * Returns the string by which this component is identified
     * in the JTAGUART Terminal of an NIOS system.
     * 
     * @return the name of this component in the terminal
     */
    String getComponentNameForSystemConsole();

    /**
     * Sets the string that identifies this component in
     * the JTAGUART Terminal of an NIOS system.
     * 
     * @param name
     *            the name of this component in terminal output
     */
    void setComponentNameForSystemConsole(String name);
}

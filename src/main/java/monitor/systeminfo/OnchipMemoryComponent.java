package monitor.systeminfo;

/**
 * On-chip RAM and the file it is initialized from. Callers test getClass() against this class,
 * so it must not be subclassed.
 */
public final class OnchipMemoryComponent extends SystemComponent {
    private String autoInitializationFileName;
    private String initializationFileName;
    private boolean initMemContent;
    private boolean useNonDefaultInitFile;

    public OnchipMemoryComponent(String name) {
        super(name);
    }

    public void setAutoInitializationFileName(String fileName) {
        this.autoInitializationFileName = fileName;
    }

    public void setInitializationFileName(String fileName) {
        this.initializationFileName = fileName;
    }

    public void setInitMemContent() {
        this.initMemContent = true;
    }

    public void setUseNonDefaultInitFile() {
        this.useNonDefaultInitFile = true;
    }

    public boolean getInitMemContent() {
        return initMemContent;
    }

    /**
     * Returns the user's initialization file when the memory uses a non-default one, else the
     * automatic name (which may begin with "$${FILENAME}"). Either may be null.
     */
    public String getMemoryInitializationFileName() {
        if (useNonDefaultInitFile) {
            return initializationFileName;
        }
        return autoInitializationFileName;
    }
}

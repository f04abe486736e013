package monitor.systeminfo;

/**
 * The system-ID peripheral. ID and timestamp are kept as the raw text from the file.
 */
public class SystemIDComponent extends SystemComponent {
    private String id;
    private String timestamp;

    public SystemIDComponent(String name) {
        super(name);
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }
}

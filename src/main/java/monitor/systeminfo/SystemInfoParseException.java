package monitor.systeminfo;

/**
 * The system description file could not be parsed.
 */
public class SystemInfoParseException extends Exception {

    public SystemInfoParseException(String message) {
        super(message);
    }
}

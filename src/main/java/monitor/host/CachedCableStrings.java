package monitor.host;

/**
 * Runs the cable enumeration on first request, caches the names until clearCache, and hands out a
 * fresh copy each time.
 */
public class CachedCableStrings {
    private String[] cables;

    public String[] getCableStrings() {
        if (cables == null) {
            cables = new CableEnumerator().toArray();
        }

        return cables.clone();
    }

    public void clearCache() {
        cables = null;
    }
}

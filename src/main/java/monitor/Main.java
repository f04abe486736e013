package monitor;

import monitor.globals.Globals;

public class Main {

    private Main() {
        // Prevent instantiation.
    }

    public static void main(String[] args) {
        // Initialize global structures.
        boolean initSuccess = Globals.init(args);
        // Startup stops here, without running the GUI, when Globals.init reports failure.
        if (!initSuccess) {
            return;
        }

        // Do stuff with the managers!
        boolean runSuccess = Globals.gUIManager.run();
        if (!runSuccess) {
            return;
        }
    }
}

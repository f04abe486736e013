/*
 * Describes the host machine: OS name, user name, and the install, Quartus, Nios II and settings
 * directories, plus the cached JTAG cable list and a few environment-driven port settings.
 * getInstance builds one OS-specific subclass lazily. The base constructor fills the shared static
 * paths first, then the subclass constructor sets the settings directory. Other host code uses the
 * instance through Globals.gHost.
 */
package monitor.host;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import monitor.Logger;
import monitor.Util;
import monitor.globals.Globals;
import monitor.ui.dialogs.CableNotFoundDlg;

public abstract class HostMachineInfo {
    /**
     * Lowercased with Locale.ROOT so the "windows" and "linux" checks work under any default
     * locale.
     */
    public static final String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    private static String userName;
    private static String monitorProgramRootDir;
    private static String quartusRootDir;
    private static String niosIIRootDir;
    private static String settingsDir;
    private static CachedCableStrings cableStrings;

    private static HostMachineInfo instance = null;

    /**
     * Runs before the subclass constructor, so settingsDir is still null while this body runs.
     */
    private HostMachineInfo() {
        Logger.debug("OS Name: " + osName);

        // Username
        userName = "";
        try {
            userName = System.getProperty("user.name");
        } catch (Exception e) {
            Logger.error("Username: Not found");
        } finally {
            Logger.debug("Username: " + userName);
        }

        // Monitor Program RootDir
        monitorProgramRootDir = "";
        try {
            // The working directory is treated as the program's install root.
            monitorProgramRootDir = stripTrailingSeparator(System.getProperty("user.dir"));
            monitorProgramRootDir = Util.standardizePath(monitorProgramRootDir, false);
        } catch (Exception e) {
            Logger.error("Monitor Program RootDir: Not found");
        } finally {
            Logger.debug("Monitor Program RootDir: " + monitorProgramRootDir);
        }

        // Quartus II RootDir
        String alteraRootDir = new File(new File(monitorProgramRootDir).getParent()).getParent();

        alteraRootDir = Util.standardizePath(alteraRootDir, false);
        quartusRootDir = Util.standardizePath(alteraRootDir + "quartus", false);
        Logger.debug("Quartus II RootDir: " + quartusRootDir);

        // Nios II RootDir
        niosIIRootDir = Util.standardizePath(alteraRootDir + "nios2eds", false);
        Logger.debug("Nios II RootDir: " + niosIIRootDir);

        // The instance field is static, so one cable cache is shared by every caller of
        // getCableStrings.
        cableStrings = new CachedCableStrings();
    }

    public CachedCableStrings getCableStrings() {
        return cableStrings;
    }

    public boolean checkCable() {
            String cableName = Globals.gProject.system.cableName;

            // Compared with equals on each cached name, so a null project cable name simply finds
            // no match here.
            String[] cachedCables = cableStrings.getCableStrings();
            for (int i = 0; i < cachedCables.length; ++i) {
                if (cachedCables[i].equals(cableName)) {
                    return true;
                }
            }

            // No match opens the cable dialog; the project's cable name is then read again.
            new CableNotFoundDlg(Globals.gUIManager.getMainWindow().getFrame(), false);

            cableName = Globals.gProject.system.cableName;
            if (cableName == null) {
                Logger.error("Error: Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.");
                return false;
            } else {
                // getCableStrings reruns enumeration only if the cache was cleared in the
                // meantime; otherwise the same list is searched.
                cachedCables = cableStrings.getCableStrings();
                for (int i = 0; i < cachedCables.length; ++i) {
                    if (cachedCables[i].equals(cableName)) {
                        Logger.info("Info: Hardware cable detected. Proceeding with operation.");
                        return true;
                    }
                }
                return false;
            }
    }

    public String getMonitorProgramRootDir() {
        return monitorProgramRootDir;
    }

    public String getMonitorProgramRootDir(String additionalPath, boolean isFile) {
        // The extra path is concatenated as given, so its leading separator is up to the caller.
        return Util.standardizePath(monitorProgramRootDir + additionalPath, isFile);
    }

    public String getQuartusRootDir() {
        return quartusRootDir;
    }

    public String getQuartusRootDir(String additionalPath, boolean isFile) {
        return Util.standardizePath(quartusRootDir + additionalPath, isFile);
    }

    public String getNiosRootDir() {
        return niosIIRootDir;
    }

    public String getNiosRootDir(String additionalPath, boolean isFile) {
        return Util.standardizePath(niosIIRootDir + additionalPath, isFile);
    }

    public String getSettingsDir() {
        return settingsDir;
    }

    public String getUsername() {
        return userName;
    }

    public String getRecentConfigListingFileName() {
        // Both settings files sit directly in the settings directory, and the path is standardized
        // as a file.
        return Util.standardizePath(settingsDir + "/recentFiles.dat", true);
    }

    public String getRecentUPHPSPidFileName() {
        return Util.standardizePath(settingsDir + "/recentUPHPS.pid", true);
    }

    public int getBaseDebuggerPortNumber() {
        try {
            // A missing variable makes parseInt throw, so unset, non-numeric and out-of-range
            // values all return -1.
            final int portNum = Integer.parseInt(System.getenv("INTEL_FPGA_AMP_BASE_PORT"));

            if (portNum < 0 || portNum > 65535) {
                return -1;
            } else {
                return portNum;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public int getMaxPortsPerCable() {
        try {
            final int maxPorts = Integer.parseInt(System.getenv("ALTERA_MONITOR_DEBUGGER_MAX_PORTS_PER_CABLE"));

            // Same scheme as the base port, but zero is rejected too, so valid values run from 1
            // to 65535.
            if (maxPorts < 1 || maxPorts > 65535) {
                return -1;
            } else {
                return maxPorts;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A missing path or a directory throws IOException, as does any OS other than Windows or
     * Linux.
     */
    public static void openPDFDocument(String pdfFileName) throws IOException {
        File pdfFile = new File(pdfFileName);

        if (pdfFile.exists() && pdfFile.isFile()) {
            if (osName.contains("windows")) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", pdfFile.getAbsolutePath()});
            } else if (osName.contains("linux")) {
                try {
                    // Falls back to kfmclient only when starting evince throws; an evince that
                    // starts and then fails is not detected.
                    Runtime.getRuntime().exec(new String[]{"evince", pdfFileName});
                } catch (IOException e) {
                    Runtime.getRuntime().exec(new String[]{"kfmclient", "exec", pdfFileName});
                }
            } else {
                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }

    /**
     * Removes one trailing '/' only; e.g. "a//" becomes "a/", backslashes are kept, and null is
     * returned unchanged.
     */
    public static String stripTrailingSeparator(String path) {
        if (path != null) {
            if (path.charAt(path.length() - 1) == '/') {
                return path.substring(0, path.length() - 1);
            }
        }

        return path;
    }

    /**
     * Synchronized so concurrent first calls build one instance; on a host that is neither Windows
     * nor Linux it returns null.
     */
    public static synchronized HostMachineInfo getInstance() {
        if (instance != null) {
            return instance;
        }

        if (osName.contains("windows")) {
            instance = new WindowsHostMachineInfo();
        } else if (osName.contains("linux")) {
            instance = new LinuxHostMachineInfo();
        }

        return instance;
    }

    private static class WindowsHostMachineInfo extends HostMachineInfo {
        private WindowsHostMachineInfo() {
            // APPDATA's native separators are turned into '/' before the fixed subfolder is
            // appended and the path is standardized.
            settingsDir = Util.standardizePath(stripTrailingSeparator(System.getenv("APPDATA").replace(File.separatorChar, '/') + "/Altera/Altera_Monitor_Program"), false);
            Logger.debug("Monitor Program's Setting Dir: " + settingsDir);
        }
    }

    private static class LinuxHostMachineInfo extends HostMachineInfo {
        private LinuxHostMachineInfo() {
            // Unlike the Windows form, this path is not passed through standardizePath.
            settingsDir = stripTrailingSeparator(System.getenv("HOME") + "/.altera.monitor_program");
            Logger.debug("Monitor Program's Setting Dir: " + settingsDir);
        }
    }
}

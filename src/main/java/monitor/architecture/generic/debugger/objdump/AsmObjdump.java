package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import monitor.architecture.Architecture;
import monitor.architecture.armA9.ArmA9;
import monitor.architecture.nios2.NiosII;
import monitor.globals.Globals;
import monitor.host.HostMachineInfo;

public class AsmObjdump extends Objdump {
    private final static String OBJDUMP_FLAGS = "-g";

    private final String MAPPING_PREFIX     = "/*";
    private final String MAPPING_POSTFIX    = "*/";
    private final String FILE_STR_MARK      =   "file";
    private final String LINE_STR_MARK      =   "line";
    private final String ADDR_STR_MARK      =   "addr";


    public AsmObjdump(Architecture arch, String elfFileName) {
        super(arch, elfFileName);
    }

    /**
     * Runs objdump in a background thread and parses its output into mappings.
     */
    @Override
    public void Init() {
        // Counted down by the worker right after it takes bigLock, so Init cannot return before
        // the lock is held.
        final CountDownLatch lockTaken = new CountDownLatch(1);
        new Thread( new Runnable() {
            @Override
            public void run() {
                // The lock is held across both dump and parse, so anything else taking bigLock
                // waits until all mappings are added. Init returns once the lock is taken.
                bigLock.lock();
                lockTaken.countDown();
                try {
                    BufferedReader br = Dump(constructObjdumpCommand(AsmObjdump.OBJDUMP_FLAGS));
                    try {
                        Parse(br);
                    } finally {
                        // A failure to close the reader is ignored; the mappings parsed so far
                        // stay in place.
                        try { br.close(); } catch (IOException e) { }
                    }
                } finally {
                    bigLock.unlock();
                }
            }
        }).start();
        try {
            lockTaken.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; in this case Init may return before the worker holds
            // bigLock.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Parse the output of objdump into mappings between
     * source file path / source line number and memory address.
     *
     * @param in BufferReader to get objdump output from
     */
    @Override
    protected void Parse(BufferedReader in) {
        for (;;) {
            String line = tryReadLine(in);
            // Reading stops at end of stream or at this marker line, in any letter case.
            if (line==null || line.equalsIgnoreCase("Intel AMP end of output")) return; // end of output
            if (line.isEmpty())                         continue;   // empty line
            // The prefix and postfix checks run on the untrimmed line, so a line with leading or
            // trailing spaces is skipped.
            if (!line.startsWith(MAPPING_PREFIX))       continue;   // no marks - may be ignored
            if (!line.endsWith(MAPPING_POSTFIX))        continue;

            line = line.trim();
            String filePath = parseFilePathFromLine(line);
            int lineNumber = parseLineNumberFromLine(line);
            long address = parseAddressFromLine(line);
            // A value of -1 from either parser means the field was missing, so no mapping is
            // added.
            if (lineNumber >=0 && address >= 0 && isStringCorASMSourceFile(filePath))
                AddBothMappings(filePath, lineNumber, address);
        }
    }

    private String parseFilePathFromLine(String line) {
        String filePath = getStringBetweenMarks(line, FILE_STR_MARK, LINE_STR_MARK);
        return filePath!=null ? filePath.trim() : null;
    }

    private int parseLineNumberFromLine(String line) {
        String lineNumStr = getStringBetweenMarks(line, LINE_STR_MARK, ADDR_STR_MARK);
        // A non-numeric value yields -1, the same as a missing field.
        try {
            return lineNumStr!=null ? Integer.parseInt(lineNumStr.trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private long parseAddressFromLine(String line) {
        String addrStr = getStringBetweenMarks(line, ADDR_STR_MARK, MAPPING_POSTFIX);
        // Long.decode accepts decimal, "0x"/"#" hex and leading-zero octal.
        return addrStr!=null ? Long.decode(addrStr.trim()) : -1;
    }

    /**
     * Returns the text after the first occurrence of fromMark and before the last occurrence of
     * toMark, or null if either mark is absent or nothing lies between them.
     */
    private String getStringBetweenMarks(String line, String fromMark, String toMark) {
        int indexOfFirstMark = line.indexOf(fromMark);
        int sizeOfFirstMark = fromMark.length();
        int beginIndex = indexOfFirstMark+sizeOfFirstMark;
        // Also rejects a fromMark that ends the line, since nothing can follow it.
        if (indexOfFirstMark < 0 || beginIndex >= line.length()) return null;

        int indexOfSecondMark = line.lastIndexOf(toMark);
        if (indexOfSecondMark < 0 || indexOfSecondMark >= line.length() || indexOfSecondMark <= beginIndex) return null;

        return line.substring(beginIndex, indexOfSecondMark);
    }

    @Override
    protected String[] constructObjdumpCommand(String flags) {
        String extension = "";
        // The tool name gets ".exe" only when the host OS name contains "windows".
        if (Globals.gHost.osName.contains("windows")) extension = ".exe";
        // A null return means no objdump command is known for this architecture.
        if (arch == null)                       return null;
        else if (arch == NiosII.INSTANCE)       return new String[] {"nios2-elf-objdump" + extension, OBJDUMP_FLAGS, elfFileName};
        else if (arch == ArmA9.INSTANCE)        return new String[] {"arm-altera-eabi-objdump" + extension, OBJDUMP_FLAGS, elfFileName};
        else                                    return null;
    }
}

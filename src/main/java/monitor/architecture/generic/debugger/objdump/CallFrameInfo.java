/*
 * Reads a text dump of call-frame tables into CIE records keyed by ID and FDE records keyed by
 * lowest PC. Each FDE holds rows of per-register unwind rules keyed by location. Init must run
 * first; it consumes the whole reader and closes it. CIE lines must come before the FDE lines that
 * point to them, because the pointer is resolved while parsing. getRegValueCFI then uses the
 * debugger's current program counter to pick the FDE and the row in effect, and regruleParser
 * evaluates the CFA rule and then the requested register's rule against live register values.
 */
package monitor.architecture.generic.debugger.objdump;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.Debugger;

public class CallFrameInfo {

    // Maps CIE ID to CIE
    private HashMap<BigInteger, CIE> CIEs = new HashMap<BigInteger, CIE>();

    // Maps low PC address to FDE
    private TreeMap<BigInteger, FDE> FDEs = new TreeMap<BigInteger, FDE>();

    // regex patterns used while parsing
    private static Pattern cie_pattern = Pattern.compile("cf=([^ ]+) df=([^ ]+) ra=([^ ]+)");
    /**
     * Captures the two addresses of a "pc=LOW..HIGH" range; both are later parsed in base 16.
     */
    private static Pattern fde_pattern = Pattern.compile("pc=([^ ]+)\\.\\.([^ ]+)");
    /**
     * Each header token starting with a lowercase r names a register column; for "ra" the captured
     * group is "a".
     */
    private static Pattern instr_header_pattern = Pattern.compile("r([^\\n ]+)");
    /**
     * Splits a row into tokens made of a rule name plus an optional signed offset. For example,
     * "r7+8" gives r7 and "+8", and "u" gives u and an empty offset.
     */
    private static Pattern instr_info_pattern = Pattern.compile("([^\\+\\-\\n ]+)([\\+\\-][^ \\n]*|)");

    /**
     * Reads until end of input or the end-of-output marker line. Any exception, such as a rule
     * name that is not in RegisterRules or an unresolved CIE, prints one message and ends parsing,
     * keeping whatever was stored so far. The reader is closed in every case.
     */
    public void Init(BufferedReader in) {
        try {
            String line = null;

            while ((line = Utils.tryReadLine(in)) != null) {

                if (line.equalsIgnoreCase("Intel AMP end of output")) {
                    break;
                }

                if (line.contains("CIE")) {
                    CIE res = new CIE();

                    Matcher cie_matcher = cie_pattern.matcher(line);
                    if (cie_matcher.find()) {
                        // Fixed columns: the first eight characters are the hex record ID and
                        // characters 9–16 are the hex length. For example, a line starting
                        // "00000010 00000014" gives id 16 and length 20.
                        res.id = new BigInteger(line.substring(0, 8), 16);
                        res.length = new BigInteger(line.substring(9, 17), 16);
                        res.code_alignment_factor = Integer.decode(cie_matcher.group(1));
                        res.data_alignment_factor = Integer.decode(cie_matcher.group(2));
                        // Byte.decode accepts decimal or 0x forms but throws for values above 127,
                        // which ends parsing through the catch below.
                        res.return_address_register = Byte.decode(cie_matcher.group(3));
                    }
                    // Runs even when the pattern did not match, in which case the register stays
                    // 0. It consumes the table lines that follow the header.
                    res.initial_instructions = parseInstructions(in, (int) res.return_address_register);

                    CIEs.put(res.id, res);
                } else if (line.contains("FDE")) {
                    FDE res = new FDE();

                    Matcher fde_matcher = fde_pattern.matcher(line);
                    if (fde_matcher.find()) {
                        res.length = new BigInteger(line.substring(9, 17), 16);
                        // Characters 18–25 hold the hex ID of the owning CIE, which must already
                        // be in CIEs. A null result makes the parseInstructions call below throw.
                        res.cie_ptr = CIEs.get(new BigInteger(line.substring(18, 26), 16));

                        res.low_pc = new BigInteger(fde_matcher.group(1), 16);
                        res.high_pc = new BigInteger(fde_matcher.group(2), 16);
                    }
                    // The CIE's return address register supplies the column index for an "ra"
                    // header.
                    res.instructions = parseInstructions(in, (int) res.cie_ptr.return_address_register);

                    // A later FDE with the same low PC replaces the earlier one.
                    FDEs.put(res.low_pc, res);
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to read Call Frame Info from Object Dump");
        } finally {
            try {
                // Closed here, so the caller cannot reuse the reader after Init.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // Parses CFI instructions using the Intel AMP assembly output
    private TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>> parseInstructions(BufferedReader in,
            Integer return_address_register) {
        // Maps each row's location to a map from register number to its rule, with -1 standing for
        // the CFA. The method returns at end of input or at a blank line, and that blank line is
        // consumed.
        TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>> res = new TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>>();
        // Register numbers in header column order; they key the rule tokens of each row.
        ArrayList<Integer> index_info = new ArrayList<Integer>();

        String line = Utils.tryReadLine(in);
        // Newer objdump (2.40) prints no table for an entry whose instructions are all nops
        if (line == null || line.isEmpty()) {
            return res;
        }
        Matcher instr_header_matcher = instr_header_pattern.matcher(line);
        while (instr_header_matcher.find()) {
            // An "ra" column maps to the return address register, so the header "r3 ra" with
            // register 16 gives [3, 16].
            if (instr_header_matcher.group(1).equals("a")) {
                index_info.add(return_address_register);
            } else {
                index_info.add(Integer.decode(instr_header_matcher.group(1)));
            }
        }

        while (true) {
            line = Utils.tryReadLine(in);
            if (line == null || line.isEmpty()) {
                break;
            }
            // The location is the first eight characters in hex; the rest of the line holds one
            // rule token per column.
            BigInteger loc = new BigInteger(line.substring(0, 8), 16);
            Matcher instr_info_matcher = instr_info_pattern.matcher(line.substring(8));

            HashMap<Integer, CallFrameInfoInstr> info_index_map = new HashMap<Integer, CallFrameInfoInstr>();

            // The first column is the CFA rule, stored under index -1
            if (instr_info_matcher.find()) {
                CallFrameInfoInstr instr = new CallFrameInfoInstr();

                instr.reg_rule = RegisterRules.valueOf(instr_info_matcher.group(1));
                if (!instr_info_matcher.group(2).equals("")) {
                    instr.offset = Integer.decode(instr_info_matcher.group(2));
                }

                info_index_map.put(-1, instr);
            }

            // i walks index_info, so the k-th register token belongs to the k-th header register.
            // A row with more tokens than header registers throws, which ends parsing in Init.
            int i = 0;
            while (instr_info_matcher.find()) {
                CallFrameInfoInstr instr = new CallFrameInfoInstr();

                instr.reg_rule = RegisterRules.valueOf(instr_info_matcher.group(1));
                if (!instr_info_matcher.group(2).equals("")) {
                    instr.offset = Integer.decode(instr_info_matcher.group(2));
                }

                info_index_map.put(index_info.get(i), instr);
                ++i;
            }

            res.put(loc, info_index_map);
        }

        return res;
    }

    // parse value of register whose number is passed via parameter
    public BigInteger getRegValueCFI(Debugger debugger, int register_number) {
        // Example: with FDEs at 0x1000 and 0x2000, PC 0x1010 selects 0x1000. The PC is rejected
        // only if it lies above that FDE's high_pc, so high_pc itself counts as inside.
        BigInteger curr_pc = debugger.registers.getValue(debugger.registers.getProgramCounterID());
        Map.Entry<BigInteger, FDE> fde_entry = FDEs.floorEntry(curr_pc);
        if (fde_entry == null) {
            return null;
        }
        FDE curr_fde = fde_entry.getValue();
        if (curr_pc.compareTo(curr_fde.high_pc) > 0) {
            return null;
        }
        // The latest row at or before the PC holds the rules in effect.
        Map.Entry<BigInteger, HashMap<Integer, CallFrameInfoInstr>> row_entry = curr_fde.instructions.floorEntry(curr_pc);
        if (row_entry == null) {
            return null;
        }
        // register_number -1 asks for the CFA itself, whose rule is stored under -1.
        CallFrameInfoInstr info_instr = row_entry.getValue().get(register_number);
        if (info_instr == null) {
            return null;
        }
        // The CFA rule is evaluated with no CFA, so a c-based CFA rule yields null. Example: rule
        // r7+8 with r7 = 0x1000 gives 0x1008, and a register rule c-4 then gives 0x1004.
        BigInteger curr_CFA = regruleParser(debugger, null, row_entry.getValue().get(-1));

        if (register_number == -1) {
            return curr_CFA;
        }

        return regruleParser(debugger, curr_CFA, info_instr);
    }

    // parse Rule based on instruction associated
    public BigInteger regruleParser(Debugger debugger, BigInteger CFA_val, CallFrameInfoInstr info_instr) {
        // Each rN case adds the offset to register N's current value. The offset defaults to 0, so
        // a token without a sign yields the register value unchanged.
        switch (info_instr.reg_rule) {
            case r0:
                return debugger.registers.getValue(0).add(BigInteger.valueOf(info_instr.offset));
            case r1:
                return debugger.registers.getValue(1).add(BigInteger.valueOf(info_instr.offset));
            case r2:
                return debugger.registers.getValue(2).add(BigInteger.valueOf(info_instr.offset));
            case r3:
                return debugger.registers.getValue(3).add(BigInteger.valueOf(info_instr.offset));
            case r4:
                return debugger.registers.getValue(4).add(BigInteger.valueOf(info_instr.offset));
            case r5:
                return debugger.registers.getValue(5).add(BigInteger.valueOf(info_instr.offset));
            case r6:
                return debugger.registers.getValue(6).add(BigInteger.valueOf(info_instr.offset));
            case r7:
                return debugger.registers.getValue(7).add(BigInteger.valueOf(info_instr.offset));
            case r8:
                return debugger.registers.getValue(8).add(BigInteger.valueOf(info_instr.offset));
            case r9:
                return debugger.registers.getValue(9).add(BigInteger.valueOf(info_instr.offset));
            case r10:
                return debugger.registers.getValue(10).add(BigInteger.valueOf(info_instr.offset));
            case r11:
                return debugger.registers.getValue(11).add(BigInteger.valueOf(info_instr.offset));
            case r12:
                return debugger.registers.getValue(12).add(BigInteger.valueOf(info_instr.offset));
            case r13:
                return debugger.registers.getValue(13).add(BigInteger.valueOf(info_instr.offset));
            case r14:
                return debugger.registers.getValue(14).add(BigInteger.valueOf(info_instr.offset));
            case r15:
                return debugger.registers.getValue(15).add(BigInteger.valueOf(info_instr.offset));
            case r16:
                return debugger.registers.getValue(16).add(BigInteger.valueOf(info_instr.offset));
            case r17:
                return debugger.registers.getValue(17).add(BigInteger.valueOf(info_instr.offset));
            case r18:
                return debugger.registers.getValue(18).add(BigInteger.valueOf(info_instr.offset));
            case r19:
                return debugger.registers.getValue(19).add(BigInteger.valueOf(info_instr.offset));
            case r20:
                return debugger.registers.getValue(20).add(BigInteger.valueOf(info_instr.offset));
            case r21:
                return debugger.registers.getValue(21).add(BigInteger.valueOf(info_instr.offset));
            case r22:
                return debugger.registers.getValue(22).add(BigInteger.valueOf(info_instr.offset));
            case r23:
                return debugger.registers.getValue(23).add(BigInteger.valueOf(info_instr.offset));
            case r24:
                return debugger.registers.getValue(24).add(BigInteger.valueOf(info_instr.offset));
            case r25:
                return debugger.registers.getValue(25).add(BigInteger.valueOf(info_instr.offset));
            case r26:
                return debugger.registers.getValue(26).add(BigInteger.valueOf(info_instr.offset));
            case r27:
                return debugger.registers.getValue(27).add(BigInteger.valueOf(info_instr.offset));
            case r28:
                return debugger.registers.getValue(28).add(BigInteger.valueOf(info_instr.offset));
            case r29:
                return debugger.registers.getValue(29).add(BigInteger.valueOf(info_instr.offset));
            case r30:
                return debugger.registers.getValue(30).add(BigInteger.valueOf(info_instr.offset));
            case r31:
                return debugger.registers.getValue(31).add(BigInteger.valueOf(info_instr.offset));
            case u: // unavailable
                return null;
            // Returns the CFA passed in plus the offset, or null when no CFA could be computed.
            case c:
                if (CFA_val == null)
                    return null;
                return CFA_val.add(BigInteger.valueOf(info_instr.offset));
            default:
                return null;
        }
    }

    /**
     * One rule token: the rule kind plus a signed offset. The offset starts at 0 so that unsigned
     * tokens add nothing.
     */
    private class CallFrameInfoInstr {
        public RegisterRules reg_rule;
        public Integer operand;
        public Integer offset;

        public CallFrameInfoInstr() {
            reg_rule = null;
            operand = null;
            offset = 0;
        }
    }

    /**
     * Covers low_pc..high_pc, both ends inclusive for lookup, with rule rows keyed by location.
     */
    private class FDE {
        public BigInteger length;
        public CIE cie_ptr;
        public BigInteger low_pc;
        public BigInteger high_pc;

        public TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>> instructions;

        public FDE() {
            instructions = new TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>>();
        }
    }

    /**
     * Common entry that FDEs point to; its return address register is used when parsing their
     * tables.
     */
    private class CIE {
        public BigInteger length;
        public BigInteger id;
        public int code_alignment_factor;
        public int data_alignment_factor;
        public byte return_address_register;
        public TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>> initial_instructions;

        public CIE() {
            initial_instructions = new TreeMap<BigInteger, HashMap<Integer, CallFrameInfoInstr>>();
        }
    }

    /**
     * Constant names must equal row tokens exactly, because parseInstructions uses valueOf. r0–r31
     * name registers, u marks a value that cannot be recovered, and c means an offset from the
     * CFA.
     */
    public enum RegisterRules {
        r0,
        r1,
        r2,
        r3,
        r4,
        r5,
        r6,
        r7,
        r8,
        r9,
        r10,
        r11,
        r12,
        r13,
        r14,
        r15,
        r16,
        r17,
        r18,
        r19,
        r20,
        r21,
        r22,
        r23,
        r24,
        r25,
        r26,
        r27,
        r28,
        r29,
        r30,
        r31,
        u, // unavailable
        c // offset(N)
    }
}

package monitor.architecture.arm.debugger.instruction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;

/**
 * An ARM instruction whose text comes from the objdump listing of the program. The listing is
 * loaded once per program into a static address table, which the instruction factory consults.
 */
public class GeneralInstruction extends ArmInstruction
{
	/**
	 * Branch mnemonics whose target stays inside the function: "b" and its conditional forms.
	 * Calls and returns (bl, blx, bx) are not included.
	 */
	public static final Set<String> BRANCH_INSTRUCTIONS = Set.of(
			"b", "beq", "bne", "bcs", "bhs", "bcc", "blo", "bmi", "bpl", "bvs", "bvc",
			"bhi", "bls", "bge", "blt", "bgt", "ble", "bal");

	private final String objdumpInstr;

	public GeneralInstruction(BigInteger address, BigInteger word, String objdumpInstr)
	{
		super(address, word);
		this.objdumpInstr = objdumpInstr;
	}

	@Override
	public String getObjdumpInstr()
	{
		return objdumpInstr;
	}

	/**
	 * Loads the instruction lines of an objdump listing ("  1a4:\te12fff1e \tbx\tlr") into the
	 * address table, replacing the previous contents. Source, label and section lines are ignored.
	 * @param objdumpPath the listing saved beside the ELF file
	 * @return false if the file cannot be read; the table is then left unchanged
	 */
	public static boolean getInstructionsFromFile(String objdumpPath)
	{
		Map<BigInteger, GeneralInstruction> table = new HashMap<BigInteger, GeneralInstruction>();
		try (BufferedReader in = new BufferedReader(new FileReader(objdumpPath)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				Matcher matcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line);
				if (matcher.lookingAt())
				{
					BigInteger address = new BigInteger(matcher.group(1), 16);
					String text = TAB_PATTERN.matcher(matcher.group(3)).replaceAll("    ").trim();
					table.put(address, new GeneralInstruction(address, new BigInteger(matcher.group(2), 16), text));
				}
			}
		}
		catch (IOException e)
		{
			Logger.error("ERROR: Could not read the disassembly listing " + objdumpPath + ". (" + e + ")");
			return false;
		}
		instructions = Collections.unmodifiableMap(table);
		return true;
	}

	/**
	 * @return the instruction at address: the listing's text if the listing has that address with
	 *         the same word, else ".word 0x" and the word
	 */
	static ArmInstruction lookup(BigInteger address, BigInteger word)
	{
		GeneralInstruction listed = instructions.get(address);
		if (listed != null && listed.word.equals(word))
			return listed;
		return new GeneralInstruction(address, word, String.format(".word 0x%08x", word));
	}

	/** Address to instruction; replaced as a whole, so readers never see a half-loaded table. */
	private static volatile Map<BigInteger, GeneralInstruction> instructions = Collections.emptyMap();

	private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern.compile("\\s*([a-fA-F0-9]+):\\s+([a-fA-F0-9]{8})\\s+(.+)");
	private static final Pattern TAB_PATTERN = Pattern.compile("\t");
}

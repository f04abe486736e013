package monitor.architecture.arm.debugger.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.architecture.arm.ui.instruction.ArmInstructionDisplayManager;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactoryTest;

public class GeneralInstructionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ArmInstructionFactory factory = new ArmInstructionFactory();

	private ArmInstruction at(long address, long word) {
		return (ArmInstruction) factory.createInstruction(BigInteger.valueOf(address), BigInteger.valueOf(word));
	}

	private static String text(ArmInstruction instruction) {
		return NInstructionFactoryTest.text(new ArmInstructionDisplayManager(), instruction);
	}

	@Test
	public void instructionsComeFromTheListingBesideTheElf() throws Exception {
		// As "arm-altera-eabi-objdump -d -S -M reg-names-std" writes it: source lines interleaved.
		File listing = tmp.newFile("prog.elf.objdump");
		Files.write(listing.toPath(), Arrays.asList(
				"prog.elf:     file format elf32-littlearm",
				"Disassembly of section .text:",
				"00000100 <main>:",
				"int main(void) {",
				" 100:\te92d4800 \tpush\t{r11, lr}",
				" 104:\te28db004 \tadd\tr11, sp, #4",
				"    while (x) {",
				" 108:\t1afffffd \tbne\t104 <main+0x4>",
				" 10c:\teb000003 \tbl\t120 <foo>",
				" 110:\te8bd8800 \tpop\t{r11, pc}",
				" 114:\te12fff1e \tbx\tlr"));
		assertTrue(GeneralInstruction.getInstructionsFromFile(listing.getPath()));

		// Step over stops scanning at exactly this text.
		assertEquals("bx    lr", at(0x114, 0xe12fff1eL).getObjdumpInstr());
		assertTrue(at(0x110, 0xe8bd8800L).isPopWithPC());
		assertFalse(at(0x100, 0xe92d4800L).isPopWithPC());

		// A branch inside the function is followed to its target with step over's own pattern; a call is not.
		ArmInstruction bne = at(0x108, 0x1afffffdL);
		assertTrue(GeneralInstruction.BRANCH_INSTRUCTIONS.contains(bne.getOpCodeAsString()));
		Matcher target = Pattern.compile("    ([^\\s]+) ").matcher(bne.getObjdumpInstr());
		assertTrue(target.find());
		assertEquals("104", target.group(1));
		assertEquals("bl", at(0x10c, 0xeb000003L).getOpCodeAsString());
		assertFalse(GeneralInstruction.BRANCH_INSTRUCTIONS.contains("bl"));

		assertEquals(BigInteger.valueOf(8), at(0x100, 0xe92d4800L).getStackPushOffset());
		assertEquals(BigInteger.valueOf(4), at(0x104, 0xe28db004L).getFrameSetOffset());
		assertEquals("push    {r11, lr}", text(at(0x100, 0xe92d4800L)));

		// Memory that does not hold the listed word, or an address the listing lacks, is shown as data.
		assertEquals(".word 0x00000000", text(at(0x114, 0)));
		assertEquals(".word 0xe12fff1e", at(0x118, 0xe12fff1eL).getObjdumpInstr());

		// A missing listing fails the import and keeps the loaded table.
		assertFalse(GeneralInstruction.getInstructionsFromFile(new File(tmp.getRoot(), "none.objdump").getPath()));
		assertEquals("bx    lr", at(0x114, 0xe12fff1eL).getObjdumpInstr());
	}
}

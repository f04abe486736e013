/*
 * Checks that Disassembler reads the word at an address from the installed TestTarget and hands
 * it, together with that address, to the given InstructionFactory, and that an address off the
 * four-byte grid raises InstructionAddressException. tearDown uninstalls the target after each
 * test, so every test installs its own.
 */
package monitor.architecture.generic.debugger.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.TestTarget;

import org.junit.After;
import org.junit.Test;

public class DisassemblerTest {

	/**
	 * The op code is the low six bits of the word, so the stored words 0x3A, 0x3B and 0x3C come
	 * back as "op58", "op59" and "op60"; display info is not needed here.
	 */
	private static class WordInstruction extends Instruction {
		WordInstruction(BigInteger address, BigInteger word) {
			super(address, word);
		}
		@Override public int getOpCode() { return word.intValue() & 0x3F; }
		@Override public String getOpCodeAsString() { return "op" + getOpCode(); }
		@Override public DisplayInfo getDisplayInfo() { return null; }
	}

	@After
	public void tearDown() throws Exception {
		TestTarget.uninstall();
	}

	@Test(timeout = 10000)
	public void decodesTheWordsAroundAnAddress() throws Exception {
		TestTarget.CountingDebugger target = TestTarget.install();
		// The words sit at 0x100, 0x104 and 0x108 and hold 0x3A, 0x3B and 0x3C, which are all
		// below 0x40, so masking with 0x3F leaves them unchanged.
		for (int i = 0; i < 3; i++)
			target.words.put(BigInteger.valueOf(0x100 + 4 * i), BigInteger.valueOf(0x3A + i));
		Disassembler disassembler = new Disassembler(target, new InstructionFactory() {
			@Override
			public Instruction createInstruction(BigInteger address, BigInteger word) {
				return new WordInstruction(address, word);
			}
		});

		for (int i = 0; i < 3; i++) {
			Instruction instr = disassembler.disassemble(BigInteger.valueOf(0x100 + 4 * i));
			assertEquals(BigInteger.valueOf(0x100 + 4 * i), instr.getAddress());
			assertEquals("op" + (0x3A + i), instr.getOpCodeAsString());
		}
		try {
			// 0x102 falls between two stored words and is not a multiple of four, so disassemble
			// must throw rather than return an instruction.
			disassembler.disassemble(BigInteger.valueOf(0x102));
			fail("misaligned address disassembled");
		} catch (InstructionAddressException e) {
			// expected
		}
	}
}

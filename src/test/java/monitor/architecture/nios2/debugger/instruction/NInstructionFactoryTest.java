/*
 * Builds Nios II instruction words field by field, decodes them with NInstructionFactory and
 * compares the line drawn by NInstructionDisplayManager's instruction-line renderer. For branch
 * and call it compares the display fields, and for addi the stack push offset.
 */
package monitor.architecture.nios2.debugger.instruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.math.BigInteger;

import org.junit.Test;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.Hoverable;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;

public class NInstructionFactoryTest {

	private final NInstructionFactory factory = new NInstructionFactory();

	/**
	 * R-type layout: A in bits 31..27, B in 26..22, C in 21..17, OPX in 16..11, IMM5 in 10..6 and
	 * op code 0x3A in 5..0; for example, rType(3, 4, 2, 0x31, 0) is add r2, r3, r4.
	 */
	private static int rType(int a, int b, int c, int opx, int imm5) {
		return (a << 27) | (b << 22) | (c << 17) | (opx << 11) | (imm5 << 6) | 0x3A;
	}

	/**
	 * I-type layout: A in bits 31..27, B in 26..22, a 16-bit immediate in 21..6 and the op code in
	 * 5..0; the mask keeps a negative immediate to 16 bits, so -16 is stored as 0xFFF0.
	 */
	private static int iType(int a, int b, int imm16, int op) {
		return (a << 27) | (b << 22) | ((imm16 & 0xFFFF) << 6) | op;
	}

	private Instruction decode(long address, int word) {
		// Masking to an unsigned long keeps words with bit 31 set from becoming negative
		// BigIntegers.
		return factory.createInstruction(BigInteger.valueOf(address), BigInteger.valueOf(word & 0xFFFFFFFFL));
	}

	private static String text(Instruction instruction) {
		return text(new NInstructionDisplayManager(), instruction);
	}

	/** The line as the disassembly draws it, through the renderer registered for instruction lines. */
	public static String text(InstructionDisplayManager manager, Instruction instruction) {
		// The context stores the line in this builder: the position is its length, skipped columns
		// become spaces, and colour, font and hoverables are ignored.
		final StringBuilder line = new StringBuilder();
		LineRendererContext context = new LineRendererContext() {
			public InstructionDisplay getInstructionDisplay() { return null; }
			public void setColor(Color color) { }
			public void setFontStyle(int style) { }
			public int getPosition() { return line.length(); }
			public void renderText(String text) { line.append(text); }
			public void skipCharacters(int n) { for (int i = 0; i < n; i++) line.append(' '); }
			public void addHoverable(int leftPos, int rightPos, Hoverable hoverable) { }
			public boolean hasHoverableSupport() { return false; }
			public void reset() { line.setLength(0); }
		};
		manager.getLineRenderer(2).render(context, instruction);
		return line.toString();
	}

	@Test
	public void decodesWordsIntoDisassemblyText() {
		assertEquals("add     r2, r3, r4", text(decode(0x100, rType(3, 4, 2, 0x31, 0))));
		Instruction addi = decode(0x104, iType(27, 27, -16, 0x04));
		// Register 27 prints as sp, and the immediate -16 prints as -0x10; the stack push offset
		// is reported as the positive 16.
		assertEquals("addi    sp, sp, -0x10", text(addi));
		assertEquals(BigInteger.valueOf(16), addi.getStackPushOffset());
		assertEquals("ldw     r2, 8(sp)", text(decode(0x108, iType(27, 2, 8, 0x17))));
		// Registers 28 and 31 print as fp and ra, and the signed offset -4 is shown before the
		// base register.
		assertEquals("stb     ra, -4(fp)", text(decode(0x10C, iType(28, 31, -4, 0x05))));
		assertEquals("srai    r5, r6, 0x3", text(decode(0x110, rType(6, 0, 5, 0x3A, 3))));
		assertEquals("rdctl   r4, ipending", text(decode(0x114, rType(0, 0, 4, 0x26, 4))));

		// bne r2, zero, -8 at 0x100: target = 0x100 + 4 - 8
		Instruction bne = decode(0x100, iType(2, 0, -8, 0x1E));
		assertArrayEquals(new int[] { 0, 1, 1, 9 }, bne.getDisplayInfo().getFieldTypes());
		// The values are the mnemonic, rA 2, rB 0 and the computed target 0x100 + 4 − 8 = 0xFC.
		assertArrayEquals(new Object[] { "bne", 2, 0, BigInteger.valueOf(0xFC) }, bne.getDisplayInfo().getFieldValues());

		// call keeps the upper four address bits of the call site
		Instruction call = decode(0x10000100L, (0x200 >> 2) << 6);
		assertEquals("call", call.getOpCodeAsString());
		// The field above op code 0 holds 0x200 >> 2 = 0x80; the target is 0x80 << 2 = 0x200
		// joined to the call site's upper bits 0x10000000, giving 0x10000200.
		assertArrayEquals(new Object[] { "call", BigInteger.valueOf(0x10000200L) }, call.getDisplayInfo().getFieldValues());

		Instruction brk = decode(0x120, rType(0, 0, 0x1E, 0x34, 0));
		assertTrue(brk instanceof RType);
		// OPX 0x34 yields an RType that reports 0x34 as its extension id, and the IMM5 of 0 is
		// printed as 0x0.
		assertEquals(0x34, ((RType)brk).getOpCodeExtId());
		assertEquals("break   0x0", text(brk));

		// The op code 0x3F decodes to an instruction that renders as InvalidInstruction.TEXT.
		assertEquals(InvalidInstruction.TEXT, text(decode(0x124, 0x0000003F)));
	}
}

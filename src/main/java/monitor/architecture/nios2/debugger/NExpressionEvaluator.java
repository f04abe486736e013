package monitor.architecture.nios2.debugger;

import java.util.ArrayList;
import java.util.List;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;

/**
 * Expression evaluator that knows the target's register names, as the debugger's Registers give
 * them (for Nios II: zero, r1..r23, et, bt, gp, sp, fp, ea, ba, ra, pc and the control registers).
 */
public class NExpressionEvaluator extends ExpressionEvaluator {

	/**
	 * Built on first use, which is inside the superclass constructor; so it has no initialiser,
	 * which would run afterwards and wipe it.
	 */
	private List<RegisterNameMapping> registerNameMappings;

	public NExpressionEvaluator(Debugger debugger) {
		super(debugger);
	}

	@Override
	protected List<RegisterNameMapping> getRegisterNameMappings() {
		if (registerNameMappings == null) {
			Registers registers = debugger.getRegisters();
			List<RegisterNameMapping> mappings = new ArrayList<RegisterNameMapping>();
			for (int regId = 0; regId < registers.getCount(); regId++) {
				mappings.add(new RegisterNameMapping(registers.getName(regId), regId));
			}
			registerNameMappings = mappings;
		}
		return registerNameMappings;
	}
}

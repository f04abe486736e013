package monitor.ui.view.watch;

import java.util.Objects;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.globals.Globals;
import monitor.misc.NumberFormat;

/**
 * One watch: an expression, its last value and its display format.
 */
public class Watch {

	private final Expression expression;
	private Object value;
	private boolean changed;
	private NumberFormat numberFormat;
	// The expression string of the previous update
	private String evaluatedExpressionString;

	public Watch() {
		expression = new Expression();
	}

	/** @return the watched expression */
	public Expression getExpression() {
		return expression;
	}

	/**
	 * Evaluates the expression again. The value counts as changed when it differs from the value
	 * of the previous update; with allowDiffReset false a change already marked stays marked. The
	 * first value of a newly entered expression is not a change.
	 */
	public void update(boolean allowDiffReset) {
		Object newValue = evaluate();
		String exprStr = expression.getExpressionString();
		boolean differs = exprStr.equals(evaluatedExpressionString) && !Objects.equals(newValue, value);
		evaluatedExpressionString = exprStr;
		changed = allowDiffReset ? differs : (changed || differs);
		value = newValue;
	}

	/** @return the value (a BigInteger for numbers), or null if it could not be evaluated */
	public Object getValue() {
		return value;
	}

	/** @return true if the value changed (see update) */
	public boolean hasChanged() {
		return changed;
	}

	/** @return the display format, null meaning automatic */
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	/** An empty or unparsable expression, or no session, has no value. */
	private Object evaluate() {
		Debugger debugger = Globals.gDebuggingSessionManager.getDebugger();
		if (debugger == null || !debugger.isInSession() || !expression.isParsed()
				|| expression.getExpressionString().trim().isEmpty())
			return null;
		return expression.evaluate();
	}
}

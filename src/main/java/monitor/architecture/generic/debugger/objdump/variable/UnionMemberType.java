package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

/**
 * One member of a UnionType.
 */
public class UnionMemberType extends StructUnionMemberBaseType {

	public UnionMemberType(List<String> lines) {
		super(lines);
	}
}

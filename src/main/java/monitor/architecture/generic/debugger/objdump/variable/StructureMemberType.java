package monitor.architecture.generic.debugger.objdump.variable;

import java.util.List;

/**
 * One member of a StructureType.
 */
public class StructureMemberType extends StructUnionMemberBaseType {

	public StructureMemberType(List<String> lines) {
		super(lines);
	}
}

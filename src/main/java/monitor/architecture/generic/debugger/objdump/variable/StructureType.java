package monitor.architecture.generic.debugger.objdump.variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A C struct. Its members sit at their DW_AT_data_member_location offsets.
 * No initialised fields here: the base constructor parses before subclass initialisers run.
 */
public class StructureType extends StructUnionBaseType {

	public StructureType(List<String> lines) {
		super(lines);
	}

	@Override
	protected void AddMember(List<String> memberLines) {
		// The caller reuses the list, so the member gets its own copy.
		members.add(new StructureMemberType(new ArrayList<String>(memberLines)));
	}

	@Override
	protected String StartString() {
		return "(DW_TAG_structure_type)";
	}
}

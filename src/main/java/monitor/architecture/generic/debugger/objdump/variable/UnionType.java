package monitor.architecture.generic.debugger.objdump.variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A C union. Its members all start at offset 0 unless the DWARF data says otherwise.
 * No initialised fields here: the base constructor parses before subclass initialisers run.
 */
public class UnionType extends StructUnionBaseType {

	public UnionType(List<String> lines) {
		super(lines);
	}

	@Override
	protected void AddMember(List<String> memberLines) {
		// The caller reuses the list, so the member gets its own copy.
		members.add(new UnionMemberType(new ArrayList<String>(memberLines)));
	}

	@Override
	protected String StartString() {
		return "(DW_TAG_union_type)";
	}
}

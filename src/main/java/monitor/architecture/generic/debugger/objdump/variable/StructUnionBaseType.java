/*
 * Shared parsing and tree building for struct and union types. ParseInput splits the block into
 * the aggregate's own attributes and one line list per member, handing each list to the subclass
 * through AddMember. The tree is one node for the aggregate with a child per member, and a dotted
 * path can be resolved down to one member.
 */
package monitor.architecture.generic.debugger.objdump.variable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.objdump.CompileUnit;
import monitor.ui.view.variable.VariableTreeNode;

public abstract class StructUnionBaseType extends VariableType {

	protected String  name;	
	protected List<StructUnionMemberBaseType> members;


	public StructUnionBaseType(List<String> lines) {
		super(lines);
	}

	@Override
	public void ParseInput(List<String> lines) {
		members = new ArrayList<StructUnionMemberBaseType>();

		boolean parsingMember = false;
		List<String> memberList = new ArrayList<String>();

		// Until the first member header, lines set the aggregate's ID, name and size. From then on
		// every line, member attributes included, goes into the current member's list.
		for (String line : lines) {
			if (!parsingMember) {
				if (line.contains(StartString())) {
					setIDFromHeader(line);
				} else if (line.contains("DW_AT_name")) {
					name = ParseName(line);
				} else if (line.contains(StructUnionMemberBaseType.START_TAG)) {
					memberList.add(line);
					parsingMember = true;
				} else if (line.contains("DW_AT_byte_size")) {
					byteSize = ParseIntRightOfColon(line);
				}
			} else {
				// A new member header hands over the collected lines, then starts a fresh list.
				// Because the same list object is cleared right after, AddMember must copy what it
				// needs rather than keep the list.
				if (line.contains(StructUnionMemberBaseType.START_TAG)) {
					parsingMember = true;
					AddMember(memberList);
					memberList.clear();
				}
				memberList.add(line);
			}
		}

		if (!memberList.isEmpty()) {
			AddMember(memberList);
		}
	}

	protected abstract void AddMember(List<String> memberLines);

	protected abstract String StartString();

	/**
	 * Every member receives the same nestedOffset; each member adds its own offset when building
	 * its child.
	 */
	@Override
	public VariableTreeNode getTreeNode(Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		VariableTreeNode selfNode = new VariableTreeNode(this, v, nestedOffset);
		for (StructUnionMemberBaseType member : members) {
			VariableTreeNode child = member.getTreeNode(d, parentCU, v, nestedOffset);
			selfNode.add(child);
		}
		return selfNode;
	}

	/**
	 * An empty path returns the whole aggregate; a null path or an unknown first name returns
	 * null. For "arr[2].x", the array text is dropped to match member arr. Removing that name
	 * leaves "[2].x", which is passed on to the member.
	 */
	@Override
	public VariableTreeNode getTreeNode(String input, Debugger d, CompileUnit parentCU, Variable v, BigInteger nestedOffset) {
		if(input != null) {
			if(input.isEmpty()) {
				return getTreeNode(d, parentCU, v);
			} else {
				String beforeFirstDotWOArrayText = VariableType.getFirstInDotPath(input);
				beforeFirstDotWOArrayText = VariableType.getWithoutArrayLocationText(beforeFirstDotWOArrayText);
				StructUnionMemberBaseType foundMember = null;
				for(StructUnionMemberBaseType member : members) {
					if(member.name.equals(beforeFirstDotWOArrayText)) {
						foundMember = member;
						break;
					}
				}
				if(foundMember != null) {
					String remainingInput = input.replaceFirst(Pattern.quote(beforeFirstDotWOArrayText), "");
					remainingInput = VariableType.stripLeadingDot(remainingInput);
					return foundMember.getTreeNode(remainingInput, d, parentCU, v, nestedOffset);
				}
			}
		}
		return null;
	}

	@Override
	protected String getTypeString(CompileUnit parentCU) {
		return name;
	}

	@Override
	public String getVariableNameString(Variable v) {
		return v.getName();
	}
		
}

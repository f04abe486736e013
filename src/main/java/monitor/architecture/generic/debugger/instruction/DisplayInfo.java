package monitor.architecture.generic.debugger.instruction;

/**
 * How an instruction is drawn: parallel arrays of field kind codes and field values. The codes
 * are defined by the architecture's line renderer.
 */
public class DisplayInfo
{
	protected final int[] fieldTypes;
	protected final Object[] fieldValues;

	public DisplayInfo(int[] fieldTypes, Object[] fieldValues)
	{
		this.fieldTypes = fieldTypes;
		this.fieldValues = fieldValues;
	}

	public int[] getFieldTypes()
	{
		return fieldTypes;
	}

	public Object[] getFieldValues()
	{
		return fieldValues;
	}
}

package monitor.architecture.generic.debugger;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.ui.EventListenerList;

/**
 * Caches one value per register ID and a changed flag per register; listeners hear only about
 * values that actually differ.
 */
public abstract class Registers
{
	//************************ member variables **********************************
	//varible to hold values for each register
	protected BigInteger[] values;

	//a flag for each register to indicate if the corresponding register's value
	//have chanced recently.
	protected boolean[] changed;

	//the associated debugger
	protected Debugger debugger;

	//holds all the listeners of this object and propagates 'register changed'
	//events to them
	private EventListenerList<RegisterListener> registerListeners;

	//******************* constructor to initialize the class ****************************
	public Registers(Debugger debugger, int registerCount)
	{
		this.debugger = debugger;

		// Slots start at ZERO rather than null, so the equals checks in setValue and
		// setValueInternal always have a value to compare.
		values = new BigInteger[registerCount];
		for(int i =0; i < values.length; ++i)
			values[i] = BigInteger.ZERO;

		changed = new boolean[registerCount];

		//instantiate the registerListeners object to pump events to register
		//listeners.
		registerListeners = new EventListenerList<RegisterListener>();
	}

	//******************* public methods *******************************/
	public Debugger getDebugger()
	{
		return debugger;
	}

	public abstract String getName(int regId);
	public abstract int getProgramCounterID();
	public abstract int getStackPointerID();
	public abstract int getFramePointerID();
	public abstract int getReturnAddressID();
	public abstract boolean isEditable(int regId);
	public abstract int[] getRegisterIDMap();
	public abstract int[] getRegisterIndexMap();

	public int getCount()
	{
		return values.length;
	}

	public BigInteger getValue(int regId)
	{
		return values[regId];
	}

	public boolean setValue(int regId, BigInteger newValue) throws DebuggerException
	{	
		// The target is written only when the cached value differs. The value read back is what
		// gets cached, so the cache holds what the target reports. Always returns true; failures
		// arrive as DebuggerException.
		if(!values[regId].equals(newValue))
		{
			//tell the internal debugging engine to change the register
			debugger.writeRegisterValue(regId, newValue);

			//read the value back from register and update
			//the internal variables and notify listeners.
			newValue = debugger.readRegisterValue(regId);
			setValueInternal(regId, newValue);
		}

		return true;
	}

	/**
	 * Copies value references up to the shorter of the two arrays; extra registers keep their
	 * values and null is ignored. Changed flags and listeners are not touched.
	 */
	public void copyRegisters(Registers toCopy)
	{
		if(toCopy != null)
		{
			for(int regId = 0; regId < values.length; regId++)
			{
				if(regId < toCopy.values.length)
					values[regId] = toCopy.values[regId];
			}
		}
	}

	public boolean hasChanged(int regId)
	{
		return changed[regId];
	}

	public void setChanged(int regId, boolean changed)
	{
		this.changed[regId] = changed;
	}

	public void clearChangedFlags()
	{
		for(int i = 0; i < changed.length; ++i)
			changed[i] = false;
	}

	public void addRegisterListener(RegisterListener listener)
	{
		registerListeners.addListener(listener);
	}

	public boolean removeRegisterListener(RegisterListener listener)
	{
		return registerListeners.removeListener(listener);
	}

	public void refreshAllValues(boolean nofityListeners) throws DebuggerException
	{
		int regId;
		for(regId = 0; regId < values.length; ++regId)
		{
			// The flag is cleared first, so after a refresh only registers whose read value
			// differs from the cache are marked changed.
			changed[regId] = false;
			setValueInternal(regId, debugger.readRegisterValue(regId), nofityListeners);
		}
	}

	public void refreshAllValues() throws DebuggerException
	{
		refreshAllValues(true);
	}

	//****************** protected methods ***********************/
	protected void setValueInternal(int regId, BigInteger newValue, boolean notifyListeners)
	{
		// An equal value leaves the flag and listeners alone. The old value is kept before it is
		// overwritten so listeners receive both.
		if(!values[regId].equals(newValue))
		{
			changed[regId] = true;

			BigInteger oldValue = values[regId];
			values[regId] = newValue;
			if(notifyListeners)
				onRegisterValueChanged(regId, oldValue, newValue);
		}
	}

	protected void setValueInternal(int regId, BigInteger newValue)
	{
		setValueInternal(regId, newValue, true);
	}

	protected void onRegisterValueChanged(int regId, BigInteger oldValue, BigInteger newValue)
	{
		try
		{
			// The listener method is looked up by name and parameter types; renaming it in
			// RegisterListener turns every change into a RuntimeException.
			registerListeners.invoke(RegisterListener.class.getMethod("onRegisterValueChanged",
					Registers.class, int.class, BigInteger.class, BigInteger.class),
					this, regId, oldValue, newValue);
		}
		catch (NoSuchMethodException e)
		{
			//this is a programmer error
			throw new RuntimeException(e);
		}
	}
}

package monitor.architecture.generic.debugger.event;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Registers;

/**
 * Told when a register's value changes. Fired by reflection: keep the name and parameter types.
 */
public interface RegisterListener
{
    public void onRegisterValueChanged(Registers registers, int regId, BigInteger oldValue, BigInteger newValue);
}

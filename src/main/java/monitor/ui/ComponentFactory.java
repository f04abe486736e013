package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates UI components by id. Each registered id is built once, on its first request, by calling
 * its constructor with the id followed by the extra arguments given at registration.
 */
public class ComponentFactory
{
	private final Map<String, Registration> registrations = new HashMap<String, Registration>();
	private final Map<String, Component> components = new HashMap<String, Component>();

	public void registerComponent(String id, Constructor<?> c, Object... extraArgs)
	{
		registrations.put(id, new Registration(c, extraArgs));
	}

	/**
	 * Returns the one instance for the id, or null if the id is not registered. A constructor that
	 * fails is rethrown unchecked.
	 */
	public Component getComponent(String id)
	{
		Component comp = components.get(id);
		if (comp == null)
		{
			Registration reg = registrations.get(id);
			if (reg == null)
				return null;
			Object[] args = new Object[reg.extraArgs.length + 1];
			args[0] = id;
			System.arraycopy(reg.extraArgs, 0, args, 1, reg.extraArgs.length);
			try
			{
				comp = (Component)reg.ctor.newInstance(args);
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException("Error creating component " + id + ".", e.getCause());
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException("Error creating component " + id + ".", e);
			}
			components.put(id, comp);
		}
		return comp;
	}

	private static class Registration
	{
		public final Constructor<?> ctor;
		public final Object[] extraArgs;

		public Registration(Constructor<?> ctor, Object[] extraArgs)
		{
			this.ctor = ctor;
			this.extraArgs = extraArgs;
		}
	}
}

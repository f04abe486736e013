/*
 * Keeps a list of listeners and calls one reflected Method on each of them on the Swing event
 * dispatch thread. Adds and removes made while a call is running go to a copy, modListeners, which
 * replaces listeners when the outermost call ends, so the running iteration never sees the change.
 */
package monitor.ui;

import java.awt.EventQueue;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

public class EventListenerList<Listener>
{
	private List<Listener> listeners;
	private List<Listener> modListeners;
	/**
	 * True while invokeInternal is iterating; it tells add and remove to work on the copy.
	 */
	private boolean invocationInProgress;

	public EventListenerList()
	{
		listeners = new ArrayList<Listener>(1);
		modListeners = null;
		invocationInProgress = false;
	}

	public void addListener(Listener listener)
	{
		if (invocationInProgress)
		{
			if (modListeners == null)
			{
				// The copy is made once per invocation from the list as it stood, and later
				// changes in the same invocation build on it.
				modListeners = new ArrayList<Listener>(listeners);
			}
			modListeners.add(listener);
		}
		else
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(Listener listener)
	{
		if (invocationInProgress)
		{
			if (modListeners == null)
			{
				modListeners = new ArrayList<Listener>(listeners);
			}
			return modListeners.remove(listener);
		}
		else
		{
			return listeners.remove(listener);
		}
	}

	public void invoke(Method method, Object... methodParams)
	{
		invoke(true, method, methodParams);
	}

	public void invoke(boolean block, Method method, Object... methodParams)
	{
		// Non-blocking calls are queued even on the dispatch thread. Blocking calls run inline
		// there, or wait through invokeAndWait from any other thread, with its failures rethrown
		// as RuntimeException.
		if (!block)
		{
			SwingUtilities.invokeLater(new EventInvokeThread(method, methodParams));
		}
		else if (EventQueue.isDispatchThread())
		{
			invokeInternal(method, methodParams);
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(new EventInvokeThread(method, methodParams));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	private void invokeInternal(Method method, Object... methodParams)
	{
		// A nested invoke from inside a listener iterates the same old list and leaves the flag
		// set; only the outermost call clears it and swaps in the copy.
		boolean outerInvocation = !invocationInProgress;
		invocationInProgress = true;
		try
		{
			Iterator<Listener> listenerIter = listeners.iterator();
			while (listenerIter.hasNext())
			{
				Listener listener = listenerIter.next();
				try
				{
					method.invoke(listener, methodParams);
				}
				catch (Exception e)
				{
					// A listener failure skips the remaining listeners, but the finally block
					// still restores the flag and the list.
					throw new RuntimeException(e);
				}
			}
		}
		finally
		{
			if (outerInvocation)
			{
				invocationInProgress = false;

				if (modListeners != null)
				{
					listeners = modListeners;
					modListeners = null;
				}
			}
		}
	}

	private class EventInvokeThread implements Runnable
	{
		private final Method method;
		private final Object[] methodParams;

		public EventInvokeThread(Method method, Object[] methodParams)
		{
			this.method = method;
			this.methodParams = methodParams;
		}

		@Override
		public void run()
		{
			invokeInternal(method, methodParams);
		}
	}
}

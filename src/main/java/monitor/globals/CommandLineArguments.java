package monitor.globals;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's command-line arguments as a key-to-value map. Accepted forms are --key=value,
 * -key=value and --key value. A key with no value (the last argument, or one followed by another
 * key) gets "true". A value that begins with '-' needs the = form. Arguments that are not keys
 * are ignored; a repeated key keeps its last value.
 */
public class CommandLineArguments
{
	private final Map<String, String> arguments = new HashMap<String, String>();

	public CommandLineArguments(String[] args)
	{
		if (args == null)
			return;

		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			if (!arg.startsWith("-"))
				continue;

			String key = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
			int equalsIndex = key.indexOf('=');
			if (equalsIndex >= 0)
			{
				arguments.put(key.substring(0, equalsIndex), key.substring(equalsIndex + 1));
			}
			else if (i + 1 < args.length && !args[i + 1].startsWith("-"))
			{
				arguments.put(key, args[i + 1]);
				i++;
			}
			else
			{
				arguments.put(key, "true");
			}
		}
	}

	/**
	 * Returns the value given for key, or defaultValue when the key is absent. A present key
	 * never yields null, even when its value is empty.
	 */
	public String getCmdLineArg(String key, String defaultValue)
	{
		String value = arguments.get(key);
		if (value == null)
			return defaultValue;
		return value;
	}
}

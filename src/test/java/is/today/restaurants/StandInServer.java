package is.today.restaurants;

import java.io.File;
import java.net.BindException;

/**
 * Starts the stand-in server of stubs/server on the port the settings name, once per JVM, serving the sample library.
 */
public final class StandInServer
{
	public static final int PORT = 8089;

	private StandInServer()
	{
	}

	public static synchronized void start() throws Exception
	{
		try
		{
			Object server = Class.forName("ContentServer").getConstructor(File.class, File.class)
				.newInstance(new File("stubs/library"), new File("stubs/server/accounts.txt"));
			server.getClass().getMethod("start", int.class).invoke(server, PORT);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// Another test class (another Robolectric sandbox) started it already.
			if (!(e.getCause() instanceof BindException))
			{
				throw e;
			}
		}
	}
}

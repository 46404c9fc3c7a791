package is.today.restaurants;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the stand-in server of stubs/server on the port the settings name, once per JVM, serving a copy of the
 * sample library in a temp folder of this JVM, so a test can change the server's copy ({@link #library()}) and put it
 * back. The folder's name holds the process id, as Robolectric resets static fields and system properties per test.
 */
public final class StandInServer
{
	public static final int PORT = 8089;

	private StandInServer()
	{
	}

	public static synchronized void start() throws Exception
	{
		File library = library();
		if (library.exists())
		{
			return;
		}
		copy(Paths.get("stubs/library"), library.toPath());
		try
		{
			Object server = Class.forName("ContentServer").getConstructor(File.class, File.class)
				.newInstance(library, new File("stubs/server/accounts.txt"));
			server.getClass().getMethod("start", int.class).invoke(server, PORT);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// Another process serves the port already.
			if (!(e.getCause() instanceof BindException))
			{
				throw e;
			}
		}
	}

	/**
	 * The library folder the server started by this JVM serves.
	 */
	public static File library()
	{
		return new File(System.getProperty("java.io.tmpdir"), "library-" + ProcessHandle.current().pid());
	}

	private static void copy(Path source, final Path target) throws Exception
	{
		try (Stream<Path> paths = Files.walk(source))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> paths = Files.walk(target))
			{
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			catch (IOException e)
			{
				// Left in the temp folder
			}
		}));
	}
}

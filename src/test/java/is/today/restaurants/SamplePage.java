package is.today.restaurants;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Ships a sample publisher page of stubs/assets (library or banner) in the app's assets for one test, as the build's
 * sample.page switch packs it for a run: the page's files go into a zip under assets/{page}/, and the application's
 * AssetManager adds the zip to its asset paths (as Android adds a shared library's), beside the resource table the
 * build packed. Robolectric makes a new AssetManager for each test, so the page is gone in the next test.
 */
public final class SamplePage
{
	private SamplePage()
	{
	}

	public static void ship(String page) throws Exception
	{
		File zip = new File("target", page + "-page.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File file : new File("stubs/assets", page).listFiles())
			{
				out.putNextEntry(new ZipEntry("assets/" + page + "/" + file.getName()));
				Files.copy(file.toPath(), out);
			}
		}
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getAbsolutePath());
	}
}

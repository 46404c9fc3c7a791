/*
 * Both tests start SdcardBrowserActivity through Robolectric and work it the way a user would: the
 * first copies a stub folio under external storage, taps through the list to it, checks the row
 * and the reader intent, then starts FolioActivity with that intent and waits for the view model's
 * folio; the second types a path and presses the button. The helpers find views by a depth-first
 * walk of the window's view tree.
 */
package is.today.restaurants.placeholder;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import is.today.restaurants.LibraryApp;
import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.model.Folio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The SD-card browser lists the directories under external storage, goes into one that holds no folio, and opens
 * the folio directory in it (marked green) in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserTest
{
	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void opensAFolioDirectoryInTheReader() throws Exception
	{
		// A path relative to the directory the tests run in.
		Path source = Paths.get("stubs/library/spring-menu");
		Path folioDir = new File(Environment.getExternalStorageDirectory(), "Folios/spring-menu").toPath();
		Files.createDirectories(folioDir.getParent());
		try (Stream<Path> files = Files.walk(source))
		{
			// Files.walk gives each directory before its contents, the source itself first
			// (relativized to an empty path, so it maps to folioDir), so every directory exists
			// before its files are copied.
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, folioDir.resolve(source.relativize(file).toString()));
			}
		}
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();

		tap(browser, "Folios");
		TextView row = tap(browser, "spring-menu");

		// Checked on the row handed to performItemClick, the one tap returns.
		assertEquals(Color.GREEN, ((ColorDrawable) row.getBackground()).getColor());
		Intent intent = Shadows.shadowOf(browser).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(folioDir.toFile()), intent.getParcelableExtra("folio_dir"));
		// The folio may not be set when setup returns, so the test waits on the view model.
		Robolectric.buildActivity(FolioActivity.class, intent).setup();
		FolioViewModel viewModel = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class);
		TestSupport.await("the folio", () -> viewModel.getCurrentFolio() != null);
		Folio folio = viewModel.getCurrentFolio();
		assertEquals("spring-menu", folio.getId());
	}

	/**
	 * BACK from a typed relative path with a trailing slash goes up to the storage root.
	 */
	@Test
	public void backFromATypedDirectoryGoesUpToTheRoot()
	{
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
		EditText path = find(browser.getWindow().getDecorView(), EditText.class);
		path.setText("Folios/");

		// find returns the first Button of the tree, which the test presses as BACK.
		find(browser.getWindow().getDecorView(), Button.class).performClick();

		assertEquals("/", path.getText().toString());
	}

	/**
	 * Taps the listed directory of that name and returns its row.
	 */
	private static TextView tap(SdcardBrowserActivity browser, String name)
	{
		ListView list = find(browser.getWindow().getDecorView(), ListView.class);
		// Rows are built through getView with no view to reuse; the first whose text equals the
		// name is clicked at its position.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			if (row.getText().toString().equals(name))
			{
				list.performItemClick(row, i, 0);
				return row;
			}
		}
		throw new AssertionError("No directory " + name);
	}

	/**
	 * The first view of that type in the tree.
	 */
	private static <T> T find(android.view.View view, Class<T> type)
	{
		// Checks the view before its children, depth first, and returns null when no view of the
		// type is found.
		if (type.isInstance(view))
		{
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}

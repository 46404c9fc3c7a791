package is.today.restaurants.folioview;

import static is.today.restaurants.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.view.ArticleInfoView;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.library.operation.PartDownload;
import is.today.restaurants.library.operation.SectionDownload;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A library folio opened while it downloads: an article not downloaded yet shows its info view with the download's
 * progress, and its part is downloaded before the others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class ArticleInfoViewTest
{
	private Folio _folio;

	/** Holds (pauses) the part downloads of the articles after the first; signals keep handlers weakly. */
	private final Signal.Handler<List<PropertyChange<Article>>> _hold = new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes)
		{
			for (PropertyChange<Article> change : changes)
			{
				if (change.getNewValue() instanceof PartDownload)
				{
					((PartDownload) change.getNewValue()).pause();
				}
			}
		}
	};

	/** Holds (pauses) the part downloads of the articles after the first once their parts are installed. */
	private final Signal.Handler<List<PropertyChange<Article>>> _holdInstalled = new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes)
		{
			for (PropertyChange<Article> change : changes)
			{
				if ("isInstalled".equals(change.getPropertyName()) && Boolean.TRUE.equals(change.getNewValue()))
				{
					change.getChangedObject().getCurrentStateChangingOperation().pause();
				}
			}
		}
	};

	private Signal.Handler<List<PropertyChange<Article>>> _articleHold = _hold;

	/** Once the folio's sections are known (its articles made), their part downloads are held. */
	private final Signal.Handler<List<Operation<?>>> _sectionStart = new Signal.Handler<List<Operation<?>>>()
	{
		@Override
		public void onDispatch(List<Operation<?>> operations)
		{
			if (operations.get(0) instanceof SectionDownload)
			{
				for (Article article : _folio.getArticles())
				{
					if (article.getIndex() > 0)
					{
						article.getChangedSignal().add(_articleHold);
					}
				}
			}
		}
	};

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	/**
	 * Starts spring-menu's download from the library and opens it in the reader once viewable and once the condition
	 * holds.
	 */
	private Reader openWhileDownloading(Callable<Boolean> condition) throws Exception
	{
		StandInServer.start();
		final ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (Stream<Path> files = Files.walk(MainApplication.getAppContext().getExternalFilesDir(null).toPath()))
		{
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(MainApplication.getAppContext().getCacheDir(), 100000, 100000, 100000);
		graph.get(NetworkUtils.class).updateNetworkInfo();
		graph.get(OperationManager.class).getCurrentOperations().getAddSignal().add(_sectionStart);

		final Operation<?> update = graph.get(LibraryModel.class).update();
		await("the library", update::isDone);
		final Folio folio = _folio = graph.get(LibraryModel.class).getFolios().get("spring-menu");
		graph.get(OperationFactory.class).createFolioDownload(folio).start(graph.get(BackgroundExecutor.class));
		await("the folio to be viewable", folio::isViewable);
		await("the parts to be where the test wants them", condition);

		final Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class);
		intent.putExtra("folioId", folio.getId());
		final Reader reader = new Reader(Robolectric.buildActivity(FolioActivity.class, intent).setup(), null);
		reader.await("the first article", () -> reader.folio() != null && reader.folio().getArticles().get(0).isArticleManifestLoaded());
		reader.idle(100);
		return reader;
	}

	/**
	 * Opened once viewable, with the other articles' parts held; moving to the next article shows its info view,
	 * which prioritizes it: its part is resumed and shows progress until its content replaces the info view.
	 */
	@Test
	public void anArticleNotDownloadedShowsItsInfoViewAndIsPrioritized() throws Exception
	{
		final Reader reader = openWhileDownloading(() -> true);
		final Folio folio = _folio;
		final Article menu = reader.article("tasting-menu");
		final Article about = reader.article("about");
		assertFalse(menu.isInstalled());

		reader.drag(600, 150, 100, 150, true);
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		final ArticleInfoView info = reader.views(ArticleInfoView.class).stream()
			.filter(view -> "Tasting menu".equals(((TextView) view.findViewById(R.id.title)).getText().toString()))
			.findFirst().get();
		reader.await("the article to be downloaded and shown", () -> menu.isArticleManifestLoaded() && info.getParent() == null);
		assertEquals(View.VISIBLE, info.findViewById(R.id.download_progress_bar).getVisibility());
		assertFalse(about.isInstalled());
		folio.getCurrentStateChangingOperation().pause();
	}

	/**
	 * Opened while the other articles' parts are installed but their part downloads not yet ended (held): the next
	 * article shows its info view until its part download ends, and then its content.
	 */
	@Test
	public void anArticleInstalledBeforeItsPartDownloadEndsIsShownOnceItEnds() throws Exception
	{
		_articleHold = _holdInstalled;
		final Reader reader = openWhileDownloading(() -> _folio.getArticles().get(1).isInstalled() && _folio.getArticles().get(2).isInstalled());
		final Article menu = reader.article("tasting-menu");
		reader.drag(600, 150, 100, 150, true);
		final ArticleInfoView info = reader.views(ArticleInfoView.class).get(0);
		assertEquals("Tasting menu", ((TextView) info.findViewById(R.id.title)).getText().toString());

		for (Article article : _folio.getArticles())
		{
			if (article.getCurrentStateChangingOperation() != null)
			{
				article.getCurrentStateChangingOperation().resume();
			}
		}
		reader.await("the article to be shown", () -> menu.isArticleManifestLoaded() && info.getParent() == null);
	}
}

package is.today.restaurants.analytics;

import static org.junit.Assert.assertEquals;

import com.adobe.adms.measurement.ADMS_Measurement;

import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.TestSupport;
import is.today.restaurants.folioview.Reader;
import is.today.restaurants.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What reading sends to the analytics SDK stand-in once the reader has opted in: the reader's own code
 * tracks, through TrackerService and OmnitureTracker on the tracker thread, each hit the stand-in records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class ReadingAnalyticsTest
{
	private final ADMS_Measurement _sdk = ADMS_Measurement.sharedInstance(null);
	private Reader _reader;

	@After
	public void tearDown() throws Exception
	{
		if (_reader != null)
		{
			_reader.close();
		}
		TestSupport.release();
	}

	@Test
	public void contentViewsOverlayStartsAndStopsAndUrlClicksAreSent() throws Exception
	{
		_reader = Reader.open("spring-menu");
		// The stand-in keeps the hits of earlier tests in this JVM.
		_sdk.clear();
		MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class).setBoolean(R.string.ANALYTICS_ENABLED, true);
		_sdk.awaitHits(2, 5000);
		_sdk.clear();

		// The button: its start and stop, the slideshow it changes, then its link's start and URL click.
		_reader.tap(384, 730);
		_reader.await("the link's dialog", () -> _sdk.getHits().size() >= 5);
		// The welcome article's second page.
		_reader.drag(400, 900, 400, 300, false);
		_sdk.awaitHits(6, 5000);

		final List<String> hits = new ArrayList<String>();
		for (ADMS_Measurement.Hit hit : _sdk.getHits().subList(0, 6))
		{
			hits.add(String.format("%s %s page %s %s %s", hit.events, hit.evars.get(7), hit.evars.get(8), hit.evars.get(11),
					hit.evars.get(12)));
		}
		assertEquals(List.of("event15 Welcome page 0 book button", "event16 Welcome page 0 book button",
				"event15 Welcome page 1 dishes slideshow", "event15 Welcome page 0 book hyperlink",
				"event31 Welcome page 0 book hyperlink", "event2,event35 Welcome page 1 null null"), hits);
		assertEquals("http://127.0.0.1:8080/book", _sdk.getHits().get(4).evars.get(28));
	}
}

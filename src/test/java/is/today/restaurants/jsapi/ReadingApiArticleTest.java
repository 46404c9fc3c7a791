/*
 * Drives an HTML article's JavaScript bridge from the Java side inside a Robolectric reader. The
 * test opens the spring-menu folio, swipes to its third article and hands page events straight to
 * the mediator registered on that article's web view. It reads each native answer back from the
 * last javascript: URL loaded into the view. call wraps a folioDataService request in a
 * ReadingAPIActions event and unwraps the _update reply, and pushed strips the bridge.input
 * envelope before parsing the JSON array inside it. Because only the last loaded URL is read, each
 * message must be checked before the next one is sent.
 */
package is.today.restaurants.jsapi;

import static org.junit.Assert.assertEquals;

import is.today.restaurants.TestSupport;
import is.today.restaurants.content.HtmlAssetView;
import is.today.restaurants.folioview.Reader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The reading API as a folio's trusted HTML article (spring-menu's "about") uses it: the page's messages go to the
 * bridge its web view was given, and the answers are read from the javascript: URL the app loads back into that view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class ReadingApiArticleTest
{
	/**
	 * Kept in a field so tearDown can close it; it stays null when Reader.open throws, hence the
	 * check there.
	 */
	private Reader _reader;

	@After
	public void tearDown() throws Exception
	{
		if (_reader != null)
		{
			_reader.close();
		}
		// Runs after the reader is closed, whether or not the test got far enough to open one.
		TestSupport.release();
	}

	@Test
	public void anHtmlArticleGetsTheCurrentFolioAndArticleMetadataAndPositions() throws Exception
	{
		_reader = Reader.open("spring-menu");
		// Two right-to-left swipes at y=500, from x=600 to x=100, move the reader from the first
		// article to the third; the position check below confirms currentIndexInFolio 2.
		_reader.drag(600, 500, 100, 500, true);
		_reader.drag(600, 500, 100, 500, true);
		HtmlAssetView article = _reader.views(HtmlAssetView.class).get(0);
		// The mediator is the object registered on the view under that interface name, so calling
		// out() here is what the page's script would do.
		JsApiMediator bridge = (JsApiMediator) Shadows.shadowOf(article).getJavascriptInterface("_adobedps_native_bridge");

		// The bridgeLocation given here is the object the native side addresses its answers to,
		// which is why pushed expects javascript:adobeDPS.bridge.input(.
		bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}");
		bridge.out("{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"about\"}}");
		// The answer to ReadingAPIReady is pushed with the method name _initialize, as an array of
		// service entries whose first is readingService.
		JSONArray init = pushed(article, "_initialize");
		JSONObject folio = init.getJSONObject(0).getJSONObject("update").getJSONObject("currentFolio");
		assertEquals("readingService", init.getJSONObject(0).getString("path"));
		assertEquals("spring-menu", folio.getString("id"));
		assertEquals("Restaurants Today", folio.getString("title"));
		// folioDataService is looked up by its path, not by position, because the test fixes only
		// the first entry of the array.
		assertEquals(3, service(init, "folioDataService").getJSONObject("update").getInt("totalArticlesInFolio"));

		// The whole JSON is compared as a string, so key order, the page count (page 0 of 1) and
		// the echoed callbackId all have to match.
		JSONObject position = call(bridge, article, "{\"method\":\"getArticlePosition\",\"callbackId\":7}");
		assertEquals("{\"currentIndexInFolio\":2,\"currentIndexInSection\":2,\"currentPageNumber\":0,\"totalPageCount\":1,"
			+ "\"status\":1,\"callbackId\":7}", position.toString());
		// relativeIndex -1 from the current index 2 names index 1, the article whose TOC image
		// sits under tasting-menu.
		JSONObject previous = call(bridge, article, "{\"method\":\"getArticleMetaData\",\"relativeIndex\":-1,\"callbackId\":8}");
		assertEquals("Tasting menu", previous.getString("title"));
		assertEquals("The Kitchen", previous.getString("author"));
		assertEquals("A PDF page with an audio and a video overlay.", previous.getString("description"));
		assertEquals(8, previous.getInt("callbackId"));
		assertEquals(previous.toString(), true, previous.getString("articleTOCPreviewURL").endsWith("/tasting-menu/toc.png"));
		// relativeIndex +1 from index 2 of 3 articles points past the last one, and the answer
		// carries status 0 where the position call got 1.
		JSONObject beyond = call(bridge, article, "{\"method\":\"getArticleMetaData\",\"relativeIndex\":1,\"callbackId\":9}");
		assertEquals(0, beyond.getInt("status"));
	}

	private static JSONObject call(JsApiMediator bridge, HtmlAssetView article, String data) throws Exception
	{
		bridge.out("{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":[{\"action\":\"call\","
			+ "\"path\":\"folioDataService\",\"data\":" + data + "}]}}");
		JSONObject answer = pushed(article, "_update").getJSONObject(0);
		assertEquals("folioDataService", answer.getString("path"));
		return answer.getJSONObject("update");
	}

	/**
	 * The message of the last javascript: URL loaded into the view, which must call the bridge's input with the method.
	 */
	private static JSONArray pushed(HtmlAssetView article, String method) throws Exception
	{
		String url = Shadows.shadowOf(article).getLastLoadedUrl();
		String prefix = "javascript:adobeDPS.bridge.input(";
		String suffix = ",'" + method + "')";
		assertEquals(url, true, url.startsWith(prefix) && url.endsWith(suffix));
		// For "javascript:adobeDPS.bridge.input([{...}],'_update')" the cut keeps "[{...}]", which
		// is the text between the prefix and the suffix ",'_update')".
		return new JSONArray(url.substring(prefix.length(), url.length() - suffix.length()));
	}

	private static JSONObject service(JSONArray init, String path) throws Exception
	{
		for (int i = 0; i < init.length(); i++)
		{
			if (init.getJSONObject(i).optString("path").equals(path))
			{
				return init.getJSONObject(i);
			}
		}
		// Reached only when no entry's path matches; the message prints the whole array so the
		// failure shows what was sent.
		throw new AssertionError("No " + path + " in " + init);
	}
}

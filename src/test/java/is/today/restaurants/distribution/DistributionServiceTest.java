/*
 * Exercises DistributionService from the application's object graph against the local server that
 * StandInServer.start launches before each test. The tests cover the folio listing and its
 * conditional repeat, one folio's manifest and metadata, and part downloads checked against their
 * advertised size and MD5 and resumed from a byte offset. They also cover sign-in, and a session
 * that the server ends. Collaborators such as SettingsService, FolioFactory and HttpUtils come
 * from the same graph as the service, and TestSupport.release runs after every test. The private
 * helpers only reshape descriptor lists into maps or id lists for the assertions.
 */
package is.today.restaurants.distribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import is.today.restaurants.MainApplication;
import is.today.restaurants.StandInServer;
import is.today.restaurants.TestSupport;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.operation.exceptions.DistributionException;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.HttpUtils;

import dagger.ObjectGraph;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DistributionService, taken from the app's graph, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest
{
	/**
	 * Kept so tests can fetch further collaborators from the same graph instance that produced the
	 * service.
	 */
	private ObjectGraph _graph;
	private DistributionService _service;

	@Before
	public void setUp() throws Exception
	{
		// The server is started before the service is fetched from the graph.
		StandInServer.start();
		_graph = MainApplication.getApplication().getApplicationGraph();
		_service = _graph.get(DistributionService.class);
	}

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void listsTheFoliosWithTheirMetadataAndAnswersNotModifiedToItsStamp()
	{
		// The renditions string comes from the app's own settings, so the listing is asked for
		// what this build declares supported.
		String renditions = _graph.get(SettingsService.class).getSupportedRenditionsAsServerString();
		// A null stamp makes this an unconditional request, which the test expects to answer 200
		// with the full listing.
		DistributionService.GetFoliosResponse response = _service.getFolios(null, renditions);

		assertEquals(HttpURLConnection.HTTP_OK, response.responseCode);
		// Keyed by id so no assertion depends on listing order; because byId lets a later
		// duplicate overwrite an earlier one, a size of 3 also proves three distinct ids.
		Map<String, FolioDescriptor> folios = byId(response.descriptors);
		assertEquals(3, folios.size());
		FolioDescriptor spring = folios.get("spring-menu");
		assertEquals("Restaurants Today", spring.magazineTitle);
		assertEquals("Spring 2026", spring.folioNumber);
		assertEquals("spring-menu", spring.issueId);
		assertEquals("2.0.0", spring.formatVersion.toString());
		assertEquals("1024x768", spring.targetDimensions.toString());
		assertEquals(Boolean.TRUE, spring.isFree);
		assertEquals(Boolean.FALSE, spring.isRightBinding);
		// The update time must be strictly later than the issue date, not equal to it.
		assertTrue(spring.lastUpdated.after(spring.date));
		assertTrue(spring.downloadSize > 0 && spring.serverVersion != null && spring.portraitPreviewVersion != null);
		assertEquals(Boolean.TRUE, folios.get("harbour-guide").isRightBinding);

		// Sending back the first answer's stamp makes the request conditional: nothing is newer,
		// so the answer is 304 with the same stamp and descriptors left null, not an empty list.
		DistributionService.GetFoliosResponse unchanged = _service.getFolios(response.lastModified, renditions);
		assertEquals(HttpURLConnection.HTTP_NOT_MODIFIED, unchanged.responseCode);
		assertEquals(response.lastModified, unchanged.lastModified);
		assertNull(unchanged.descriptors);
	}

	@Test
	public void describesAFolioWhosePartsMatchTheZipsServedAndResumeWithAByteRange() throws Exception
	{
		// The folio is built by FolioFactory from the spring-menu descriptor of a listing
		// requested with null renditions.
		Folio folio = _graph.get(FolioFactory.class).createFolio(byId(_service.getFolios(null, null).descriptors).get("spring-menu"));

		FolioDescriptor manifest = _service.retrieveManifest(folio);
		// Unlike the listing, part order matters here, so the ids are compared as a list.
		assertEquals(Arrays.asList("welcome", "tasting-menu", "about"), ids(manifest.articleDescriptors));
		long total = 0;
		for (ArticleDescriptor part : manifest.articleDescriptors)
		{
			// Even offset 0 goes through the ranged createConnection call and is expected to
			// answer 206 Partial Content rather than 200.
			byte[] zip = fetch(part, 0, HttpURLConnection.HTTP_PARTIAL);
			assertEquals(part.downloadSize.longValue(), zip.length);
			// Guava's HashCode.toString gives lowercase hex, so the manifest's md5 must be
			// lowercase hex as well.
			assertEquals(part.md5, Hashing.md5().hashBytes(zip).toString());
			total += zip.length;

			// Resuming at half the length must return exactly the tail; for a 999-byte zip the
			// offset is 999 / 2 = 499 and 500 bytes must come back.
			byte[] rest = fetch(part, zip.length / 2, HttpURLConnection.HTTP_PARTIAL);
			assertArrayEquals(Arrays.copyOfRange(zip, zip.length / 2, zip.length), rest);
		}
		// The folio's downloadSize must equal the sum of its parts' sizes, counted from the bytes
		// actually served.
		assertEquals(manifest.downloadSize.longValue(), total);

		// Metadata is a separate request from the manifest; titles and authors are read from it by
		// part id.
		FolioDescriptor metadata = _service.retrieveMetadata(folio);
		assertEquals("Tasting menu", byPartId(metadata.articleDescriptors).get("tasting-menu").title);
		assertEquals("The Kitchen", byPartId(metadata.articleDescriptors).get("tasting-menu").author);
	}

	/**
	 * The settings have an AccountId, so the entitlement service is the app's AuthenticationProvider; this service's
	 * sign-in (no-account mode) is called directly.
	 */
	@Test
	public void signsInWithAListedAccountOnlyAndEndsASessionTheServerEnded() throws Exception
	{
		// Each dispatch is appended, so the final check of [true, false] proves one sign-in, one
		// sign-out, and no dispatch for the refused attempt.
		final List<Boolean> changes = new ArrayList<Boolean>();
		Signal.Handler<Boolean> handler = new Signal.Handler<Boolean>()
		{
			@Override
			public void onDispatch(Boolean authenticated)
			{
				changes.add(authenticated);
			}
		};
		_service.getAuthenticationChangedSignal().add(handler);

		try
		{
			// A wrong password throws DistributionException carrying INVALID_CREDENTIALS instead
			// of returning false.
			_service.authenticate("reader@example.com", "wrong", null);
			fail("A wrong password signed in");
		}
		catch (DistributionException e)
		{
			assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, e.getErrorCode());
		}
		assertFalse(_service.isAuthenticated());

		assertTrue(_service.authenticate("reader@example.com", "letmein", null));
		assertTrue(_service.isAuthenticated());
		assertEquals(HttpURLConnection.HTTP_OK, _service.getFolios(null, null).responseCode);

		// The server forgets the session (as after its restart): the next request ends it here too.
		String ticket = MainApplication.getAppContext().getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE)
			.getString("distributionTicket", null);
		// The ticket is read from the service's private preferences and ended directly on the
		// server through HttpUtils, bypassing the service, which still believes it is signed in.
		HttpURLConnection signOut = _graph.get(HttpUtils.class).createConnection(
			"http://127.0.0.1:" + StandInServer.PORT + "/fulfillment/signOut?ticket=" + ticket, null, null, "POST");
		assertEquals(HttpURLConnection.HTTP_OK, signOut.getResponseCode());

		// The next listing meets the ended session: 401 with ticketIsExpired set, after which the
		// service reports signed out and dispatches false.
		DistributionService.GetFoliosResponse response = _service.getFolios(null, null);
		assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, response.responseCode);
		assertTrue(response.ticketIsExpired);
		assertFalse(_service.isAuthenticated());
		assertEquals(Arrays.asList(true, false), changes);
	}

	/**
	 * Builds the part URL from the Endpoints/FulfillmentEdge setting and a fixed spring-menu path,
	 * so it serves that folio only. The status is asserted before the body is read, and
	 * try-with-resources closes the stream even if reading fails.
	 */
	private byte[] fetch(ArticleDescriptor part, long offset, int expectedStatus) throws Exception
	{
		String url = _graph.get(SettingsService.class).getString("Endpoints/FulfillmentEdge") + "/folios/spring-menu/parts/" + part.id + ".folio";
		HttpURLConnection connection = _graph.get(HttpUtils.class).createConnection(url, null, offset);
		assertEquals(expectedStatus, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			return ByteStreams.toByteArray(in);
		}
	}

	/**
	 * Later descriptors with a duplicate id replace earlier ones.
	 */
	private static Map<String, FolioDescriptor> byId(List<FolioDescriptor> descriptors)
	{
		Map<String, FolioDescriptor> map = new HashMap<String, FolioDescriptor>();
		for (FolioDescriptor descriptor : descriptors)
		{
			map.put(descriptor.id, descriptor);
		}
		return map;
	}

	/**
	 * Same mapping as byId, for article descriptors; duplicates keep the last one.
	 */
	private static Map<String, ArticleDescriptor> byPartId(List<ArticleDescriptor> descriptors)
	{
		Map<String, ArticleDescriptor> map = new HashMap<String, ArticleDescriptor>();
		for (ArticleDescriptor descriptor : descriptors)
		{
			map.put(descriptor.id, descriptor);
		}
		return map;
	}

	/**
	 * Keeps manifest order and duplicates, so order assertions see exactly what was parsed.
	 */
	private static List<String> ids(List<ArticleDescriptor> descriptors)
	{
		List<String> ids = new ArrayList<String>();
		for (ArticleDescriptor descriptor : descriptors)
		{
			ids.add(descriptor.id);
		}
		return ids;
	}
}

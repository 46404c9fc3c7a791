/*
 * Each test builds FolioDescriptors with the helpers at the end, turns them into a Folio through
 * the graph's FolioFactory and checks the model objects it gets. Round trips persist the folio,
 * empty the shared ModelObjectCache and query it back by its local storage id, so the read objects
 * come from the database rather than from the cache. Changes to a folio go through updateWith,
 * which takes a ModificationKey and a descriptor of the same id and reports each changed property
 * on the folio's changed signal.
 */
package is.today.restaurants.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dagger.ObjectGraph;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.model.vo.SectionDescriptor;
import is.today.restaurants.persistence.ModelObjectCache;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.ModificationKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Folios with their sections and parts, built by the FolioFactory of the application graph and stored in the app's
 * SQLite database through the DAOs (with the generated ORMLite table configuration).
 */
@RunWith(RobolectricTestRunner.class)
public class FolioTest
{
	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void folioWithSectionsAndArticlesIsPersistedAndReadBack() throws Exception
	{
		// Four parts in two sections: three articles indexed 0 to 2, and one, fonts, with no
		// index.
		FolioDescriptor descriptor = descriptor("folio-1");
		descriptor.magazineTitle = "Spring Menu";
		descriptor.isRightBinding = true;
		descriptor.sectionDescriptors.add(section("starters"));
		descriptor.sectionDescriptors.add(section("mains"));
		descriptor.articleDescriptors.add(article("cover", 0, "starters"));
		descriptor.articleDescriptors.add(article("soup", 1, "starters"));
		descriptor.articleDescriptors.add(article("fish", 2, "mains"));
		descriptor.articleDescriptors.add(article("fonts", null, "mains"));
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor);
		folio.persist();

		// With the shared object cache emptied, every object below is read from the database.
		graph().get(ModelObjectCache.class).clearAll();
		// queryForId takes the local storage id, the key of the stored folio.
		Folio read = Folio.getDao().queryForId(folio.getLocalStorageId());

		// A different instance shows the folio was rebuilt from its rows.
		assertNotSame(folio, read);
		assertEquals("Spring Menu", read.getMagazineTitle());
		assertEquals(new HashSet<String>(Arrays.asList("starters", "mains")), read.getSections().keySet());
		// Right-bound: the articles run in descending index order.
		List<String> articleIds = new ArrayList<String>();
		for (Article article : read.getArticles())
		{
			articleIds.add(article.getId());
			// Each article points back at the read folio, not at the one that was persisted.
			assertSame(read, article._getFolio());
		}
		// Indices 0, 1, 2 come back as fish, soup, cover; fonts, which has no index, is not among
		// the articles.
		assertEquals(Arrays.asList("fish", "soup", "cover"), articleIds);
		// A part without an index is read back as an OtherFolioPart, yet it still sits in the
		// folio's parts map and in its section.
		assertTrue(read.getPartsMap().get("fonts") instanceof OtherFolioPart);
		assertEquals(new HashSet<String>(Arrays.asList("fish", "fonts")),
				read.getSections().get("mains").getPartsMap().keySet());
		// The section a part returns is the same instance the folio's sections map holds.
		assertSame(read.getSections().get("starters"), read.getPartsMap().get("soup").getSection());
	}

	@Test
	public void updateWithTakesOnlyAValidKeyAndDispatchesEachChangedProperty() throws Exception
	{
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor("folio-2"));
		final List<String> changed = new ArrayList<String>();
		// Records the property name of every dispatched change, in dispatch order, so the
		// assertions can check both which and how many.
		Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes)
			{
				for (PropertyChange<Folio> change : changes)
				{
					changed.add(change.getPropertyName());
				}
			}
		};
		folio.getChangedSignal().add(handler);

		FolioDescriptor update = descriptor("folio-2");
		update.magazineTitle = "Harbour Guide";
		try
		{
			// A key made here is not the folio's own, so updateWith throws before applying
			// anything.
			folio.updateWith(new ModificationKey(), update);
			fail("a foreign key was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			// The folio's own key with a descriptor of another id is refused too.
			folio.updateWith(folio.modificationKey, descriptor("another-folio"));
			fail("another folio's descriptor was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
		// Neither refused call changed the title or dispatched a change.
		assertTrue(changed.isEmpty());
		assertNull(folio.getMagazineTitle());

		// The library model's key is accepted too: library operations write folios with it. Only what the descriptor
		// carries is applied: the product id stays.
		update.isFree = true;
		assertTrue(folio.updateWith(libraryKey(), update));
		// Setting isFree brings canDownload and canPurchase into the list, after the two
		// properties the descriptor set.
		assertEquals(Arrays.asList("magazineTitle", "isFree", "canDownload", "canPurchase"), changed);
		assertEquals("com.example.folio-2", folio.getProductId());

		changed.clear();
		// The same descriptor again changes nothing: updateWith returns false and dispatches no
		// change.
		assertFalse(folio.updateWith(folio.modificationKey, update));
		assertTrue(changed.isEmpty());
	}

	@Test
	public void aManifestUpdateAddsNewPartsAndMarksTheOnesItNoLongerListsForDeletion() throws Exception
	{
		FolioDescriptor descriptor = descriptor("folio-4");
		descriptor.articleDescriptors.add(article("cover", 0, null));
		descriptor.articleDescriptors.add(article("soup", 1, null));
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor);
		folio.persist();
		FolioPart<?> cover = folio.getPartsMap().get("cover");

		FolioDescriptor manifest = descriptor("folio-4");
		manifest.articleDescriptors.add(article("soup", 1, null));
		// Entry 0 is soup, whose server version goes from 1 to 2; cover is left out and dessert is
		// new.
		manifest.articleDescriptors.get(0).serverVersion = 2;
		manifest.articleDescriptors.add(article("dessert", 2, null));
		assertTrue(folio.updateWith(folio.modificationKey, manifest));

		// A server version of -1 marks cover for deletion; it stays a part of the folio.
		assertEquals(-1, cover.getCurrentServerVersion());
		assertEquals(2, folio.getPartsMap().get("soup").getCurrentServerVersion());
		// Three articles: the marked cover, soup and the added dessert.
		assertEquals(3, folio.getArticles().size());
		// The new part names no section, so it joins the section named empty.
		assertSame(folio.getSections().get(""), folio.getPartsMap().get("dessert").getSection());
		// The mark is stored.
		folio.persist();
		graph().get(ModelObjectCache.class).clearAll();
		assertEquals(-1, Folio.getDao().queryForId(folio.getLocalStorageId()).getPartsMap().get("cover").getCurrentServerVersion());
	}

	@Test
	public void aFolioWhoseDescriptorNamesNoSectionHasTheSectionNamedEmpty() throws Exception
	{
		FolioDescriptor descriptor = descriptor("folio-3");
		descriptor.articleDescriptors.add(article("cover", 0, null));
		descriptor.articleDescriptors.add(article("fonts", null, null));
		Folio folio = graph().get(FolioFactory.class).createFolio(descriptor);

		// Both the indexed article and the part without an index land in the one section.
		Section section = folio.getSections().get("");
		assertEquals(new HashSet<String>(Arrays.asList("")), folio.getSections().keySet());
		assertEquals(new HashSet<String>(Arrays.asList("cover", "fonts")), section.getPartsMap().keySet());
		// The section and its parts take the folio's key.
		section.setInstalled(folio.modificationKey, true);
		folio.getPartsMap().get("cover").setInstalled(folio.modificationKey, true);

		folio.persist();
		graph().get(ModelObjectCache.class).clearAll();
		Folio read = Folio.getDao().queryForId(folio.getLocalStorageId());
		assertEquals(new HashSet<String>(Arrays.asList("")), read.getSections().keySet());
		// The installed flag set with the folio's key is stored and read back.
		assertTrue(read.getSections().get("").isInstalled());
		assertSame(read.getSections().get(""), read.getPartsMap().get("cover").getSection());
	}

	// region Helpers

	private static ObjectGraph graph()
	{
		return MainApplication.getApplication().getApplicationGraph();
	}

	/**
	 * The key the library model hands to the state-changing operation it registers.
	 */
	private static ModificationKey libraryKey()
	{
		// The test relies on registerOperation calling provideKey before it returns; the map
		// carries the key out of the anonymous class.
		final Map<String, ModificationKey> keys = new HashMap<String, ModificationKey>();
		graph().get(LibraryModel.class).registerOperation(new Operation<Void>(true)
		{
			@Override
			public void provideKey(ModificationKey key)
			{
				keys.put("library", key);
			}
		});
		return keys.get("library");
	}

	/**
	 * A descriptor carrying only the id and a product id derived from it, e.g. folio-2 gives
	 * com.example.folio-2.
	 */
	private static FolioDescriptor descriptor(String id)
	{
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = id;
		descriptor.productId = "com.example." + id;
		return descriptor;
	}

	private static SectionDescriptor section(String name)
	{
		SectionDescriptor descriptor = new SectionDescriptor();
		descriptor.name = name;
		descriptor.serverVersion = 1;
		return descriptor;
	}

	/**
	 * A null index makes a part that is not an article; a null section puts it in the section
	 * named empty.
	 */
	private static ArticleDescriptor article(String id, Integer index, String section)
	{
		ArticleDescriptor descriptor = new ArticleDescriptor();
		descriptor.id = id;
		descriptor.index = index;
		descriptor.section = section;
		descriptor.serverVersion = 1;
		return descriptor;
	}

	// endregion
}

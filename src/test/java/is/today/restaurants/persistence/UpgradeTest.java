/*
 * Writes a schema version 3 database by hand, at the path the app's database takes, with the old
 * folio table and three folio rows, and only then asks the graph for the LibraryModel, so the
 * app's own open path finds the older version and upgrades it. The assertions check that the rows
 * survive, the download entitlement type each one gets, and the version the helper leaves.
 */
package is.today.restaurants.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Folio;

import java.io.File;
import is.today.restaurants.signal.collection.SignalingMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app finds the database of an older viewer (schema version 3: no entitlement type of the download, no price
 * in micros or currency): ApplicationOpenHelper opening it hands the upgrade to UpgradeHelper, and the library
 * reads the stored folios with the new columns, the download's entitlement type filled in for installed folios.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest
{
	/**
	 * The folio table's columns before version 4.
	 */
	private static final String VERSION_3_FOLIO = "id, productId, issueId, magazineTitle, folioNumber, description, "
		+ "storeDescription, subpath, filter, price, entitlementType, subscriberId, subscriberType, date, targetDimensions, "
		+ "supportedOrientations, formatVersion, targetViewerVersion, isRightBinding, isFree, isViewable, isInstantViewable, "
		+ "downloadSize, portraitPreviewVersion, landscapePreviewVersion, folioScrollPosition, currentServerVersion, "
		+ "installedVersion, isInstalled, currentStateChangingOperation, tempFile, localRoot, localStorageId PRIMARY KEY";

	@After
	public void tearDown()
	{
		TestSupport.release();
	}

	@Test
	public void libraryReadsTheFoliosOfAnOlderDatabase() throws Exception
	{
		File path = MainApplication.getAppContext().getDatabasePath("is.today.restaurants.db");
		// An existing file would mean the app had already made its own database, and the old table
		// could not be set up.
		assertFalse("opened before the test", path.exists());
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE `folio` (" + VERSION_3_FOLIO + ")");
		// A free installed folio (installed version 2) with no entitlement type is expected to
		// read as free.
		insert(old, "free-issue", 1, null, 2);
		insert(old, "bought-issue", 0, "purchased", 1);
		// Not installed (installed version -1): its stored purchased type is expected to give way
		// to null.
		insert(old, "listed-issue", 0, "purchased", -1);
		// Version 3 is what makes the opening helper run the upgrade.
		old.setVersion(3);
		old.close();

		SignalingMap<String, Folio> folios = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios();

		assertEquals(3, folios.size());
		assertEquals("free", folios.get("free-issue").getDownloadEntitlementType());
		assertEquals("purchased", folios.get("bought-issue").getDownloadEntitlementType());
		assertNull(folios.get("listed-issue").getDownloadEntitlementType());
		// 5, not 4: the upgrade from 3 runs on past version 4, where the folio columns changed.
		assertEquals(5, MainApplication.getApplication().getApplicationGraph().get(ApplicationOpenHelper.class)
			.getReadableDatabase().getVersion());
	}

	/**
	 * Every column not set here stays null in the row.
	 */
	private static void insert(SQLiteDatabase db, String id, int isFree, String entitlementType, int installedVersion)
	{
		ContentValues folio = new ContentValues();
		folio.put("id", id);
		folio.put("localStorageId", id + "-storage");
		folio.put("isFree", isFree);
		folio.put("entitlementType", entitlementType);
		folio.put("installedVersion", installedVersion);
		folio.put("currentServerVersion", 2);
		db.insertOrThrow("folio", null, folio);
	}
}

/*
 * Runs one-off migration work when the viewer version or the library database schema changes.
 * upgradeViewer reads the last recorded viewer version from the "UpgradePrefs" preferences and
 * schedules the legacy folder cleanup on the background executor. When the recorded version
 * differs from the current one, it queues entitlement calls for older versions and then records
 * the current version. upgradeDatabase applies every schema step newer than the given database
 * version in ascending order, and skips a step when its table is absent. The "UpgradePrefs" keys
 * "oldViewerVersion" and "cleanUpLegacyFoliosDone" are the state shared between runs.
 */
package is.today.restaurants.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import is.today.restaurants.MainApplication;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.SharedPreferencesFactory;
import is.today.restaurants.utils.Version;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance, so every caller works against the same injected collaborators and
 * preference keys.
 */
@Singleton
public class UpgradeHelper {

    /**
     * The four injected fields are set by the generated inject adapter after construction and are
     * null until then.
     */
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject EntitlementService _entitlementService;

    @Inject FileUtils _fileUtils;

    @Inject BackgroundExecutor _backgroundExecutor;

    // Deletes the folders left behind by legacy viewers and records that this was done
    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        // Runs on the background executor, so it must not touch UI state.
        @Override
        public void run() {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalDir = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] legacyDirs = {
                    ".library",
                    ".previews",
                    ".temp"
            };

            // Each name is resolved under the external files directory, and only entries that
            // exist and are directories are deleted; absent entries are skipped.
            for (int i = 0; i < legacyDirs.length; i++) {
                File dir = _fileUtils.createFile(externalDir, legacyDirs[i]);
                if (dir.exists() && dir.isDirectory()) {
                    _fileUtils.recursiveDelete(dir, null);
                }
            }

            // The done flag is written only after the loop, so if a deletion throws, the flag
            // stays false and the cleanup is scheduled again on the next upgradeViewer call.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            // apply writes the flag asynchronously; a check made right after this could still see
            // false.
            editor.apply();
        }
    };

    public void upgradeViewer() {
        Version currentVersion = MainApplication.VIEWER_VERSION; // just for readability
        // The result is 0.0.0 when no version has ever been recorded.
        Version oldVersion = getOldVersion();

        // The cleanup check runs on every call, whether or not the version changed, because it has
        // its own completion flag.
        cleanUpLegacyViewerFoliosIfNeeded();

        // When the stored version equals the current one, nothing else happens, so repeated starts
        // of the same build cost only the preference reads.
        if (!oldVersion.equals(currentVersion)) {
            // Version 0.0.0 with no stored entitlement ticket is treated as a fresh install and
            // only records the version. A stored ticket means an earlier install that never
            // recorded a version, so it goes through the upgrade steps.
            if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                // this is the first time running this code
                setCurrentVersion();
            } else {
                // take care of the "regularly" needed upgrades, using if statements with versions
                if (oldVersion.compareTo(new Version(31, 3)) < 0) {
                    _entitlementService.queueReregisterDevice();
                }
                if (oldVersion.compareTo(new Version(31, 4)) < 0) {
                    _entitlementService.queueAuthenticate();
                }

                // last statement should always be
                setCurrentVersion();
            }
        }
    }

    /**
     * Take care of the migration steps required to update the library database.
     *
     * @param db The database to modify.
     * @param oldVersion The version number the database has before upgrading. NOT the version number the database had before the application was
     *            updated!
     * @param currentVersion The version number the database is supposed to have after upgrading.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int currentVersion) {
        // SQLite cannot add a primary key to an existing table, so each table is rebuilt: create a
        // copy declaring PRIMARY KEY on localStorageId, copy the rows, drop the original and
        // rename the copy. The INSERT ... SELECT * matches columns by position, so the old table
        // must have the same columns in the same order.
        if (oldVersion < 2) {
            if (tableExists(db, "article")) {
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart")) {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }
            // Steps are cumulative. For example, a database at version 2 runs the version 3, 4 and
            // 5 blocks but not this one.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }
        if (oldVersion < 3 && tableExists(db, "folio")) {
            db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
            db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
        }
        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Backfills only installed rows (installedVersion > -1). An isFree value of 1
                // becomes 'free' and 0 copies entitlementType; any other value, such as NULL,
                // yields NULL because the CASE has no ELSE.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }
        if (oldVersion < 5 && tableExists(db, "folio")) {
            db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
            db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
        }
    }

    /**
     * Reports whether an entitlement ticket string is stored, which marks an installation from
     * before version tracking.
     */
    private boolean oldPreferencesFound() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        Object oldTicket = prefs.getString("entitlementTicket", null);
        if (oldTicket == null) {
            return false;
        } else {
            return true;
        }
    }

    private Version getOldVersion() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // A missing key falls back to "0.0.0", which upgradeViewer reads as either a first run or
        // a pre-tracking install.
        return Version.fromString(prefs.getString("oldViewerVersion", "0.0.0"));
    }

    private void setCurrentVersion() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the current viewer version's string form, which getOldVersion parses back on the
        // next call.
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        editor.apply();
    }

    /**
     * Checks if a given table exists.
     * 
     * @param db The database the table belongs to.
     * @param table The name of the table to check.
     * @return true if table exists, false otherwise.
     */
    private boolean tableExists(SQLiteDatabase db, String table) {
        // The name is bound as a query argument. sqlite_master lists every schema object, so an
        // index or view with that name also counts.
        Cursor curs = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { table });
        // A null cursor counts as "table missing". The cursor is closed on both branches before
        // returning.
        if (curs != null) {
            if (curs.getCount() > 0) {
                curs.close();
                return true;
            } else {
                curs.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Checks if a cleanup is due. If yes, schedules the cleanup in the background, which notes its completion in the
     * upgrade preferences.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("cleanUpLegacyFoliosDone", false)) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }
}

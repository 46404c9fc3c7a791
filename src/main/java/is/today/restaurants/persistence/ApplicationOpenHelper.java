/*
 * Opens the app's SQLite database through ORMLite, using a fixed name, schema version 5 and a
 * table configuration from a raw resource. A static counter allows only one live instance at a
 * time. The constructor also registers the FolioPartType and OperationType persisters with
 * ORMLite, so they are in place once the helper exists. onCreate creates no tables, and onUpgrade
 * passes version changes to the injected UpgradeHelper.
 */
package is.today.restaurants.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import is.today.restaurants.R;
import is.today.restaurants.persistence.datatypes.FolioPartType;
import is.today.restaurants.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Ormlite open helper for the application database.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    // ------------------------------------------------
    // member variables
    // ------------------------------------------------

    @Inject
    UpgradeHelper                   _upgradeHelper;

    private final static String     DATABASE_NAME   = "is.today.restaurants.db";

    /**
     * Raising this number makes SQLite call onUpgrade with the stored version as oldVersion. For
     * example, a database at version 4 opened with 5 results in onUpgrade(db, cs, 4, 5).
     */
    private final static int        DATABASE_VERSION= 5;

    // ------------------------------------------------
    // instance counter because we only support one DatabaseInstance
    // ------------------------------------------------

    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    // ------------------------------------------------
    // constructors
    // ------------------------------------------------

    @Inject
    public ApplicationOpenHelper(final Context context) {

        // The raw ormlite_config resource gives ORMLite precomputed table configurations, so it
        // does not need to scan annotations at runtime.
        super(context, DATABASE_NAME, null, DATABASE_VERSION,
                R.raw.ormlite_config);

        // We handle only one DatabaseInstance
        if(_instanceCount.incrementAndGet() != 1) {

            // The increment is undone before throwing, so a rejected second construction leaves
            // the count at 1. Once the first helper is closed, a new one can be built.
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should " +
                    "exist. Use Dagger Injection!");
        }

        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    // ------------------------------------------------
    // overridden methods
    // ------------------------------------------------

    @Override
    public void close() {
        super.close();
        // A closed helper no longer counts, so OpenHelperManager can open a new one after releasing it.
        _instanceCount.decrementAndGet();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        // tables are created on demand, see PersistenceManager
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database,
            final ConnectionSource connectionSource,
            final int oldVersion,
            final int newVersion) {
        // Relies on _upgradeHelper already being injected. The Dagger binding does this right
        // after construction; a helper created with plain new would throw NullPointerException
        // here.
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }



}

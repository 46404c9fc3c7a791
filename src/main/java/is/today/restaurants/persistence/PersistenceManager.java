package is.today.restaurants.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {

    // ------------------------------------------------
    // package private member variables
    // ------------------------------------------------

    @Inject
    ModelObjectCache        _modelObjectCache;

    @Inject
    ApplicationOpenHelper   _helper;
    @Inject
    public PersistenceManager() {

    }

    // ------------------------------------------------
    // streamlines the creation of a DAO: creates the table if needed and
    // attaches the shared object cache
    // ------------------------------------------------

    public <T, ID> Dao<T, ID> createDao(final Class<T> tableClass, final Class<ID> idClass) throws SQLException {

        final ConnectionSource source = _helper.getConnectionSource();

        // The table has to be created here, because onCreate creates none. The call does nothing
        // if the table already exists.
        TableUtils.createTableIfNotExists(source, tableClass);

        final Dao<T, ID> ret = DaoManager.createDao(source, tableClass);
        // All DAOs share one cache. Rows with the same class and id therefore resolve to one
        // object, and put injects it when it is cached.
        ret.setObjectCache(_modelObjectCache);

        return ret;

    }

    public <T> Dao<T, String> createDao(final Class<T> tableClass) throws SQLException {

        // string IDs if no explicit ID class is given
        return createDao(tableClass, String.class);
    }
}

/*
 * Looks up one item by id; PersistenceUtils treats null as missing.
 */
package is.today.restaurants.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {

    T queryForId(String id) throws SQLException;

}

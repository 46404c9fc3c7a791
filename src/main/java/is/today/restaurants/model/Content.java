/*
 * Content type that owns operations, is persistable, and exposes a local storage id and download
 * size.
 */
package is.today.restaurants.model;

import is.today.restaurants.library.operation.OperationOwner;
import is.today.restaurants.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {

	String getLocalStorageId();

	long getDownloadSize();
}

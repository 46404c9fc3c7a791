/*
 * Stores groups of content as Base64 strings that hold only each item's local storage id, and
 * rebuilds them by reading the ids back and resolving each one through a Queryable. It also stores
 * and reads single objects with full Java serialization. The write methods return Base64 text,
 * while the read methods take an ObjectInputStream, so callers must decode the text and wrap the
 * bytes first. Each read method must consume exactly the layout its matching write method
 * produced, in the same order.
 */
package is.today.restaurants.library.operation;

import android.util.Base64;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

    // ================================================================================
    // Constructor
    // ================================================================================

    @Inject
    public PersistenceUtils() {

    }

    // ================================================================================
    // Public API
    // ================================================================================

    public <T> void readPersistedObjectCollection(ObjectInputStream stream, Collection<T> collection,
                                                  Queryable<T> queryable) throws IOException, SQLException {

        // Reads one count and then that many ids, which is the layout of a single collection from
        // writeObjectCollectionsForPersistence, so call it once per collection in the order
        // written. A count of zero adds nothing.
        int partCount = stream.readInt();
        for(int i = 0; i < partCount; i++) {
            String partId = stream.readUTF();
            T part = queryable.queryForId(partId);
            // Ids that resolve to null are logged and skipped, so the collection can end up
            // shorter than partCount. Every id is still read, which keeps the stream aligned.
            if(part != null)
                collection.add(part);
            else
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + partId);
        }
    }

    /**
     * Writes each collection in turn as its size followed by each item's local storage id, with no
     * total count of collections. For example, [a, b] followed by an empty set gives 2, a, b, 0,
     * so the reader must already know how many collections to expect.
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collection)
            throws IOException {

        ByteArrayOutputStream byteArrayStream = null;
        ObjectOutputStream objectStream = null;

        String parsed = null;

        try {
            byteArrayStream = new ByteArrayOutputStream();
            objectStream = new ObjectOutputStream(byteArrayStream);

            for(Collection<? extends Content<?>> set: collection) {

                synchronized(set) {

                    objectStream.writeInt(set.size());
                    for(Content<?> content: set)
                        objectStream.writeUTF(content.getLocalStorageId());
                }
            }

            // Closing flushes the object stream's buffered data into byteArrayStream; reading the
            // array before this could miss the tail.
            objectStream.close();
            parsed = Base64.encodeToString(byteArrayStream.toByteArray(), Base64.DEFAULT);

        } catch(IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            // Any IOException before encoding leaves parsed null, so callers receive null instead
            // of an exception.
            return parsed;
        }

        try {
            byteArrayStream.close();
        } catch(IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return parsed;
    }

    public <T> void readPersistedObjectMap(ObjectInputStream stream, Map<String, ArrayList<T>> map,
                                           Queryable<T> queryable) throws IOException, SQLException {

        // sectionCount comes first. Each entry then gives its part count before its title,
        // mirroring writeObjectMapForPersistence; reading the title before the count would
        // misalign the stream.
        int sectionCount = stream.readInt();

        for(int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {

            int partCount = stream.readInt();
            String partTitle = stream.readUTF();

            ArrayList<T> parts = new ArrayList<T>();
            for(int partIndex = 0; partIndex < partCount; partIndex++) {

                String partId = stream.readUTF();
                T part = queryable.queryForId(partId);
                if(part != null)
                    parts.add(part);
                else
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + partId);
            }
            // A title seen twice replaces the earlier list.
            map.put(partTitle, parts);
        }

    }

    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map) throws IOException {

        ByteArrayOutputStream byteArrayStream = null;
        ObjectOutputStream objectStream = null;

        String parsed = null;

        try {
            byteArrayStream = new ByteArrayOutputStream();
            objectStream = new ObjectOutputStream(byteArrayStream);

            objectStream.writeInt(map.size());

            for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry: map.entrySet()) {

                synchronized(entry) {

                    Collection<? extends Content<?>> parts = entry.getValue();

                    // The size is written before the key, the order in which
                    // readPersistedObjectMap reads them back.
                    objectStream.writeInt(parts.size());
                    objectStream.writeUTF(entry.getKey());

                    for(Content<?> part: parts)
                        objectStream.writeUTF(part.getLocalStorageId());
                }
            }

            objectStream.close();
            parsed = Base64.encodeToString(byteArrayStream.toByteArray(), Base64.DEFAULT);

        } catch(IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            return parsed;
        }

        try {
            byteArrayStream.close();
        } catch(IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return parsed;
    }

    /**
     * Reads one serialized object from the stream; returns null when its class cannot be found.
     */
    public Object readPersistedObject(ObjectInputStream objectStream) throws IOException {
        Object inputObject = null;

        try {
            inputObject = objectStream.readObject();
            if(inputObject == null)
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
        } catch(ClassNotFoundException e) {
            // A null result therefore means either a missing class or a stored null; only the log
            // message tells them apart.
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }

        return inputObject;
    }

    /**
     * Uses full Java serialization, so the object and everything it references must be
     * Serializable. Otherwise the NotSerializableException, an IOException, is caught and logged,
     * and null is returned.
     */
    public <T> String writeObjectForPersistence(T object) throws IOException {

        String parsed = null;

        try {
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteArrayStream);

            objectStream.writeObject(object);

            objectStream.close();
            parsed = Base64.encodeToString(byteArrayStream.toByteArray(), Base64.DEFAULT);

            byteArrayStream.close();

        } catch(IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }

        return parsed;
    }
}

/*
 * ORMLite data persister that stores a FolioPart reference as the part's localStorageId string. On
 * read, sqlArgToJava resolves the id by querying the Article DAO first and the OtherFolioPart DAO
 * second, and throws if neither finds a row. One shared instance is exposed through getSingleton.
 */
package is.today.restaurants.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import is.today.restaurants.model.Article;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Persists a FolioPart reference as the part's local storage id.
 */
public class FolioPartType extends BaseDataType {
    private static final FolioPartType _singleton = new FolioPartType();
    private static final String[] _associatedClassNames = new String[] { "is.today.restaurants.model.FolioPart" };

    /**
     * Passes no classes, so a field has to select this persister explicitly rather than by type
     * lookup.
     */
    private FolioPartType() {
        super(SqlType.STRING, new Class[] {});
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton() {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType arg0, Object arg1, int arg2) throws SQLException {
        FolioPart part = null;
        String localStorageId = (String) arg1;

        // Article is tried first, so if the same id existed in both tables, the Article would be
        // returned.
        part = Article.getDao().queryForId(localStorageId);
        if (part == null) {
            part = OtherFolioPart.getDao().queryForId(localStorageId);

            if (part == null) {
                // A dangling reference fails the whole row read instead of yielding a null field.
                throw new SQLException("Could not find FolioPart for id: " + localStorageId);
            }
        }

        return part;
    }

    @Override
    public Object javaToSqlArg(FieldType arg0, Object arg1) throws SQLException {
        try {
            FolioPart part = (FolioPart) arg1;

            // A null part is stored as SQL NULL; a value that is not a FolioPart throws
            // ClassCastException, which the catch wraps as an SQLException.
            return part == null ? null : part.getLocalStorageId();
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + arg1, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType arg0, String arg1) throws SQLException {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType arg0, DatabaseResults arg1, int arg2) throws SQLException {
        // Returns the raw stored id; turning it into an object is left to sqlArgToJava.
        return arg1.getString(arg2);
    }

    @Override
    public boolean isValidForField(Field field) {
        // Accepts fields typed as FolioPart or any subclass, such as Article or OtherFolioPart.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public boolean isAppropriateId() {
        // Returning false means this type cannot serve as a table's id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return FolioPart.class;
    }
}

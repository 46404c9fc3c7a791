/*
 * ORMLite data persister that stores an Operation reference as the operation's id string. On read,
 * sqlArgToJava tries four DAOs in a fixed order: SectionDownload, SectionUpdate, FolioDownload,
 * FolioUpdate. It returns the first match, or null when none has the id. On write, only operations
 * that also implement Persistable are stored; any other operation is saved as NULL. One shared
 * instance is exposed through getSingleton.
 */
package is.today.restaurants.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioUpdate;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.SectionDownload;
import is.today.restaurants.library.operation.SectionUpdate;
import is.today.restaurants.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Persists an Operation reference as the operation's id.
 */
public class OperationType extends BaseDataType {
    private static final OperationType _singleton = new OperationType();
    private static final String[] _associatedClassNames = new String[] { "is.today.restaurants.utils.operation.Operation" };

    /**
     * Passes no classes, so a field has to select this persister explicitly.
     */
    private OperationType() {
        super(SqlType.STRING, new Class[] {});
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static OperationType getSingleton() {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType arg0, Object arg1, int arg2) throws SQLException {
        Operation op = null;
        String operationId = (String) arg1;

        // The lookup stops at the first DAO that finds the id. An id present in several operation
        // tables resolves to the earliest one in this order.
        op = SectionDownload.getDao().queryForId(operationId);

        if (op == null) {
            op = SectionUpdate.getDao().queryForId(operationId);

            if (op == null) {
                op = FolioDownload.getDao().queryForId(operationId);

                if (op == null) {
                    op = FolioUpdate.getDao().queryForId(operationId);
                }
            }
        }

        // Unlike FolioPartType, an unknown id does not throw; the field is simply read as null.
        return op;
    }

    @Override
    public Object javaToSqlArg(FieldType arg0, Object arg1) throws SQLException {
        try {
            Operation op = (Operation) arg1;

            // Both a null argument and an operation that is not Persistable fail the instanceof
            // test, so both are stored as SQL NULL. Such operations therefore read back as null.
            return op instanceof Persistable ? op.getId() : null;
        } catch (Exception e) {
            // Only a value that is not an Operation, which fails the cast, or an exception from
            // getId reaches this wrapper.
            throw SqlExceptionUtil.create("Could not serialize Operation: " + arg1, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType arg0, String arg1) throws SQLException {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType arg0, DatabaseResults arg1, int arg2) throws SQLException {
        // Returns the raw stored id string for sqlArgToJava to resolve.
        return arg1.getString(arg2);
    }

    @Override
    public boolean isValidForField(Field field) {
        // Accepts fields typed as Operation or any subtype.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    public boolean isAppropriateId() {
        // Returning false means this type cannot serve as a table's id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return Operation.class;
    }
}

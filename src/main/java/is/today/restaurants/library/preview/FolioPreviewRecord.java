/*
 * Maps one disk-cached folio preview to a database row through ORMLite annotations.
 */
package is.today.restaurants.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.model.Orientation;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {
    @DatabaseField(generatedId = true)
    protected int _id;
    /**
     * Width, height, folio id and orientation together form one unique combination, so each folio
     * allows one record per size and orientation.
     */
    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;
    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;
    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;
    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;
    @DatabaseField(columnName = "version")
    protected int version = 0;
    /**
     * The `File` is stored as serialized bytes, not as a path column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * The no-argument constructor lets ORMLite create instances when reading rows.
     */
    FolioPreviewRecord() {}
}

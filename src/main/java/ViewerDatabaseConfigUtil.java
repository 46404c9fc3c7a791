/*
 * Writes an OrmLite table-configuration file for the persisted model and operation classes. It
 * runs as a standalone program through main. OrmLiteConfigUtil.writeConfigFile reads the database
 * annotations of each class in CLASSES and emits their table settings as text.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioUpdate;
import is.today.restaurants.library.operation.SectionDownload;
import is.today.restaurants.library.operation.SectionUpdate;
import is.today.restaurants.library.preview.FolioPreviewRecord;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.OtherFolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Every class that needs a table entry must appear here; a class left out gets no entry in the
     * written config.
     */
    private static final Class<?>[] CLASSES = new Class[]{
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            SectionDownload.class,
            FolioDownload.class,
            FolioUpdate.class,
            FolioArchive.class,
            SectionUpdate.class,
            Subscription.class
    };

    public static void main(String[] args) throws Exception {
        // writeConfigFile can throw I/O and SQL exceptions, so main lets them propagate and the
        // run ends with the exception.
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}

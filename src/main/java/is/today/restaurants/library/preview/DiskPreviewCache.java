package is.today.restaurants.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.image.BitmapFactory;
import is.today.restaurants.image.RefCountedBitmap;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.persistence.ApplicationOpenHelper;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Keeps previews as JPEG files in one directory, with one FolioPreviewRecord row per file naming the
 * folio, orientation, size and preview version it holds. A stored preview is served only while its
 * version matches the folio's current preview version for that orientation; caching a newer one
 * replaces the row and deletes the old file. The record table is opened on the background executor
 * when the cache is made, and every call waits for that first.
 */
public class DiskPreviewCache implements PreviewCache
{
    // region Constants

    private static final int JPEG_QUALITY = 90;

    // endregion

    // region Fields

    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;

    /**
     * Opens the record table; done once, off the thread that builds the cache.
     */
    private final FutureTask<Void> _openRecords;

    // endregion

    // region Constructors

    public DiskPreviewCache(File directory,
                            RecordManager recordManager,
                            FileUtils fileUtils,
                            StreamFactory streamFactory,
                            BitmapFactory bitmapFactory,
                            BackgroundExecutor executor)
    {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;

        _openRecords = new FutureTask<Void>(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                _recordManager.open();
                return null;
            }
        });
        executor.execute(_openRecords);
    }

    // endregion

    // region PreviewCache

    /**
     * Decodes the stored file. Null when nothing is stored for the descriptor, the stored version
     * is not the folio's current one, or the file cannot be read.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
    {
        if (!awaitRecords())
        {
            return null;
        }

        FolioPreviewRecord record = findCurrentRecord(descriptor);
        if (record == null)
        {
            return null;
        }

        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath());
        if (bitmap == null)
        {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Could not decode %s.", descriptor, record.cachedImageFile);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap to a new file and points the descriptor's record at it. The bitmap is not
     * retained: it is only read here.
     */
    @Override
    public boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor)
    {
        if (!awaitRecordsUninterruptibly())
        {
            return false;
        }
        if (findCurrentRecord(descriptor) != null)
        {
            return true;
        }

        Bitmap bitmap = bitmapRefCounter.getBitmap();
        if (bitmap == null)
        {
            // Already released by its last holder.
            return false;
        }

        File file = null;
        try
        {
            file = _fileUtils.createTempFile("preview", ".jpg", _directory);
            OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try
            {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out))
                {
                    throw new IOException("The bitmap could not be compressed.");
                }
            }
            finally
            {
                out.close();
            }

            File replaced = _recordManager.store(descriptor.folio.getId(), descriptor.orientation,
                    descriptor.dimensions.width, descriptor.dimensions.height, getPreviewVersion(descriptor), file);
            if (replaced != null && !replaced.equals(file))
            {
                replaced.delete();
            }
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[Disk Preview Cache] [%s] Cached in %s.", descriptor, file);
            return true;
        }
        catch (IOException e)
        {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not write the preview.", descriptor);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not store the preview record.", descriptor);
        }

        if (file != null)
        {
            file.delete();
        }
        return false;
    }

    @Override
    public boolean isCached(PreviewDescriptor descriptor)
    {
        return awaitRecordsUninterruptibly() && findCurrentRecord(descriptor) != null;
    }

    /**
     * Deletes the records and files of every folio not in keepOnlyForFolios.
     */
    @Override
    public void trimCache(Collection<Folio> keepOnlyForFolios) throws InterruptedException
    {
        if (!awaitRecords())
        {
            return;
        }

        Set<String> folioIdsToKeep = new HashSet<String>(keepOnlyForFolios.size());
        for (Folio folio : keepOnlyForFolios)
        {
            folioIdsToKeep.add(folio.getId());
        }

        try
        {
            for (FolioPreviewRecord record : _recordManager.removeAllExcept(folioIdsToKeep))
            {
                if (record.cachedImageFile != null)
                {
                    record.cachedImageFile.delete();
                }
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not trim the cache.");
        }
    }

    // endregion

    // region Helpers

    /**
     * The record for the descriptor's folio, orientation and size, if it holds the folio's current
     * preview version and its file is still there.
     */
    private FolioPreviewRecord findCurrentRecord(PreviewDescriptor descriptor)
    {
        FolioPreviewRecord record;
        try
        {
            record = _recordManager.find(descriptor.folio.getId(), descriptor.orientation,
                    descriptor.dimensions.width, descriptor.dimensions.height);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not read the preview record.", descriptor);
            return null;
        }

        if (record == null || record.version != getPreviewVersion(descriptor)
                || record.cachedImageFile == null || !record.cachedImageFile.exists())
        {
            return null;
        }
        return record;
    }

    private static int getPreviewVersion(PreviewDescriptor descriptor)
    {
        return descriptor.orientation == Orientation.PORTRAIT
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * Waits until the record table is open. False when opening it failed.
     */
    private boolean awaitRecords() throws InterruptedException
    {
        try
        {
            _openRecords.get();
            return true;
        }
        catch (ExecutionException e)
        {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e.getCause(), "[Disk Preview Cache] The preview records could not be opened.");
            return false;
        }
    }

    /**
     * As awaitRecords, for the calls that cannot throw InterruptedException: an interruption
     * counts as a failure and stays set on the thread.
     */
    private boolean awaitRecordsUninterruptibly()
    {
        try
        {
            return awaitRecords();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // endregion

    // region RecordManager

    /**
     * The FolioPreviewRecord table: one row per folio, orientation, width and height. It creates
     * the table itself, because ApplicationOpenHelper creates none. Each call is synchronized, so
     * replacing a row never races another writer of the same key.
     */
    public static class RecordManager
    {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        public RecordManager(ApplicationOpenHelper helper)
        {
            _helper = helper;
        }

        synchronized void open() throws SQLException
        {
            if (_dao == null)
            {
                ConnectionSource source = _helper.getConnectionSource();
                TableUtils.createTableIfNotExists(source, FolioPreviewRecord.class);
                _dao = DaoManager.createDao(source, FolioPreviewRecord.class);
            }
        }

        synchronized FolioPreviewRecord find(String folioId, Orientation orientation, int width, int height) throws SQLException
        {
            List<FolioPreviewRecord> records = _dao.queryForFieldValuesArgs(key(folioId, orientation, width, height));
            return records.isEmpty() ? null : records.get(0);
        }

        /**
         * Points the key's record at file and version, making the record if there is none.
         * Returns the file the record held before, or null.
         */
        synchronized File store(String folioId, Orientation orientation, int width, int height, int version, File file) throws SQLException
        {
            FolioPreviewRecord record = find(folioId, orientation, width, height);
            File replaced = null;
            if (record == null)
            {
                record = new FolioPreviewRecord();
                record.folioId = folioId;
                record.orientation = orientation;
                record.width = width;
                record.height = height;
            }
            else
            {
                replaced = record.cachedImageFile;
            }
            record.version = version;
            record.cachedImageFile = file;

            if (record._id == 0)
            {
                _dao.create(record);
            }
            else
            {
                _dao.update(record);
            }
            return replaced;
        }

        /**
         * Deletes the records of every folio not in folioIdsToKeep and returns them.
         */
        synchronized List<FolioPreviewRecord> removeAllExcept(Set<String> folioIdsToKeep) throws SQLException
        {
            List<FolioPreviewRecord> removed = new ArrayList<FolioPreviewRecord>();
            for (FolioPreviewRecord record : _dao.queryForAll())
            {
                if (!folioIdsToKeep.contains(record.folioId))
                {
                    removed.add(record);
                }
            }
            if (!removed.isEmpty())
            {
                _dao.delete(removed);
            }
            return removed;
        }

        private static Map<String, Object> key(String folioId, Orientation orientation, int width, int height)
        {
            Map<String, Object> key = new HashMap<String, Object>();
            key.put("folioId", folioId);
            key.put("orientation", orientation);
            key.put("width", width);
            key.put("height", height);
            return key;
        }
    }

    // endregion
}

package is.today.restaurants.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.FolioPart;
import is.today.restaurants.model.Section;
import is.today.restaurants.persistence.ModelObjectCache;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Update of an installed folio. Sections the server changed are fetched again through a
 * SectionUpdate, which replaces only their changed parts; new sections are downloaded; unchanged
 * ones are kept. Once a section update is done, its orphaned parts and their backup directories
 * are removed.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
	/**
	 * We use this dao to insert the classes into the database cache.
	 */
	private static Dao<FolioUpdate, String> _dao = null;

	/**
	 * Appended to an OtherFolioPart's root by SectionUpdate when it moves the old files aside.
	 */
	private static final String BACKUP_SUFFIX = "TEMP_BACKUP";

	public static Dao<FolioUpdate, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}

	public FolioUpdate()
	{
		// Empty Constructor
	}

	@Override
	public void postConstruct()
	{
		// Without an id there is no row to cache. Registering this instance makes DAO lookups for
		// the id return this same object.
		if (getId() != null)
		{
			try
			{
				((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected boolean shouldDownloadSection(Section section)
	{
		// New sections and the installed ones the server has changed
		return !section.isInstalled() || section.canUpdate();
	}

	@Override
	protected void downloadSection(Section section)
	{
		if (section.isInstalled())
		{
			// The section update reports the whole section, the parts it keeps included, so the
			// folio counts, at the manifest's sizes, only the other installed sections no update
			// reports.
			long kept = 0;
			for (Section other : _getFolio().getSections().values())
			{
				kept += other != section && other.isInstalled() && !other.canUpdate() ? other.getDownloadSize() : 0;
			}
			setProgress(getProgress().cloneForUpdate(null, null, kept, null, null, null));
		}
		Operation operation = section.isInstalled()
				? _operationFactory.createSectionUpdate(section)
				: _operationFactory.createSectionDownload(section);

		watchOperation(section);

		try
		{
			operation.start(_executor);
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	/**
	 * After a completed SectionUpdate, deletes each orphaned part. A part that was replaced shares
	 * its directory with its replacement, so only its row goes, together with the backup directory
	 * SectionUpdate may have moved its old files to; a part the server dropped goes with its files.
	 */
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
	{
		if (!(operation instanceof SectionUpdate) || operation.getState() != OperationState.COMPLETED)
		{
			return;
		}

		SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
		Set<String> replacedIds = new HashSet<String>();
		for (FolioPart<?> newPart : backupInfo.getNewParts())
		{
			replacedIds.add(newPart.getId());
		}

		File folioRoot = _getFolio().getRoot();
		for (FolioPart<?> orphan : backupInfo.getOrphanedParts())
		{
			try
			{
				if (replacedIds.contains(orphan.getId()))
				{
					orphan.unpersist();
				}
				else
				{
					orphan.delete();
				}
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete the orphaned part [%s]", orphan);
			}

			File backup = new File(new File(folioRoot, orphan.getId()).getAbsolutePath() + BACKUP_SUFFIX);
			if (backup.exists())
			{
				_fileUtils.recursiveDelete(backup, null);
			}
		}
	}

	// An update is not a download for analytics, so none of its steps is tracked.

	@Override
	protected void trackStartResume()
	{
	}

	@Override
	protected void trackPausedByAnotherDownload()
	{
	}

	@Override
	protected void trackPaused()
	{
	}

	@Override
	protected void trackCancel()
	{
	}

	@Override
	protected void trackComplete()
	{
	}

	@Override
	protected void trackRecoverableError(Throwable t)
	{
	}

	@Override
	protected void trackFailure(Throwable t)
	{
	}
}

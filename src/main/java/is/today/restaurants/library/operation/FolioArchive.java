/*
 * An operation that archives a folio and is itself stored as a database row. doWork saves this
 * record, tells the download manager, resets the folio and, in the content-viewer case with no
 * signed-in user, also drops the folio from the library. Rows go through an ORMLite DAO built once
 * from the statically injected PersistenceManager. persist and unpersist share a lock and a flag
 * so that once the row is deleted no later persist recreates it. triggerCompletion deletes the row
 * when the operation ends in a way that will not be retried.
 */
package is.today.restaurants.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.exceptions.OperationException;
import is.today.restaurants.model.Folio;
import is.today.restaurants.persistence.Persistable;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{

	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;

	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	AuthenticationProvider _authenticationProvider;
	@Inject
	DownloadManager _downloadManager;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	FileUtils _fileUtils;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	SettingsService	_settingsService;

	/**
	 * Built on the first getDao call and then shared by every instance.
	 */
	private static Dao<FolioArchive, String> _dao = null;
	/**
	 * False means _folio may be only the id-bearing foreign reference read from the database;
	 * setFolio sets it true.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	
	private final Object	_persistenceLock = new Object();
	
	/**
	 * Once true, persist does nothing; only a failed delete in unpersist turns it back to false.
	 */
	private final AtomicBoolean	_unpersisted = new AtomicBoolean(false);

	public static Dao<FolioArchive, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}

	protected FolioArchive()
	{
		super(true);
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// A record rebuilt in PAUSED state is resumed straight after construction.
		if (getState().equals(OperationState.PAUSED))
		{
			this.resume();
		}
	}

	public void setFolio(Folio folio)
	{
		_folio = folio;
		_haveLoadedFolio.set(true);
		setOwner(folio);
	}

	public void persist() throws SQLException
	{
		if (!_unpersisted.get())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
			synchronized(_persistenceLock)
			{
				getDao().createOrUpdate(this);
			}
		}
	}

	public void unpersist() throws SQLException
	{
		// getAndSet lets the delete run at most once, even if several threads call this at the
		// same time; a failed delete lets a later call retry.
		if (!_unpersisted.getAndSet(true))
		{
			synchronized(_persistenceLock)
			{
				try
				{
					getDao().delete(this);
				}
				catch (SQLException e)
				{
					_unpersisted.set(false);
					throw e;
				}
			}
		}
	}

	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio)
		{
			// getAndSet lets only the first caller query. If the query fails the flag stays true,
			// so the id-only reference is returned and later calls do not retry.
			if (!_haveLoadedFolio.getAndSet(true))
			{
				try
				{
					// setFolio sets the flag again and makes the loaded folio the owner.
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	/**
	 * Informs the download manager of the archive and resets the folio.
	 * In the content viewer without an authenticated user, the folio is
	 * also removed from the library.
	 */
	@Override
	protected void doWork() throws Throwable
	{
		// The row is saved before any other step, so it stays in the database until
		// triggerCompletion deletes it.
		persist();
		_downloadManager.informOfArchive(_folio);
		_folio.reset(_key);

		if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated())
		{
			List<Folio>	folios = new ArrayList<Folio>();
			folios.add(_folio); 
			_libraryModel.removeFolios(_key, folios);
			_folio.unpersist();
			_libraryModel.persist();
		}

	}
	
	@Override
	protected void triggerCompletion(boolean restore) throws OperationException
	{
		super.triggerCompletion(restore);
	
		// The row is deleted when restoring, when the state is anything but FAILED, or when the
		// failure is terminal; a non-terminal failure keeps it so the archive can run again.
		if (restore || getState() != OperationState.FAILED || isFailureTerminal())
		{
			try
			{
				this.unpersist();
			}
			catch (SQLException e)
			{
				// A failed delete is only logged, so completion still goes through.
				DpsLog.e(DpsLogCategory.DATABASE,
						e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
}

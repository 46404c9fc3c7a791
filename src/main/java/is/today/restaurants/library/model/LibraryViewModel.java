/*
 * Keeps the list of folios to display, taken from LibraryModel, filtered and sorted, and
 * dispatches _changedSignal whenever that list changes. A rebuild runs on the BackgroundExecutor.
 * It starts when a LibraryUpdate or SignOut operation, seen through LibraryModel's changed signal,
 * finishes without a throwable. Which folios are kept depends on SettingsService's content-viewer
 * flag and on a text filter, which is matched against the title, folio number and product id.
 * Synchronized methods guard the list and the filter, so a rebuild and a read never interleave.
 */
package is.today.restaurants.library.model;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.operation.FolioArchive;
import is.today.restaurants.library.operation.FolioDownload;
import is.today.restaurants.library.operation.FolioDownloadProgress;
import is.today.restaurants.library.operation.LibraryUpdate;
import is.today.restaurants.library.operation.Operation;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.library.operation.SignOut;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.PropertyChange;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.RenditionUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked as a singleton, so the graph shares one instance, together with its handler subscriptions
 * and its cached list.
 */
@Singleton
public class LibraryViewModel
{
	//----------------------------------------------------------------------------------------------
	// Instance Data Members
	//----------------------------------------------------------------------------------------------
	
	@Inject OperationManager _operationManager;
	@Inject LibraryModel _libraryModel;
	@Inject BackgroundExecutor _executor;
	@Inject RenditionUtils _renditionUtils;
	@Inject SettingsService _settingsService;

	/**
	 * Stays null until the first rebuild, so getDisplayableFolios returns null before then.
	 */
	private List<Folio> _displayableFolios = null;
	/**
	 * A null or empty filter means that no text filtering is applied.
	 */
	private String _filterConstraint = null;
	
	//----------------------------------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------------------------------

	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
	{
		// Fills the @Inject fields before the next line uses _operationManager; without this call
		// that line would throw a NullPointerException.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_operationManager.getCurrentOperations().getAddSignal().add(this._operationAddedHandler);
		this._changedSignal = signalFactory.createSignal();
		// The handler subscribes through the constructor argument, but when it runs it reads the
		// operation from the injected _libraryModel field.
		libraryModel.getChangedSignal().add(this._changeHandler);
	}
	
	//----------------------------------------------------------------------------------------------
	// Properties
	//----------------------------------------------------------------------------------------------	
	
	private final SignalFactory.SignalImpl<Void> _changedSignal;
	/**
	 * Dispatched with a null payload each time the displayable list is replaced.
	 */
	public SignalFactory.SignalImpl<Void> getChangedSignal()
	{
		return _changedSignal;
	}
	
	//----------------------------------------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------------------------------------
	public void updateDisplayableFoliosAsync()
	{
		// The rebuild and the dispatch of _changedSignal that follows both happen on an executor
		// thread, not on the caller's thread.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				updateDisplayableFolios();
			}
		});
	}
	
	/*
	 * This method can be called off the main thread. We want recalculate the displayable folio
	 * results then tell everyone that we have done so in one atomic operation.
	 */
	public synchronized void updateDisplayableFolios()
	{
		// Reads the filter once through the getter; the monitor is reentrant and this thread
		// already holds it.
		String filterConstraint = getFilterConstraint();
		// Copies the model's values, so removing entries below does not touch the model's own
		// collection.
		List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());
		for (Iterator<Folio> itr = folios.iterator(); itr.hasNext();)
		{
			Folio folio = itr.next();
			if (_settingsService.isAdobeContentViewer())
			{
				// In content-viewer mode a folio is kept only if it is free or viewable and it
				// also matches the filter. For example, a paid folio that is not viewable is
				// dropped even if its title matches.
				if ((!folio.isFree() && !folio.isViewable()) || !folioMatchesConstraint(folio, filterConstraint))
				{
					itr.remove();
				}
			}
			else if ((folio.isViewable()
					|| folio.getCurrentStateChangingOperation() != null
					|| folio.isFree()
					|| !Strings.isNullOrEmpty(folio.getEntitlementType())
					|| !Strings.isNullOrEmpty(folio.getPrice())) && folioMatchesConstraint(folio, filterConstraint))
			{
				// Do nothing
			}
			else
			{
				// In the other mode a folio is kept if it matches the filter and at least one of
				// these holds: it is viewable, an operation is changing its state, it is free, or
				// it has a non-empty entitlement type or price. Otherwise it is removed here.
				itr.remove();
			}
		}
		
		Collections.sort(folios, this._folioComparator);
		
		// List.equals(null) is false, so the first rebuild always stores the list and dispatches,
		// even when the list is empty. Later rebuilds dispatch only if Folio.equals finds a
		// difference in the contents or the order.
		if (!folios.equals(_displayableFolios))
		{
			_displayableFolios = folios;
			// The dispatch happens while the monitor is still held, so listeners run before any
			// other synchronized call can see or change the list.
			_changedSignal.dispatch(null);
		}
	}
	
	/**
	 * Returns the stored list itself rather than a copy, or null before the first rebuild.
	 */
	public synchronized List<Folio> getDisplayableFolios()
	{
		return _displayableFolios;
	}

	/**
	 * A folio passes when any one of its title, folio number or product id contains the filter,
	 * compared case-insensitively after upper-casing. A null field counts as no match for that
	 * field. For example, the filter "spr" becomes "SPR", and the title "Spring Menu" becomes
	 * "SPRING MENU", which contains it, so the folio passes.
	 */
	private boolean folioMatchesConstraint(Folio folio, CharSequence filterConstraint)
	{
		boolean passesConstraint = true;

		boolean passesTitleConstraint = true;

		// If the constraint is null or empty string then the filter is not applied.
		if (filterConstraint != null && filterConstraint.length() != 0)
		{
			String sFilter = filterConstraint.toString().toUpperCase();

			if (folio.getMagazineTitle() == null || !folio.getMagazineTitle().toUpperCase().contains(sFilter))
			{
				passesTitleConstraint = false;
			}

			boolean passesIssueConstraint = true;
			if (folio.getFolioNumber() == null || !folio.getFolioNumber().toUpperCase().contains(sFilter))
			{
				passesIssueConstraint = false;
			}

			boolean passesProductIdConstraint = true;
			if (folio.getProductId() == null || !folio.getProductId().toUpperCase().contains(sFilter))
			{
				passesProductIdConstraint = false;
			}

			if (!passesTitleConstraint && !passesIssueConstraint && !passesProductIdConstraint)
			{
				passesConstraint = false;
			}
		}

		return passesConstraint;
	}
	
	/**
	 * Only stores the value; the list changes only when updateDisplayableFolios or
	 * updateDisplayableFoliosAsync runs next.
	 */
	public synchronized void setFilterConstraint(String constraint)
	{
		_filterConstraint = constraint;
	}
	
	public synchronized String getFilterConstraint()
	{
		return _filterConstraint;
	}
	
	//----------------------------------------------------------------------------------------------
	// Private/protected methods
	//----------------------------------------------------------------------------------------------

	// Update the library when an operation changes the list of available current folios.
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
			new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		// Reacts only to changes of "currentStateChangingOperation". addOnce attaches
		// _updateDoneHandler to the current LibraryUpdate or SignOut operation for one firing; any
		// other kind of operation is ignored.
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> signal)
		{
			for (PropertyChange<LibraryModel> pc : signal)
			{
				if (pc.getPropertyName().equals("currentStateChangingOperation"))
				{
					Operation operation = _libraryModel.getCurrentStateChangingOperation();

					if (operation instanceof LibraryUpdate || operation instanceof SignOut)
					{
						operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
					}
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _updateDoneHandler =
			new Signal.Handler<Operation<Void>>()
			{
				@Override
				public void onDispatch(Operation<Void> operation)
				{
					// A rebuild is scheduled only when the operation ended without a throwable.
					if (operation.getThrowable() == null)
					{
						updateDisplayableFoliosAsync();
					}
				}
			};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
			new Signal.Handler<Operation<FolioDownloadProgress>>()
			{
				@Override
				public void onDispatch(Operation<FolioDownloadProgress> operation)
				{
				}
			};

	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler =
			new Signal.Handler<Operation<Void>>()
			{
				@Override
				public void onDispatch(Operation<Void> operation)
				{
				}
			};

	private final Signal.Handler<List<Operation<?>>> _operationAddedHandler =
			new Signal.Handler<List<Operation<?>>>()
			{
				@Override
				public void onDispatch(List<Operation<?>> operations)
				{
					// Only the first operation in the list is looked at; an empty list would make
					// get(0) throw.
					Operation operation = operations.get(0);
					if (operation != null)
					{
						if (operation instanceof FolioDownload)
						{
							FolioDownload folioDownload = (FolioDownload) operation;
							// Each FolioDownload and each FolioArchive that is added gets the
							// matching handler on its removed signal.
							folioDownload.getRemovedSignal().add(_folioDownloadDoneHandler);
						}
						else if (operation instanceof FolioArchive)
						{
							FolioArchive folioArchive = (FolioArchive) operation;
							folioArchive.getRemovedSignal().add(_folioArchiveDoneHandler);
						}
					}
				}
			};

	/**
	 * Sorts by date, newest first, with null dates placed before any date. Ties are broken by
	 * magazine title and then by folio number, both case-insensitive and with nulls first, and
	 * finally stage folios come before the others.
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
	{
		@Override
		public int compare(Folio lhs, Folio rhs)
		{
			Date dateLhs = lhs.getDate();
			Date dateRhs = rhs.getDate();

			// Date is our main sort key. Handle null dates just incase.
			int retVal;
			if (dateLhs == null && dateRhs == null)
			{
				retVal = 0;
			}
			else if (dateLhs == null)
			{
				// A null date on the left sorts before any real date, so folios without a date
				// appear at the top.
				retVal = -1;
			}
			else if (dateRhs == null)
			{
				retVal = 1;
			}
			else
			{
				// Reverse this so most recent dates are first.
				retVal = -dateLhs.compareTo(dateRhs);
			}

			// If we have matching dates then sort by magazine title.
			if (retVal == 0)
			{
				String titleLhs = lhs.getMagazineTitle();
				String titleRhs = rhs.getMagazineTitle();

				if (titleLhs == null && titleRhs == null)
				{
					retVal = 0;
				}
				else if (titleLhs == null)
				{
					retVal = -1;
				}
				else if (titleRhs == null)
				{
					retVal = 1;
				}
				else
				{
					// compareToIgnoreCase makes "menu" and "Menu" tie, so the folio number decides
					// their order.
					retVal = titleLhs.compareToIgnoreCase(titleRhs);
				}

				// If titles match sort by folio number.
				if (retVal == 0)
				{
					String numberLhs = lhs.getFolioNumber();
					String numberRhs = rhs.getFolioNumber();

					if (numberLhs == null && numberRhs == null)
					{
						retVal = 0;
					}
					else if (numberLhs == null)
					{
						retVal = -1;
					}
					else if (numberRhs == null)
					{
						retVal = 1;
					}
					else
					{
						retVal = numberLhs.compareToIgnoreCase(numberRhs);
					}
				}

				// If still equal then sort stage folios first.
				if (retVal == 0)
				{
					Boolean isStageLhs = lhs.isStage();
					Boolean isStageRhs = rhs.isStage();
					// The right side is compared against the left so that stage comes first. If
					// lhs is stage and rhs is not, false.compareTo(true) is -1, so lhs sorts
					// earlier.
					retVal = isStageRhs.compareTo(isStageLhs);
				}
			}

			return retVal;
		}
	};
}

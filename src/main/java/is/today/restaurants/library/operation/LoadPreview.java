/*
 * Runs as a background Operation that makes sure a folio's library preview image is in the image
 * loader's disc cache, downloading it synchronously when the cached file is missing. postConstruct
 * registers the operation with the folio after the base class has set up its signals and manager
 * registration. doWork resolves the URL through the distribution service and records the cache
 * file's path, which callers read through getPreviewImagePath after completion.
 */
package is.today.restaurants.library.operation;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Operation to ensure that a preview image for the given {@code Folio} is on
 * disk and ready.
 */
public class LoadPreview extends Operation<Void>
{
	/*************************************************************************
	 * Instance Variables
	 *************************************************************************/

	@Inject
	LibraryModel			_libraryModel;
	@Inject
	FolioViewUtils			_folioViewUtils;
	@Inject
	DistributionService		_distributionService;
	@Inject
	ImageLoader				_imageloader;
	private Folio			_folio;
	private Orientation		_orientation;
	private String			_previewImageURL;

	/*************************************************************************
	 * Initialization
	 *************************************************************************/

	/**
	 * Creates an instance of the {@code LoadPreview} class
	 * 
	 * @param folio the folio whose preview image should be loaded
	 * @param orientation the orientation of the preview image
	 */
	protected LoadPreview(Folio folio, Orientation orientation, int width, int height)
	{
		// false marks this operation as not changing content state.
		super(false);
		_folio = folio;
		_orientation = orientation;
		// If members are injected later, the injected ImageLoader replaces this one.
		_imageloader = ImageLoader.getInstance();
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// This must come after super.postConstruct. triggerCompletion calls the owner's
		// operationComplete, so the folio has to be set as owner before the operation finishes.
		setOwner(_folio);
	}

	/*************************************************************************
	 * Inherited Operation Methods
	 *************************************************************************/

	@Override
	protected void doWork() throws Throwable
	{
		String imageUrl = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		// The cache file is looked up even when nothing is cached, and whether it exists decides
		// if a download is needed.
		File f = _imageloader.getDiscCache().get(imageUrl);
		if (!f.exists())
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os.Process.myTid(), _folio.getId());
			Bitmap result = _imageloader.loadImageSync(imageUrl);
			if (result == null)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", android.os.Process.myTid(), _folio.getId());
				// Operation.run catches this, stores it as the throwable and sets the state to
				// FAILED.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
			else
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android.os.Process.myTid(), _folio.getId());
		}
		// Reached after a cache hit or a successful download, and until then getPreviewImagePath
		// returns null.
		_previewImageURL = f.getAbsolutePath();

	}

	public String getPreviewImagePath()
	{
		return _previewImageURL;
	}
}

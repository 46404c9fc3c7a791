/*
 * Walks a folio's overlays, downloads each asset whose URI has a file scheme, and keeps a running
 * count of bytes downloaded. handleOverlays dispatches on the overlay type. Multi-state and
 * scrollable-frame overlays call back into it for their portrait and landscape children. Every
 * asset URI ends in handleOverlayAssetUri, which calls InstantViewingUtils.backgroundDownloadAsset
 * and adds the returned count to the shared counter. Callers set the counter's start with
 * initBackgroundDownload or resetProgress before walking the overlays. The previous-block value is
 * only stored and cleared here.
 */
package is.today.restaurants.instantviewing;

import android.net.Uri;

import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.AudioOverlay;
import is.today.restaurants.foliomodel.ButtonOverlay;
import is.today.restaurants.foliomodel.HyperlinkOverlay;
import is.today.restaurants.foliomodel.ImageOverlay;
import is.today.restaurants.foliomodel.ImagePanOverlay;
import is.today.restaurants.foliomodel.ImageSequenceOverlay;
import is.today.restaurants.foliomodel.MultiStateOverlay;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.ScrollableFrameOverlay;
import is.today.restaurants.foliomodel.VideoOverlay;
import is.today.restaurants.foliomodel.WebviewOverlay;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.model.Folio;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InstantDownloadUtils
{
	@Inject
	InstantViewingUtils _instantViewingUtils;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FileUtils _fileUtils;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	SignalFactory _signalFactory;

	/**
	 * Starting byte count used by initBackgroundDownload when the overlay offset is not below the
	 * folio size.
	 */
	public final long BLOCKSIZE = 30000L;
	private long _bytesDownloaded = 0L;
	private long _previousBlock = 0L;

	public void initBackgroundDownload(long overlayOffset, long folioSize)
	{
		// For example, offset 10000 and size 40000 start the count at 10000, while offset 50000
		// and size 40000 start it at BLOCKSIZE, 30000.
		long startAt = folioSize <= overlayOffset ? BLOCKSIZE : overlayOffset;
		resetProgress(startAt);
	}

	public void resetProgress(long startAt)
	{
		_bytesDownloaded = startAt;
		// A reset always clears the previous block, whatever start value is given.
		_previousBlock = 0L;
	}

	public void incBytesDownloaded(long bytesDownloaded)
	{
		_bytesDownloaded += bytesDownloaded;
	}

	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}

	public void setPreviousBlock(long previousBlock)
	{
		_previousBlock = previousBlock;
	}

	public long getPreviousBlock()
	{
		return _previousBlock;
	}

	/**
	 * An overlay of any type not listed, or a null overlay, fails every instanceof test and
	 * returns true with nothing downloaded. A false result means at least one asset download
	 * reported a negative count, but the remaining assets are still visited.
	 */
	public boolean handleOverlays(Folio folio, Overlay overlay)
	{
		boolean result = true;
		if (overlay instanceof ImageOverlay)
		{
			result = handleImageOverlay(folio, (ImageOverlay) overlay);
		}
		else if (overlay instanceof AudioOverlay)
		{
			result = handleAudioOverlay(folio, (AudioOverlay) overlay);
		}
		else if (overlay instanceof VideoOverlay)
		{
			result = handleVideoOverlay(folio, (VideoOverlay) overlay);
		}
		else if (overlay instanceof ButtonOverlay)
		{
			result = handleButtonOverlay(folio, (ButtonOverlay) overlay);
		}
		else if (overlay instanceof HyperlinkOverlay)
		{
			result = handleHyperlinkOverlay(folio, (HyperlinkOverlay) overlay);
		}
		else if (overlay instanceof WebviewOverlay)
		{
			result = handleWebviewOverlay(folio, (WebviewOverlay) overlay);
		}
		else if (overlay instanceof MultiStateOverlay)
		{
			result = handleMultiStateOverlay(folio, (MultiStateOverlay) overlay);
		}
		else if (overlay instanceof ScrollableFrameOverlay)
		{
			result = handleScrollableFrameOverlay(folio, (ScrollableFrameOverlay) overlay);
		}
		else if (overlay instanceof ImagePanOverlay)
		{
			result = handleImagePanOverlay(folio, (ImagePanOverlay) overlay);
		}
		else if (overlay instanceof ImageSequenceOverlay)
		{
			result = handleImageSequenceOverlay(folio, (ImageSequenceOverlay) overlay);
		}
		return result;
	}

	private boolean handleImageOverlay(Folio folio, ImageOverlay overlay)
	{
		return handleAssets(folio, overlay.portraitAsset, overlay.portraitPdfThumbnail, overlay.landscapeAsset, overlay.landscapePdfThumbnail);
	}

	private boolean handleAudioOverlay(Folio folio, AudioOverlay overlay)
	{
		// The &= operator evaluates both sides, so every asset list is still downloaded after an
		// earlier failure.
		boolean result = handleOverlayAssetUri(folio, overlay.uri);
		result &= handleAssets(folio, overlay.portraitPlayAssets);
		result &= handleAssets(folio, overlay.portraitPauseAssets);
		result &= handleAssets(folio, overlay.landscapePlayAssets);
		result &= handleAssets(folio, overlay.landscapePauseAssets);
		return result;
	}

	private boolean handleVideoOverlay(Folio folio, VideoOverlay overlay)
	{
		return handleOverlayAssetUri(folio, overlay.uri);
	}

	private boolean handleButtonOverlay(Folio folio, ButtonOverlay overlay)
	{
		return handleAssets(folio, overlay.portraitDisabledAsset, overlay.portraitDownAsset, overlay.portraitNormalAsset, overlay.portraitSelectedAsset, overlay.landscapeDisabledAsset, overlay.landscapeDownAsset, overlay.landscapeNormalAsset, overlay.landscapeSelectedAsset);
	}

	private boolean handleHyperlinkOverlay(Folio folio, HyperlinkOverlay overlay)
	{
		boolean result = handleOverlayAssetUri(folio, overlay.uri);
		// The download call comes before && so that it runs even when result is already false.
		// Swapping the operands would skip the remaining URIs after a failure.
		result = handleOverlayAssetUri(folio, overlay.downStateAssetUri) && result;
		result = handleOverlayAssetUri(folio, overlay.upStateAssetUri) && result;
		return result;
	}

	private boolean handleWebviewOverlay(Folio folio, WebviewOverlay overlay)
	{
		return handleOverlayAssetUri(folio, overlay.uri);
	}

	private boolean handleMultiStateOverlay(Folio folio, MultiStateOverlay overlay)
	{
		boolean result = true;
		// The state map's values are copied into a list before iterating. A failure in any child
		// marks the whole overlay false without stopping the loop.
		List<MultiStateOverlay.State> states = new ArrayList<>();
		if (!overlay.states.isEmpty())
		{
			states.addAll(overlay.states.values());
			for (MultiStateOverlay.State state : states)
			{
				if (!state.portraitChildren.isEmpty())
				{
					for (Overlay child : state.portraitChildren)
					{
						if (!handleOverlays(folio, child))
						{
							result = false;
						}
					}
				}
				if (!state.landscapeChildren.isEmpty())
				{
					for (Overlay child : state.landscapeChildren)
					{
						if (!handleOverlays(folio, child))
						{
							result = false;
						}
					}
				}
			}
		}
		return result;
	}

	private boolean handleScrollableFrameOverlay(Folio folio, ScrollableFrameOverlay overlay)
	{
		boolean result = true;
		if (!overlay.portraitChildren.isEmpty())
		{
			for (Overlay child : overlay.portraitChildren)
			{
				// Each child goes back through handleOverlays, so nested containers are walked
				// recursively.
				if (!handleOverlays(folio, child))
				{
					result = false;
				}
			}
		}
		if (!overlay.landscapeChildren.isEmpty())
		{
			for (Overlay child : overlay.landscapeChildren)
			{
				if (!handleOverlays(folio, child))
				{
					result = false;
				}
			}
		}
		return result;
	}

	private boolean handleImagePanOverlay(Folio folio, ImagePanOverlay overlay)
	{
		return handleAssets(folio, overlay.portraitAsset, overlay.landscapeAsset);
	}

	private boolean handleImageSequenceOverlay(Folio folio, ImageSequenceOverlay overlay)
	{
		boolean result = handleAssets(folio, overlay.portraitAssets);
		result &= handleAssets(folio, overlay.landscapeAssets);
		return result;
	}

	/**
	 * A null array and null entries are skipped and count as success. For example, an image
	 * overlay with no PDF thumbnails downloads only its two assets.
	 */
	private boolean handleAssets(Folio folio, Asset... assets)
	{
		boolean result = true;
		if (assets != null)
		{
			for (Asset asset : assets)
			{
				if (asset != null)
				{
					// The call is placed before && so that every asset is attempted.
					result = handleOverlayAssetUri(folio, asset.uri) && result;
				}
			}
		}
		return result;
	}

	private boolean handleAssets(Folio folio, List<Asset> assets)
	{
		boolean result = true;
		if (assets != null)
		{
			for (Asset asset : assets)
			{
				if (asset != null)
				{
					result = handleOverlayAssetUri(folio, asset.uri) && result;
				}
			}
		}
		return result;
	}

	private boolean handleOverlayAssetUri(Folio folio, Uri uri)
	{
		boolean result = true;
		// Only a URI whose scheme is "file", in any letter case (for example "FILE"), is
		// downloaded. A null URI or any other scheme counts as success and leaves the counter
		// unchanged.
		if (uri != null && uri.getScheme() != null && uri.getScheme().toLowerCase().contentEquals("file"))
		{
			long bytesRead = _instantViewingUtils.backgroundDownloadAsset(folio, uri.getPath());
			// A negative count marks failure and is not added, so the counter grows only by
			// successful reads.
			if (bytesRead < 0L)
			{
				result = false;
			}
			else
			{
				_bytesDownloaded += bytesRead;
			}
		}
		return result;
	}
}

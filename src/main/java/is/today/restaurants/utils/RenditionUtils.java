/*
 * Picks one folio rendition per issue for the current device. filterFolioByRenditions groups
 * descriptors by issue, or by issue and subpath for stages. When two share a key it prefers a
 * viewable one; otherwise compareFolioRenditions ranks them by exact display match, then by being
 * at least as large as the display, then by letterbox area, and last by pixel count. Each ranking
 * helper reads the folio's target dimensions and supported orientations and returns a map that
 * always holds both PORTRAIT and LANDSCAPE keys, so callers can sum or look up either without null
 * checks.
 */
package is.today.restaurants.utils;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.foliomodel.TargetDimension;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Orientation;
import is.today.restaurants.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils
{
	/*
	 * Injected dependencies.
	 */
	
	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject FolioDescriptorUtils _folioDescriptorUtils;
	
	// CONSTRUCTOR --------------------------------------------------------------------------------
	
	@Inject
	public RenditionUtils()
	{
	}
	
	// PUBLIC -------------------------------------------------------------------------------------
	
	/**
	 * Keeps one rendition per issue (per issue and subpath for stages), preferring a viewable
	 * rendition and otherwise the one that best fits the current display space.
	 * 
	 * @return the selected renditions
	 */
	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios)
	{
		// Holds the current winner per key. A later folio only replaces it by the rules below, so
		// the result has one entry per distinct key.
		Map<String, FolioDescriptor> descriptorsByIssueId = new HashMap<String, FolioDescriptor>();
		// The display spaces and default orientation are read once, so every comparison in this
		// pass uses the same values.
		Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
		Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
		
		for (FolioDescriptor folio : folios)
		{
			String issueId = folio.issueId;
			
			// Stages are keyed by their issue ID and subpath.
			if (_folioDescriptorUtils.isStage(folio))
			{
				// Example: "{issueId}_{subpath}"
				issueId = issueId + "_" + folio.subpath;
			}
			
			// The first folio seen for a key is stored as the provisional winner.
			FolioDescriptor firstFolio = descriptorsByIssueId.get(issueId);
			if (firstFolio == null)
			{
				descriptorsByIssueId.put(issueId, folio);
			}
			else
			{
				// A viewable rendition is preferred over any non-viewable one.
				if (_folioDescriptorUtils.isViewable(firstFolio))
				{
					// Nothing to do here. firstFolio is already the correct placeholder.
				}
				else if (_folioDescriptorUtils.isViewable(folio))
				{
					// folio is the correct issue placeholder! Swap it in.
					descriptorsByIssueId.put(issueId, folio);
				}
				else
				{
					// Neither folio is viewable here; a positive result means the new folio fits
					// the display better than the stored one.
					int folioRenditionComparison = compareFolioRenditions(folio,
							firstFolio, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
					
					if (folioRenditionComparison > 0)
					{
						// We have a more relevant folio.
						descriptorsByIssueId.put(issueId, folio);
					}
					else if (folioRenditionComparison == 0)
					{
						// We have equally matching folios. Resolve the tie via picking the oldest one.
						Date date1 = folio.date;
						// The new folio wins the tie only if it has a date and the stored one has
						// none or a later one. If neither has a date, or the dates are equal, the
						// stored folio stays, so input order decides.
						Date date2 = firstFolio.date;
						if ((date1 != null && (date2 == null)) ||
								(date1 != null && date2 != null && (date1.before(date2))))
						{
							descriptorsByIssueId.put(issueId, folio);
						}
					}
				}
			}
		}
		
		// The order follows HashMap iteration, not input order; an empty input gives an empty
		// list.
		return new ArrayList<FolioDescriptor>(descriptorsByIssueId.values());
	}
	
	// PROTECTED ----------------------------------------------------------------------------------
	
	/**
	 * Returns the number of pixels of the folio's target dimensions.
	 * 
	 * @param folio
	 * @return
	 */
	protected Integer getFolioPixelCount(FolioDescriptor folio)
	{
		TargetDimension targetDimension = folio.targetDimensions;
		
		// The int product of the two target sides, for example 768 x 1024 gives 786432.
		// targetDimensions must be non-null.
		return targetDimension.narrowDimension * targetDimension.wideDimension;
	}
	
	/**
	 * Scores each orientation 1 when the folio supports it and its target is at least as large as
	 * that display space on both sides, and 0 otherwise. Portrait compares the narrow side to the
	 * display width and the wide side to its height; landscape pairs narrow with height and wide
	 * with width. A null supported-orientation result counts as both.
	 */
	protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio,
			Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace)
	{
		Map<Orientation, Integer> matchDisplaySpace = new HashMap<Orientation, Integer>();
		matchDisplaySpace.put(Orientation.LANDSCAPE, 0);
		matchDisplaySpace.put(Orientation.PORTRAIT, 0);
		SupportedOrientations supOrientation = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		
		TargetDimension targetDimension = folio.targetDimensions;
		
		if ((supOrientation == null || supOrientation == SupportedOrientations.BOTH || supOrientation == SupportedOrientations.PORTRAIT_ONLY) &&
				(targetDimension.narrowDimension >= portraitDisplaySpace.width &&
				targetDimension.wideDimension >= portraitDisplaySpace.height)
			)
		{
			matchDisplaySpace.put(Orientation.PORTRAIT, 1);
		}
		
		if ((supOrientation == null || supOrientation == SupportedOrientations.BOTH || supOrientation == SupportedOrientations.LANDSCAPE_ONLY) &&
				(targetDimension.narrowDimension >= landscapeDisplaySpace.height &&
				targetDimension.wideDimension >= landscapeDisplaySpace.width)
			)
		{	
			matchDisplaySpace.put(Orientation.LANDSCAPE, 1);
		}

		return matchDisplaySpace;
	}
	
	/**
	 * Returns the display area left uncovered when the folio is scaled, keeping its aspect ratio,
	 * to fit each display space. Orientations the folio does not support keep Integer.MAX_VALUE,
	 * so they lose wherever a lower value is better.
	 */
	protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folio,
			Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace)
	{
		Map<Orientation, Integer> letterBoxArea = new HashMap<Orientation, Integer>();
		letterBoxArea.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		letterBoxArea.put(Orientation.PORTRAIT, Integer.MAX_VALUE);
		
		SupportedOrientations supOrientation = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension targetDimension = folio.targetDimensions;
		
		if (supOrientation == null || supOrientation == SupportedOrientations.BOTH ||
				supOrientation == SupportedOrientations.PORTRAIT_ONLY)
		{
			int portraitArea;
			// This is the width the folio would take if scaled to the full display height.
			// Example: a display of 800x1280 and a target of 768x1024 give 1280*768/1024 = 960.
			float scaledHeight = (float) portraitDisplaySpace.height * (float) targetDimension.narrowDimension /
					(float) targetDimension.wideDimension;
			
			// The folio is too wide, so it is fitted to the display width instead. In the example
			// 800*1024/768 truncates to 1066, leaving 800*(1280-1066) = 171200 pixels of
			// letterbox.
			if ((int) scaledHeight > portraitDisplaySpace.width)
			{
				float scaledWidth = (float) portraitDisplaySpace.width * (float) targetDimension.wideDimension /
						(float) targetDimension.narrowDimension;
				
				portraitArea = portraitDisplaySpace.width * (portraitDisplaySpace.height - (int) scaledWidth);
			}
			else
			{
				// The folio fits by height, so the bars are the unused width times the full
				// height.
				portraitArea = portraitDisplaySpace.height * (portraitDisplaySpace.width - (int) scaledHeight);
			}
			
			letterBoxArea.put(Orientation.PORTRAIT, portraitArea);
		}
		
		if (supOrientation == null || supOrientation == SupportedOrientations.BOTH ||
				supOrientation == SupportedOrientations.LANDSCAPE_ONLY)
		{		
			int landscapeArea;
			// Landscape uses the same scheme, with the wide side along the display width. For
			// example a 1280x800 space and a 768x1024 target give 800*1024/768 = 1066, which fits,
			// so the area is 800*(1280-1066) = 171200.
			float scaledHeight = (float) landscapeDisplaySpace.height * (float) targetDimension.wideDimension /
					(float) targetDimension.narrowDimension;
			
			if ((int) scaledHeight > landscapeDisplaySpace.width)
			{
				float scaledWidth = (float) landscapeDisplaySpace.width * (float) targetDimension.narrowDimension /
						(float) targetDimension.wideDimension;
				
				landscapeArea = landscapeDisplaySpace.width * (landscapeDisplaySpace.height - (int) scaledWidth);
			}
			else
			{
				landscapeArea = landscapeDisplaySpace.height * (landscapeDisplaySpace.width - (int) scaledHeight);
			}
			
			letterBoxArea.put(Orientation.LANDSCAPE, landscapeArea);
		}
		
		return letterBoxArea;
	}
	
	/**
	 * Scores each orientation by an exact match of the target to that display space: 2 for a match
	 * in the default orientation, 1 for a match in the other, and 0 otherwise. Example: a folio
	 * supporting both orientations whose target equals the portrait space, with the landscape
	 * space its transpose and portrait as default, scores 2 + 1 = 3.
	 */
	protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folio,
			Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace,
			Orientation defaultOrientation)
	{
		Map<Orientation, Integer> matchDisplaySpace = new HashMap<Orientation, Integer>();
		matchDisplaySpace.put(Orientation.LANDSCAPE, 0);
		matchDisplaySpace.put(Orientation.PORTRAIT, 0);
		SupportedOrientations supOrientation = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		
		TargetDimension targetDimension = folio.targetDimensions;
		
		if ((supOrientation == null || supOrientation == SupportedOrientations.BOTH || supOrientation == SupportedOrientations.PORTRAIT_ONLY) &&
				(targetDimension.narrowDimension == portraitDisplaySpace.width &&
				targetDimension.wideDimension == portraitDisplaySpace.height)
			)
		{
			// If there is an exact match we want to pick that without any question.
			if (defaultOrientation == Orientation.PORTRAIT)
			{
				matchDisplaySpace.put(Orientation.PORTRAIT, 2);
			}
			else
			{
				matchDisplaySpace.put(Orientation.PORTRAIT, 1);
			}
		}
		
		if ((supOrientation == null || supOrientation == SupportedOrientations.BOTH || supOrientation == SupportedOrientations.LANDSCAPE_ONLY) &&
				(targetDimension.narrowDimension == landscapeDisplaySpace.height &&
				targetDimension.wideDimension == landscapeDisplaySpace.width)
			)
		{	
			// If there is an exact match we want to pick that without any question.
			if (defaultOrientation == Orientation.LANDSCAPE)
			{
				matchDisplaySpace.put(Orientation.LANDSCAPE, 2);
			}
			else
			{
				matchDisplaySpace.put(Orientation.LANDSCAPE, 1);
			}
		}

		return matchDisplaySpace;
	}
	
	/**
	 * Orders two folio renditions; a positive result means folio1 is the better fit.
	 * 
	 * The decision criteria are, each one breaking ties of the previous:
	 * - Exactly matches the display space, preferring the device's default orientation
	 * - Is larger than the display space
	 * - Lowest letterboxing area
	 * - Highest target pixel count
	 */
	protected int compareFolioRenditions(FolioDescriptor folio1, FolioDescriptor folio2,
			Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace,
			Orientation defaultOrientation)
	{
		// This stays 0 when the folios are equal on every criterion that is reached.
		int folioRenditionComparison = 0;
		Map<Orientation, Integer> previousMatchDisplaySpace =
				matchDisplaySpace(folio1, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
		Integer firstMatchSpaceScore = previousMatchDisplaySpace.get(Orientation.PORTRAIT) +
				previousMatchDisplaySpace.get(Orientation.LANDSCAPE);
		
		Map<Orientation, Integer> matchDisplaySpace =
				matchDisplaySpace(folio2, portraitDisplaySpace, landscapeDisplaySpace, defaultOrientation);
		Integer secondMatchSpaceScore = matchDisplaySpace.get(Orientation.PORTRAIT) +
				matchDisplaySpace.get(Orientation.LANDSCAPE);
		
		// Exact matches settle it. If either folio has any, the higher summed score wins and the
		// later criteria are skipped.
		if (firstMatchSpaceScore > 0 || secondMatchSpaceScore > 0)
		{
			folioRenditionComparison = firstMatchSpaceScore.compareTo(secondMatchSpaceScore);
		}
		else
		{
			Map<Orientation, Integer> previousLargerDisplaySpace =
					largerThanDisplaySpace(folio1, portraitDisplaySpace, landscapeDisplaySpace);
			Integer firstLargerSpaceScore = previousLargerDisplaySpace.get(Orientation.PORTRAIT) +
					previousLargerDisplaySpace.get(Orientation.LANDSCAPE);
			
			Map<Orientation, Integer> largerDisplaySpace =
					largerThanDisplaySpace(folio2, portraitDisplaySpace, landscapeDisplaySpace);
			Integer secondLargerSpaceScore = largerDisplaySpace.get(Orientation.PORTRAIT) +
					largerDisplaySpace.get(Orientation.LANDSCAPE);
			
			// A zero product means at least one of the folios is not larger than the display in
			// any orientation.
			if (firstLargerSpaceScore * secondLargerSpaceScore == 0)
			{
				// If one folio is larger somewhere and the other is not, the larger one wins. When
				// both score 0, the bigger pixel count decides.
				if (firstLargerSpaceScore != secondLargerSpaceScore)
				{
					folioRenditionComparison = firstLargerSpaceScore.compareTo(secondLargerSpaceScore);
				}
				else
				{
					// Pick the folio that has the highest pixel count.
					folioRenditionComparison = getFolioPixelCount(folio1).compareTo(getFolioPixelCount(folio2));
				}
			}
			else
			{
				// Pick the folio that fits in the screen orientation
				// best and other orientation second best.
				Map<Orientation, Integer> firstLetterBoxArea =
						getFolioLetterBoxArea(folio1, portraitDisplaySpace, landscapeDisplaySpace);
				Integer firstLetterBoxAreaDefaultOr = firstLetterBoxArea.get(defaultOrientation);
				Map<Orientation, Integer> secondLetterBoxArea =
						getFolioLetterBoxArea(folio2, portraitDisplaySpace, landscapeDisplaySpace);
				// The result is negated so that a smaller letterbox area in the default
				// orientation makes the result positive for folio1.
				folioRenditionComparison = -1 * firstLetterBoxAreaDefaultOr.compareTo(
						secondLetterBoxArea.get(defaultOrientation));
				
				if (folioRenditionComparison == 0)
				{
					Orientation nonPrimaryOrientation;
					if (defaultOrientation == Orientation.PORTRAIT)
					{
						nonPrimaryOrientation = Orientation.LANDSCAPE;
					}
					else
					{
						nonPrimaryOrientation = Orientation.PORTRAIT;
					}
					
					// The folios are equal in the default orientation, so the other orientation's
					// letterbox area breaks the tie the same way. If that is also equal, the
					// result is 0.
					folioRenditionComparison = -1 * firstLetterBoxArea.get(nonPrimaryOrientation).compareTo(
							secondLetterBoxArea.get(nonPrimaryOrientation));
				}
			}
		}
		
		return folioRenditionComparison;
	}
}

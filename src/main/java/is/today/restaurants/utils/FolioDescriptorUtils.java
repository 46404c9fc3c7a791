package is.today.restaurants.utils;

import com.google.common.base.Strings;

import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {
	@Inject LibraryModel _libraryModel;
	
	@Inject
	public FolioDescriptorUtils() { }

	/**
	 * Determines supported orientations by going over descriptor's articles and applying {@link SupportedOrientations#lowestCommonSupportedOrientation(SupportedOrientations, SupportedOrientations)}.
	 * @param descriptor {@link FolioDescriptor}
	 * @return {@link SupportedOrientations}
	 */
	public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor descriptor) {
		// Returns null when the descriptor has no articles.
		SupportedOrientations supported = null;
		
		if (!descriptor.articleDescriptors.isEmpty()) {
			// Seeds the result with the first article's orientations, which may be null. The loop
			// then visits the first article again, combining it with itself.
			supported = descriptor.articleDescriptors.get(0).orientations;
			for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
				if (articleDescriptor.orientations != null) {
					supported = SupportedOrientations.lowestCommonSupportedOrientation(supported, articleDescriptor.orientations);
					// NONE ends the scan, so later articles are not consulted.
					if (supported == SupportedOrientations.NONE) {
						break;
					}
				}
			}
		}
		
		return supported;
	}
	
	/**
	 * Determines whether folio is viewable or not by checking if it is available on the device
	 * @param descriptor the {@link FolioDescriptor} to check if it is viewable
	 * @return boolean to indicate whether the folio is viewable.
	 */
	public boolean isViewable(FolioDescriptor descriptor) {
		// A folio id absent from the library model counts as not viewable.
		Folio folio = (Folio) _libraryModel.getFolios().get(descriptor.id);
		return folio == null ? false : folio.isViewable();
	}
	
	/**
	 * Returns true if {@link FolioDescriptor} is stage folio 
	 */
	public boolean isStage(FolioDescriptor descriptor){
			// A stage folio is one with a non-null, non-empty subpath.
			return !Strings.isNullOrEmpty(descriptor.subpath); 
		}

}

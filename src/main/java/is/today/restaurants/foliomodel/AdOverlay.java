package is.today.restaurants.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The keyword sets drop duplicates and keep first-insertion order.
 */
public class AdOverlay extends Overlay {
	/**
	 * The ad provider for this ad.
	 */
	public String provider = "";

	/**
	 * The slot name to be used when looking up the ad.
	 */
	public String slotName = "";

	/**
	 * The set of keywords to pass to the ad provider.
	 */
	public Set<String> keywords = new LinkedHashSet<String>();

	/**
	 * The set of blocking keywords to pass to the ad provider.
	 */
	public Set<String> blockingKeywords = new LinkedHashSet<String>();

	/**
	 * Insertion order is kept; putting an existing key again replaces its value but keeps its
	 * original position.
	 */
	public Map<String, String> keyValues = new LinkedHashMap<String, String>();

	public AdOverlay(final String id) {
		super(id);
	}
}

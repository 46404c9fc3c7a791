package is.today.restaurants.foliomodel;

import android.graphics.Rect;

/**
 * The id is stored as given; both bounds stay null until assigned.
 */
public abstract class Overlay {
	/**
	 * The identifier of this overlay.
	 */
	public String id;
	public Rect portraitBounds;
	public Rect landscapeBounds;

	/**
	 * The content description of this overlay, used for automation.
	 */
	public String contentDescriptionForAutomation;

	protected Overlay(final String identifier) {
		this.id = identifier;
	}
}

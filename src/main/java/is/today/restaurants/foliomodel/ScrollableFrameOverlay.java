/*
 * Bindable overlay for a scrollable frame. Its portrait and landscape child lists are created
 * empty by the constructor. Scrolling in both directions is off and scroll indicators are on by
 * default.
 */
package is.today.restaurants.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
	public boolean showScrollIndicators = true;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	public final List<Overlay> portraitChildren;
	public final List<Overlay> landscapeChildren;
	/**
	 * These three-level overlay arrays, one per orientation, stay null until assigned.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	/**
	 * Both scrollable bounds default to null and are not set by the constructor.
	 */
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;

	public ScrollableFrameOverlay(final String id) {
		super(id);

		this.portraitChildren = new ArrayList<Overlay>();
		this.landscapeChildren = new ArrayList<Overlay>();
	}
}

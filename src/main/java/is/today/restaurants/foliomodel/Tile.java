package is.today.restaurants.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from overlays, every field is stored as given, with no null checks.
 */
public class Tile {
	/**
	 * The zero-based index of the tile.
	 */
	public final int index;
	
	/**
	 * The tile's content.
	 */
	public final Asset content;

	/**
	 * The tile's bounds. 
	 */
	public final Rect bounds;

	/**
	 * The tile's thumbnail.
	 */
	public final Asset browseThumbnail;

	/**
	 * The thumbnail used to represent this tile in the scrubber.
	 */
	public final Asset scrubberThumbnail;
	
	/**
	 * The overlays associated with this tile.
	 */
	public final List<Overlay> overlays;
	
	public Tile(final int index, final Asset content, final Rect bounds,
            final Asset browseThumbnail, final Asset scrubberThumbnail) {
		
	    // Final and created empty; callers add overlays rather than replacing the list.
	    this.overlays = new ArrayList<Overlay>();
		
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;        
	}
}

/*
 * Holds the parsed settings of a slideshow overlay: cross-fade, auto-play, loop and gesture
 * options, portrait and landscape asset maps whose LinkedHashMap type keeps entries in insertion
 * order, and one Layout per orientation. The nested Button and Layout classes are plain holders
 * with public fields and no logic; a Layout pairs a display rectangle with a list of Buttons, and
 * each Button carries its bounds, a target id, default and selected ids and a stop flag.
 */
package is.today.restaurants.foliomodel.parser;

import android.graphics.Rect;

import is.today.restaurants.foliomodel.Asset;
import is.today.restaurants.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
    static final class Button {
        public Rect bounds;
        public String targetId;
        public String defaultId;
        public String selectedId;
        public boolean stopEnabled;
    }

    /**
     * Neither field is initialized here, so both displayBounds and buttons stay null until
     * assigned.
     */
    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    /**
     * @exclude
     */
    public boolean crossFadeImages = true;

    /**
     * @exclude
     */
    public float crossFadeImageDelay = 0.5f;

    /**
     * @exclude
     */
    public boolean defaultSelected = true;

    /**
     * @exclude
     */
    public boolean autoStart = false;

    /**
     * @exclude
     */
    public float autoStartDelay = 0;

    /**
     * @exclude
     */
    public int loopCount = -1;

    /**
     * @exclude
     */
    public boolean reverseImageOrder = false;

    /**
     * @exclude
     */
    public boolean tapEnabled = true;

    /**
     * @exclude
     */
    public boolean swipeEnabled = true;

    /**
     * @exclude
     */
    public boolean swipeStop = false;

    /**
     * @exclude
     */
    public LinkedHashMap<String, Asset> portraitAssets;

    /**
     * @exclude
     */
    public LinkedHashMap<String, Asset> landscapeAssets;

    /**
     * @exclude
     */
    public Layout portraitLayout;

    /**
     * @exclude
     */
    public Layout landscapeLayout;

    /**
     * @exclude
     */
    public float autoTransitionDuration = 2.0f;

    /**
     * @exclude
     */
    public boolean autoPlayStopAtLast = false;

    /**
     * @exclude
     */
    public SlideshowOverlay(String id) {
        super(id);
    }
}

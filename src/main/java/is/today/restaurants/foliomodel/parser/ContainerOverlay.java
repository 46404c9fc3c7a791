/*
 * Holds the parsed settings of a container overlay: a layout policy, display and state flags,
 * separate child overlay lists for portrait and landscape, named states mapped to sets of strings,
 * and events. The nested LayoutPolicy enum converts between the "none" and "snap" tokens and its
 * constants. Each collection is final and created empty, so callers fill it in place rather than
 * replacing it. overlayStates is a LinkedHashMap, so iterating it returns state names in the order
 * they were added.
 */
package is.today.restaurants.foliomodel.parser;

import is.today.restaurants.foliomodel.BindableOverlay;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
    enum LayoutPolicy {
        NONE("none"), SNAP("snap");

        private String _name;

        private LayoutPolicy(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }

        /**
         * Matching is exact and case-sensitive; null or an unrecognized token throws
         * IllegalArgumentException.
         */
        static public LayoutPolicy fromString(CharSequence value) {
            if (value != null) {
                for (LayoutPolicy layoutPolicy : values()) {
                    if (layoutPolicy.toString().contentEquals(value)) {
                        return layoutPolicy;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    /**
     * @exclude
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;

    /**
     * @exclude
     */
    public boolean showScrollIndicators = true;

    public boolean hiddenUntilTriggered = false;

    /**
     * @exclude
     */
    public boolean circularViewEnabled = false;

    /**
     * @exclude
     */
    public int stateTransitionDuration = 500;

    /**
     * @exclude
     */
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();

    /**
     * @exclude
     */
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

    /**
     * @exclude
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();

    /**
     * @exclude
     */
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

    /**
     * @exclude
     */
    public String defaultState;

    /**
     * @exclude
     */
    public ContainerOverlay(String id) {
        super(id);
    }
}

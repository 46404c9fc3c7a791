/*
 * Lets an overlay carry out an overlay action for a given event and report how it ended through
 * the delegate: done on completion, cancel to abort.
 */
package is.today.restaurants.content.overlays.binding;

import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.foliomodel.OverlayAction;

public interface IOverlayActionTarget {

    public interface ExecutionDelegate {
        public void done();
        public void cancel();
    }

    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);

}

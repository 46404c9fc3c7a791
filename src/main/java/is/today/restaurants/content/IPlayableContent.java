/*
 * Content that exposes a playback delegate through getPlayDelegate.
 */
package is.today.restaurants.content;

import is.today.restaurants.content.delegates.IPlayable;

public interface IPlayableContent {

    public IPlayable getPlayDelegate();
}

package is.today.restaurants.content;

import android.view.View;

import is.today.restaurants.content.delegates.IContentLifecycle;

/**
 * Basic interface for all content, to ensure
 * we reference by an interface.
 */
public interface IContent {

  /**
   * Returns the delegate that holds this content's ready state, visibility blockers and proximity
   * events.
   */
  public IContentLifecycle getLifecycleDelegate();

  /**
   * Get the view for the interface
   * @return the view showing this content
   */
  public View getView();

  /**
   * Used optionally to configure the view when it is added/removed from the layer stack for rendering so performance can be optimized.
   * Ideally, a view that is not being played, animated or scaled can be rendered to a (GPU) layer to avoid re-rendering the original views to achieve
   * animation, fading, scaling or compositing transformations.
   *
   * @param layerType the requested layer type
   * @return boolean Return whether the rendering hint will be accepted.
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean setLayerType(final int layerType);

  /**
   * Get the estimated size of the view and content consumed within heap memory
   *
   * @param pessimisticMemoryEstimateAssumingLifecycleState The lifecycle state necessary for the pessimistic estimate
   * @return the estimate of the content memory size
   */
  public int getMemoryEstimate(IContentLifecycle.LifecycleState pessimisticMemoryEstimateAssumingLifecycleState);
}

package is.today.restaurants.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding that provides {@link AnalyticsOverlayTrackingMonitor} instances.
 *
 * @see AnalyticsOverlayTrackingMonitor
 * @generated
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
                            implements Provider<AnalyticsOverlayTrackingMonitor>
{
 /** 
  * Constructor 
  *
  */
 public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    super("is.today.restaurants.analytics.AnalyticsOverlayTrackingMonitor", "members/is.today.restaurants.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
 }
  
 /** 
  * Return the new instance 
  *
  */
 @Override public AnalyticsOverlayTrackingMonitor get()  
 {
    return new AnalyticsOverlayTrackingMonitor();
 }
}

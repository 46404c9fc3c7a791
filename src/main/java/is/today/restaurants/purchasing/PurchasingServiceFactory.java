/*
 * Creates the purchasing service for the configured marketplace on first use and caches it; the
 * method is synchronized, so concurrent callers share one instance.
 */
package is.today.restaurants.purchasing;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.model.Marketplace;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {

	@Inject SettingsService _settingsService;
	private PurchasingService enabledPurchasingService = null;

	@Inject public PurchasingServiceFactory() {

	}

	public synchronized PurchasingService getPurchasingService()
	{
		// Once set, the service is kept even if the marketplace setting changes. With a
		// marketplace other than Google or Amazon it stays null, and the check repeats on each
		// call.
		if(enabledPurchasingService == null )
		{
			if(_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_settingsService);
			}
			else if(_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}

		return enabledPurchasingService;
	}
}

/*
 * Passes each activity result to the purchasing service, which is how a blocked
 * GooglePurchasingService purchase gets woken; nothing is forwarded while no marketplace service
 * exists.
 */
package is.today.restaurants.purchasing;

import android.content.Intent;

import is.today.restaurants.utils.DpsFragmentActivity;

import javax.inject.Inject;

public abstract class PurchasingActivity extends DpsFragmentActivity {

	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(_purchasingServiceFactory.getPurchasingService() != null)
		{
			_purchasingServiceFactory.getPurchasingService().handleActivityResult(requestCode, resultCode, data);
		}
	}
}

/*
 * Wraps the system notification service for the app. The manager is looked up once at
 * construction, and builders use the application context. notify and cancel pass the id straight
 * through, so a later notify with the same id replaces that notification.
 */
package is.today.restaurants.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import is.today.restaurants.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
	private NotificationManager _notificationManager = null;

	@Inject
	public NotificationHelper() {
		// Resolved from the application context, so it does not depend on any activity.
		_notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public Notification.Builder getNewBuilder() {
		return new Notification.Builder(MainApplication.getAppContext());
	}

	public void managerNotify(int notificationId, Notification notification) {
		_notificationManager.notify(notificationId, notification);
	}

    public void managerCancel(int notificationId) {
        _notificationManager.cancel(notificationId);
    }
}

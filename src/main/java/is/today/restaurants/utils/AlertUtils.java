/*
 * Builds alert dialogs on the current activity and uses them to ask the user before a download
 * goes ahead on a metered network. warnUserIfMeteredConnectionBeforeDownload reads a stored
 * boolean preference and the network state. If metered use is not allowed and the network is
 * metered, it shows a non-cancelable dialog on the UI thread whose buttons run the positive or
 * negative callback; otherwise it runs the positive callback at once. The @Inject fields must be
 * filled by the container before that method is called.
 */
package is.today.restaurants.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
    @Inject public AlertUtils() { }

    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;

    /**
     * Returns null when no activity is current, since a dialog needs an activity window; callers
     * must check for null, as the metered warning does.
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder result = null;
        if (MainApplication.getCurrentActivity() != null) {
            result = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }
        return result;
    }

    /**
     * positiveRunnable is run on every path that lets the download proceed, so it must be
     * non-null; a null negativeRunnable is skipped. Without a dialog it runs on the caller's
     * thread, with one it runs on the UI thread.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // Defaults to false while the preference has never been set, so the dialog keeps appearing
        // until the user picks the neutral button.
        boolean shouldUseMeteredNetworkConnections = _preferencesService.getBoolean(2131296257, false);
        boolean isOnMeteredNetwork = _networkUtils.isNetworkMetered();

        // Only this combination shows the dialog; an allowed preference or an unmetered network
        // both go straight to positiveRunnable.
        if (!shouldUseMeteredNetworkConnections && isOnMeteredNetwork) {
            // Dialogs must be built and shown on the UI thread, so the whole dialog path is posted
            // there.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder = createAlertBuilder();
                    if (alertBuilder == null) {
                        // With no current activity the user cannot be asked, so the download is
                        // treated as declined.
                        if (negativeRunnable != null) {
                            negativeRunnable.run();
                        }
                        return;
                    }
                    alertBuilder.setTitle(2131296284);
                    alertBuilder.setMessage(2131296285);
                    alertBuilder.setCancelable(false); // By setting this to false, we do not allow the dialog to be cancelled without explicit action from the user.

                    // Proceeds this once without changing the stored preference.
                    alertBuilder.setPositiveButton(2131296261, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    // Stores true in the preference before proceeding, so later calls skip the
                    // dialog and run positiveRunnable directly.
                    alertBuilder.setNeutralButton(2131296263, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            _preferencesService.setBoolean(2131296257, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.setNegativeButton(2131296262, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });

                    alertBuilder.show();
                }
            });
        }
        else {
            positiveRunnable.run();
        }
    }
}

/*
 * Shows a dialog that asks the user to turn usage tracking on or off and stores the answer through
 * PreferencesService. The class is a singleton with injected dependencies, so it keeps one dialog
 * reference across activities and uses it to avoid showing a second prompt while one is still on
 * screen in the same activity.
 */
package is.today.restaurants.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import is.today.restaurants.R;
import is.today.restaurants.utils.AlertUtils;
import is.today.restaurants.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils
{
    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";
    
    private AlertUtils _alertUtils;
    private PreferencesService _preferenceService;
    /**
     * The last prompt shown. It is null until the first prompt is built.
     */
    private AlertDialog _usagePromptDialog;
    
    /*** Inject dependencies. **/
    @Inject
    public TrackerServiceUtils(AlertUtils aAlertUtils, PreferencesService aPreferencesService) 
    {
        _alertUtils = aAlertUtils;
        _preferenceService = aPreferencesService;
    }
    
    public void showEnableUsageTrackerPrompt(Activity aContext)
    {
        // A new prompt is built only when none exists, the last one is no longer showing or it
        // belongs to another activity, so repeated calls do not stack dialogs.
        if ((_usagePromptDialog == null) || (!_usagePromptDialog.isShowing())
                || (_usagePromptDialog.getOwnerActivity() != aContext))
        {
            AlertDialog.Builder lAlertBuilder = _alertUtils.createAlertBuilder();
            // If AlertUtils returns no builder, no prompt is shown and the earlier dialog
            // reference is kept.
            if (lAlertBuilder == null)
            {
                return;
            }
            lAlertBuilder.setTitle(aContext.getResources().getString(R.string.usageTrackerQuestionTitle));
            lAlertBuilder.setMessage(aContext.getResources().getString(R.string.usageTrackerQuestionMessage));
            lAlertBuilder.setPositiveButton(R.string.usageTrackerQuestionPositiveButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int aWhich) 
                {
                    // The positive button stores true and the negative button stores false under
                    // the same preference key.
                    _preferenceService.setBoolean(2131296256, true);
                }
            });
            lAlertBuilder.setNegativeButton(R.string.usageTrackerQuestionNegativeButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int aWhich) 
                {
                    _preferenceService.setBoolean(2131296256, false);
                }
            });
            lAlertBuilder.setIcon(android.R.drawable.ic_dialog_info);
            // show() both shows the dialog and returns it, so the reference is only set once the
            // dialog is visible.
            _usagePromptDialog = lAlertBuilder.show();
            // The owner is set here because the check at the top compares it with the calling
            // activity.
            _usagePromptDialog.setOwnerActivity(aContext);
            // Only taps outside the dialog are stopped from closing it. Whether it can be
            // cancelled in other ways is left unchanged.
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }
}

package is.today.restaurants.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import is.today.restaurants.MainApplication;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.FolioActivity;
import is.today.restaurants.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController {

    @Inject SettingsService _settingsService;

    /**
     * Boxed so that null can mean the auto-open setting has not been read yet.
     */
    private Boolean _autoOpenConfig;

    @Inject
    public FolioOpenController() {
        _autoOpenConfig = null;
    }

    /**
     * Checks if the folio should be opened automatically after download.
     * Requires the auto-open setting to be enabled and {@code Folio.isViewable} to be true.
     * 
     * @param folio
     *            The folio
     */
    public boolean canAutoOpenFolio(Folio folio) {
        // The setting is read once and cached for this singleton's life, so later changes are not
        // picked up. A missing setting counts as false.
        if (_autoOpenConfig == null) {
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
            if (_autoOpenConfig == null) {
                _autoOpenConfig = false;
            }
        }

        // Short-circuits, so isViewable is not called when auto-open is off.
        return _autoOpenConfig && folio.isViewable();
    }

    /**
     * Opens the given downloaded folio.
     * 
     * @param folio
     *            The folio
     */
    public void openFolio(Folio folio) {
        // With no current activity the folio is not opened; only an error is logged and the caller
        // is not told.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity != null) {
            Intent folioViewIntent = new Intent(currentActivity, FolioActivity.class);
            // This overload passes the id under "folioId". The File overload instead passes a file
            // Uri under "folio_dir".
            folioViewIntent.putExtra("folioId", folio.getId());
            folioViewIntent.addFlags(0x00020000); // FLAG_ACTIVITY_REORDER_TO_FRONT
            currentActivity.startActivity(folioViewIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    /**
     * Opens the downloaded folio with the given folio directory.
     * 
     * @param folioDir
     *            The folio directory
     */
    public void openFolio(File folioDir) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if(currentActivity != null) {
            Intent folioViewIntent = new Intent(currentActivity, FolioActivity.class);
            folioViewIntent.putExtra("folio_dir", Uri.fromFile(folioDir));
            folioViewIntent.addFlags(0x00020000); // FLAG_ACTIVITY_REORDER_TO_FRONT
            currentActivity.startActivity(folioViewIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }

    }

}

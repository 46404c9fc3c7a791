/*
 * Audio overlay model with a source URI, an auto-start flag and delay, and a background-playback
 * flag. It also holds play and pause asset lists per orientation, which stay null until assigned.
 */
package is.today.restaurants.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
	public Uri uri;
	
	public boolean autoStart = false;
	
	public int autoStartDelay = 0;
	
	public boolean continuePlayingInBackground = false;
	
	public List<Asset> portraitPlayAssets;
	
	public List<Asset> landscapePlayAssets;
	
	public List<Asset> portraitPauseAssets;
	
	public List<Asset> landscapePauseAssets;
	
	public AudioOverlay(final String id) {
		super(id);
	}
}

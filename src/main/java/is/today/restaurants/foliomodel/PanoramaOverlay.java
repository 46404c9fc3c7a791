/*
 * Panorama overlay model holding view limits, initial rotation and field-of-view bounds. Its
 * portrait and landscape asset arrays have six slots each, which start null.
 */
package is.today.restaurants.foliomodel;

public class PanoramaOverlay extends Overlay {
	public float upLimit = 0.0f;
	public float downLimit = 0.0f;
	public float leftLimit = 0.0f;
	public float rightLimit = 0.0f;
	public float rotX = 0.0f;
	public float rotY = 0.0f;
	public float initialFieldOfView = 55.0f;
	public float minFieldOfView = 0.0f;
	public float maxFieldOfView = 100.0f;
	public boolean useRectilinearFieldOfView = false;
	public Asset[] portraitAssets = new Asset[6];
	public Asset[] landscapeAssets = new Asset[6];
	
	public PanoramaOverlay(final String id) {
		super(id);
	}
}

package is.today.restaurants.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.SupportedOrientations;
import is.today.restaurants.model.Orientation;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the device and this installation: ids and versions, orientation and rotation, memory
 * and display space. It also applies orientation requests to activities.
 */
@Singleton
public class DeviceUtils
{
	// region Fields

	private static final String PREFERENCES_NAME = "device";
	private static final String DEVICE_ID_KEY = "deviceId";
	private static final int BYTES_PER_MEGABYTE = 1024 * 1024;

	private final Context _context;

	private String _deviceId = null;

	// endregion

	@Inject
	public DeviceUtils(Context context)
	{
		_context = context;
	}

	// region Application

	/**
	 * @return the package name.
	 */
	public String getApplicationId()
	{
		return _context.getPackageName();
	}

	/**
	 * @return the manifest's versionName.
	 */
	public String getMarketingVersion()
	{
		return getPackageInfo().versionName;
	}

	/**
	 * @return the versionName with the versionCode, e.g. "1.0 (1)".
	 */
	public String getClientVersion()
	{
		PackageInfo info = getPackageInfo();
		return String.format("%s (%d)", info.versionName, info.versionCode);
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The running app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}

	// endregion

	// region Device

	/**
	 * @return the device's ANDROID_ID, or, where there is none, an id made once and kept in the
	 *         preferences.
	 */
	public synchronized String getDeviceId()
	{
		if (_deviceId == null)
		{
			_deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (_deviceId == null || _deviceId.isEmpty())
			{
				SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				_deviceId = preferences.getString(DEVICE_ID_KEY, null);
				if (_deviceId == null)
				{
					_deviceId = UUID.randomUUID().toString();
					preferences.edit().putString(DEVICE_ID_KEY, _deviceId).apply();
				}
			}
		}
		return _deviceId;
	}

	/**
	 * @return manufacturer and model, e.g. "Google Pixel 7".
	 */
	public String getDeviceName()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	// endregion

	// region Orientation

	public Orientation getCurrentOrientation()
	{
		return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * @return the orientation of the device at rotation 0, its natural orientation.
	 */
	public Orientation getDefaultOrientation()
	{
		int rotation = getCurrentRotation();
		boolean rotatedQuarter = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean landscapeNow = getCurrentOrientation() == Orientation.LANDSCAPE;
		return landscapeNow != rotatedQuarter ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * @return the display's rotation from its natural orientation, 0 to 3 (Surface.ROTATION_*).
	 */
	public int getCurrentRotation()
	{
		return getDisplay().getRotation();
	}

	/**
	 * Requests the orientation the activity declares in the manifest.
	 */
	public void setOrientationFromManifestLock(Activity activity)
	{
		try
		{
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			activity.setRequestedOrientation(info.screenOrientation);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A running activity is declared in the manifest.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Locks the activity to the orientations a folio supports. With {@code useSensor}, the sensor
	 * picks between the two ways up of each allowed orientation. NONE requests nothing.
	 */
	public void setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean useSensor)
	{
		int requested;
		switch (orientations)
		{
			case PORTRAIT_ONLY:
				requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case LANDSCAPE_ONLY:
				requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case BOTH:
				requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			default:
				return;
		}
		activity.setRequestedOrientation(requested);
	}

	// endregion

	// region Memory

	/**
	 * @return the most heap the app may use, in megabytes.
	 */
	public int getMaxMemory()
	{
		return (int) (Runtime.getRuntime().maxMemory() / BYTES_PER_MEGABYTE);
	}

	/**
	 * @return the heap in use now, in bytes.
	 */
	public int getCurrentMemoryUsage()
	{
		Runtime runtime = Runtime.getRuntime();
		return (int) (runtime.totalMemory() - runtime.freeMemory());
	}

	// endregion

	// region Display

	/**
	 * @return the display size apps may draw on, without the system bars, in the current orientation.
	 */
	public Dimension getUsableScreenDimensions()
	{
		Point size = new Point();
		getDisplay().getSize(size);
		return new Dimension(size.x, size.y);
	}

	public Dimension getPortraitDisplaySpace()
	{
		Dimension usable = getUsableScreenDimensions();
		return new Dimension(Math.min(usable.width, usable.height), Math.max(usable.width, usable.height));
	}

	public Dimension getLandscapeDisplaySpace()
	{
		Dimension usable = getUsableScreenDimensions();
		return new Dimension(Math.max(usable.width, usable.height), Math.min(usable.width, usable.height));
	}

	private Display getDisplay()
	{
		return ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	// endregion
}

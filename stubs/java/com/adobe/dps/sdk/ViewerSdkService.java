/*
 * Stand-in for the viewer SDK's bound service (com.adobe.dps.sdk.ViewerSdkService), which cannot
 * be had. The application module lists it and the manifest declares it, but nothing in the app
 * binds to it or calls it, so this is the smallest bound service: binding it hands back an empty
 * SdkBinder.
 */
package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ViewerSdkService extends Service
{
	private final SdkBinder _binder = new SdkBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return _binder;
	}

	/**
	 * What a client binding the service gets.
	 */
	public static class SdkBinder extends Binder
	{
	}
}

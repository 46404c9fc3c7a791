/*
 * Holds process-wide static state and helpers: the application context, a bitmap pool wrapper,
 * injected device utilities, Android API level checks and memory figures. Static injection must
 * fill _deviceUtils and _bitmapPool before init, which stores the context and wraps the injected
 * pool in an ARBitmapPool. The memory helpers reach the ActivityManager through getAppContext, so
 * they need init to have run. Several preference methods return fixed values and ignore their
 * input.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.image.BitmapPool;
import is.today.restaurants.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

//Application/Device/Environment wide constants, utilities and settings. Should not contain anything Activity or Layout specific.
//TODO: Convert to non-static
public class ARApp
{
    /**
     * Null until init wraps the injected pool; getBitmapPool returns it as is.
     */
    private static ARBitmapPool _arBitmapPool = null;
    private static Context _context = null;

    public static void init(Context context) {
        _context = context;
        // Reads the statically injected _bitmapPool, so ARApp$$StaticInjection.inject must run
        // before this call.
        _arBitmapPool = new ARBitmapPool(_bitmapPool);
    }

    public static void close() {
        // Expects init to have run, since the pool is created there.
        _arBitmapPool.clear();
        _context = null;
    }

    public final static Context getAppContext() {
        if (_context == null) {
            Log.e("ARApp", "NULL context");
            return null;
        }
        return _context.getApplicationContext();
    }

    public static boolean checkAndUpdateFirstLaunch() {
        return false;
    }

    /**
     * Reports PSS in kilobytes for this process only, the one pid in the array. On API 14 and
     * later it counts only dalvikPss; before that it takes total PSS minus native PSS, so totalPss
     * 30000 with nativePss 8000 gives 22000.
     */
    public static int getCurrentMemoryUsage()
    {
        int[] processIds = new int[] {
                android.os.Process.myPid(),
        }; //get process Ids

        ActivityManager am = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(processIds);
        int TotalPrivPss = 0;

        if (runningOnICSOrAbove())
        {
            for (int i = 0; i < memInfo.length; i++)
                TotalPrivPss += memInfo[i].dalvikPss;
        }
        else
        {
            for (int i = 0; i < memInfo.length; i++)
                TotalPrivPss += memInfo[i].getTotalPss() - memInfo[i].nativePss;
        }

        // Logs the breakdown of the first entry only, which is the single requested process.
        Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + TotalPrivPss + "  dalvikPss = " + memInfo[0].dalvikPss +
                "  otherPss = " + memInfo[0].otherPss + "  nativePss = " + memInfo[0].nativePss + "  totalPss = " + memInfo[0].getTotalPss());

        return TotalPrivPss;
    }

    private final static int HONEYCOMB = 11;
    public static boolean runningOnHoneycombOrAbove()
    {
        return Build.VERSION.SDK_INT >= HONEYCOMB;
    }

    public static boolean isNexus7()
    {
        return Build.MODEL.equalsIgnoreCase(NEXUS_7);
    }

    // Heap limit is 70% of the memory class for pre honeycomb and 80% for honeycomb and later.
    private static final String NEXUS_7 = "Nexus 7";
    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
    /**
     * Zero marks the value as not yet computed, so the first call to getMaxHeapLimit computes and
     * caches it.
     */
    private static double sMaxHeapLimit = 0; // In KB
    public static double getMaxHeapLimit()
    {
        if (sMaxHeapLimit == 0)
        {
            int MemoryClass = getMemoryClass();

            if (runningOnHoneycombOrAbove())
            {
                // Memory class is in megabytes; a class of 64 gives 64*1024*0.8 = 52428.8 KB here,
                // or 45875.2 KB with the 0.7 factor below.
                sMaxHeapLimit = MemoryClass*1024*POST_HONEYCOMB_MAX_HEAP_LIMIT;
            }
            else
            {
                sMaxHeapLimit = MemoryClass*1024*PRE_HONEYCOMB_MAX_HEAP_LIMIT;
            }

            Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + MemoryClass + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + Build.VERSION.SDK_INT);
        }

        return sMaxHeapLimit;
    }

    /**
     * Returns the large memory class when it can be read, else the normal one, in megabytes.
     */
    private static int getMemoryClass()
    {
        ActivityManager am = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        int largeMemoryClass = memoryClass; // falls back to the normal memory class

        if (runningOnHoneycombOrAbove())
        {
            try
            {
                // Looked up by reflection; any of the four caught failures keeps the normal memory
                // class.
                Method getLargeMemoryClassMethod = ActivityManager.class.getMethod("getLargeMemoryClass");
                largeMemoryClass = ((Integer)getLargeMemoryClassMethod.invoke(am)).intValue();
            }
            catch (NoSuchMethodException nsme)
            {
                largeMemoryClass = memoryClass;
            }

            catch (IllegalArgumentException iae)
            {
                largeMemoryClass = memoryClass;
            }

            catch (IllegalAccessException iae)
            {
                largeMemoryClass = memoryClass;
            }

            catch (InvocationTargetException ite)
            {
                largeMemoryClass = memoryClass;
            }
        }

        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemoryClass);

        return largeMemoryClass;
    }
    public static Dimension getDeviceScreenDimension() {
        return _deviceUtils.getUsableScreenDimensions();
    }

    /**
     * Set by ARApp$$StaticInjection.inject; getDeviceScreenDimension depends on it.
     */
    @Inject static DeviceUtils _deviceUtils;

    public static boolean runningOnICSOrAbove()
    {
        return Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
    }

    private final static int ICE_CREAM_SANDWICH = 14;

    public static void setViewModePreference(int viewModeType) {
    }

    public static int getViewModePreference() {
        // Always 2; setViewModePreference stores nothing, so this never reflects a setter call.
        return 2;
    }

    public static void setNightModePreference(boolean enabled) {
    }

    public static boolean getNightModePreference() {
        return false;
    }

    @Inject static BitmapPool _bitmapPool;

    public static ARBitmapPool getBitmapPool() {
        return _arBitmapPool;
    }
}

package jp.ne.cytemex.ibispaintx.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.diagnostics.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/**
 * Provides device utilities.
 *
 */
public final class DeviceUtil
{
	/**
	 * The size of screen to subtract.
	 */
	private static Point screenSizeSubtraction = new Point(0, 0);

	/**
	 * The area in the screen to cut out.
	 */
	private static final Rect cutOutAreaInset = new Rect();

	/**
	 * The smallest screen width in dp (0 if not yet obtained).
	 * Devices of 600 or more are regarded as tablets.
	 */
	private static int screenWidthDp = 0;

	/**
	 * Constructor.
	 */
	private DeviceUtil() {}

	/**
	 * Gets the Android API level.
	 * @return The Android API level.
	 */
	public static int getAPILevel()
	{
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Gets the CPU hardware name.
	 * @return The CPU hardware name.
	 *         An empty string will be returned if the CPU hardware name could not be obtained.
	 */
	public static String getCpuHardwareName()
	{
		File file = new File("/proc/cpuinfo");
		if(!file.exists()) {
			DebugLog.logWarning("DeviceUtil", "getCpuHardwareName: File[" + file.getAbsolutePath() + "] doesn't exist.");
			return "";
		}

		String hardwareName = null;
		String modelName = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			String line;
			while((line = reader.readLine()) != null) {
				// A non-empty Hardware line wins immediately and ends the loop. Model name lines
				// are only a fallback, and the last non-empty one read is kept.
				if(line.startsWith("Hardware")) {
					int index = line.indexOf(':');
					if(index != -1) {
						++index;
						// Skips lines that end at the colon, which have no value.
						if(index >= line.length()) {
							continue;
						}
						String parsedName = line.substring(index).trim();
						if(parsedName.length() == 0) {
							continue;
						}
						hardwareName = parsedName;

						break;
					}
				} else if(line.startsWith("model name")) {
					int index = line.indexOf(':');
					if(index != -1) {
						++index;
						if(index >= line.length()) {
							continue;
						}
						String parsedName = line.substring(index).trim();
						if(parsedName.length() == 0) {
							continue;
						}
						modelName = parsedName;
					}
				}
			}
		} catch(IOException e) {
			// After an I/O error, any name parsed before the failure is still returned.
			DebugLog.logErrorThrowable("DeviceUtil", "getCpuHardwareName: I/O error occurred.", e);
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
					DebugLog.logWarningThrowable("DeviceUtil", "getCpuHardwareName: close() failed.", e);
				}
			}
		}

		// Priority is Hardware, then model name, then an empty string.
		if(hardwareName != null && hardwareName.length() > 0) {
			return hardwareName;
		} else if(modelName != null && modelName.length() > 0) {
			return modelName;
		}

		return "";
	}

	/**
	 * Returns the current locale.
	 * The locale will be in the following style.
	 * 1. ja (language only, if there is no country)
	 * 2. pt-rBR (language - r - country)
	 * @return The current locale.
	 */
	public static String getCurrentLocale()
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		Locale locale = context.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		if(country.isEmpty()) {
			return locale.getLanguage();
		} else {
			// Follows the Android resource qualifier form, for example "pt" and "BR" give
			// "pt-rBR".
			return locale.getLanguage() + "-r" + locale.getCountry();
		}
	}

	/**
	 * Returns the device name.
	 * @return The device name.
	 */
	public static String getDeviceName()
	{
		StringBuffer buffer = new StringBuffer(android.os.Build.MANUFACTURER);
		buffer.append(' ');
		buffer.append(android.os.Build.MODEL);

		return buffer.toString();
	}

	/**
	 * Get Android build machine name.
	 * @return The Android build machine name.
	 */
	public static String getMachineName()
	{
		return android.os.Build.HARDWARE;
	}

	/**
	 * Get Android OS version.
	 * @return The Android OS version.
	 */
	public static String getOSVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Get the height of screen.
	 * @param screenIndex The index of the screen.
	 * @return The height of screen.
	 */
	public static int getScreenHeight(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// The subtraction is removed, then the top and bottom cut-out insets are added back. For
		// example, 2000 - 100 + 80 + 0 = 1980. Negative results are clamped to 0.
		int result = size.y - screenSizeSubtraction.y;
		result += cutOutAreaInset.top + cutOutAreaInset.bottom;

		return Math.max(0, result);
	}

	/**
	 * Get the inch size of the screen (diagonal count).
	 * @param screenIndex The index of the screen.
	 * @return The inch size of the screen (diagonal count) (-1 if failed).
	 */
	@SuppressLint("NewApi")
	public static float getScreenInchSize(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			Point realSize = new Point();
			display.getRealSize(realSize);
			int realWidth = realSize.x;
			int realHeight = realSize.y;
			display.getRealMetrics(displayMetrics);
			// Pixels divided by dots per inch gives inches on each axis. For example, 1080 / 480 =
			// 2.25 and 1920 / 480 = 4.0, so the diagonal is about 4.59.
			double x = realWidth / (double)displayMetrics.xdpi;
			double y = realHeight / (double)displayMetrics.ydpi;
			return (float)Math.sqrt(x * x + y * y);
		} catch(Exception e) {
			DebugLog.logErrorThrowable("DeviceUtil", "Failed to invoke the method.", e);
		}

		return -1f;
	}

	/**
	 * Get the PPI of the screen.
	 * @param screenIndex The index of the screen.
	 * @return The PPI of the screen.
	 */
	public static int getScreenPpi(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		return displayMetrics.densityDpi;
	}

	/**
	 * Gets the real height of the screen.
	 * @param screenIndex The index of the screen.
	 * @return The real height of the screen.
	 */
	public static int getScreenRealHeight(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		try {
			Point realSize = new Point();
			display.getRealSize(realSize);
			// getRealSize follows the current rotation, so landscape swaps the axes back. For
			// example, (2340, 1080) in landscape returns 2340, the same as in portrait.
			int orientation = context.getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return realSize.x;
			} else {
				return realSize.y;
			}
		} catch(Exception e) {
			DebugLog.logErrorThrowable("DeviceUtil", "Failed to invoke the method.", e);
			// The fallback is not axis-swapped and includes the subtraction and inset adjustments,
			// so it can differ from the real-size path.
			return getScreenHeight(screenIndex);
		}
	}

	/**
	 * Gets the real width of the screen.
	 * @param screenIndex The index of the screen.
	 * @return The real width of the screen.
	 */
	public static int getScreenRealWidth(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		try {
			Point realSize = new Point();
			display.getRealSize(realSize);
			// Mirrors getScreenRealHeight: in landscape, (2340, 1080) returns 1080.
			int orientation = context.getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return realSize.y;
			} else {
				return realSize.x;
			}
		} catch(Exception e) {
			DebugLog.logErrorThrowable("DeviceUtil", "Failed to invoke the method.", e);
			return getScreenWidth(screenIndex);
		}
	}

	/**
	 * Get the screen scale.
	 * @param screenIndex The index of the screen.
	 * @return The screen scale.
	 */
	public static float getScreenScale(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		return displayMetrics.density;
	}

	/**
	 * Get the width of screen.
	 * @param screenIndex The index of the screen.
	 * @return The width of screen.
	 */
	public static int getScreenWidth(int screenIndex)
	{
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Same as the height: 1080 - 0 + 0 + 0 = 1080 with no subtraction or insets. Negative
		// results are clamped to 0.
		int result = size.x - screenSizeSubtraction.x;
		result += cutOutAreaInset.left + cutOutAreaInset.right;

		return Math.max(0, result);
	}

	/**
	 * Gets the elapsed time since boot.
	 * @param isSuspendIncluded Whether to include the time of the system being asleep.
	 * @return The elapsed time since boot.
	 */
	public static long getSystemTime(boolean isSuspendIncluded)
	{
		// elapsedRealtime keeps counting during deep sleep, while uptimeMillis stops.
		return (isSuspendIncluded ? SystemClock.elapsedRealtime() : SystemClock.uptimeMillis());
	}

	/**
	 * Gets the time at which the system booted.
	 * @return The boot time, in milliseconds since the Unix Epoch.
	 */
	public static long getSystemUpTime()
	{
		// Wall clock minus time since boot. The result moves whenever the user or network changes
		// the wall clock.
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	/**
	 * Checks whether this device has Android O cut-out.
	 * @return Whether this device has Android O cut-out.
	 */
	public static boolean hasAndroidOreoCutOut()
	{
		// Only API levels 26 and 27 are checked; any other level, earlier or later, returns false
		// without probing the vendor class.
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
			// The device is not Android O or O MR1.
			return false;
		}

		Context context = IbisPaintApplication.getApplication().getApplicationContext();

		if("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
			final String className = "com.huawei.android.util.HwNotchSizeUtil";
			try
			{
				// The vendor class is loaded by name, so devices without it land in the
				// ClassNotFoundException branch and report no cut-out.
				Class<?> notchSizeUtil = context.getClassLoader().loadClass(className);
				final String methodName = "hasNotchInScreen";
				final Class<?>[] parameterTypes = {};
				final Object[] args = {};
				Method getString = notchSizeUtil.getMethod(methodName, parameterTypes);
				// The method is static, so the receiver passed to invoke is ignored. Only a
				// Boolean true goes on to the setting check; null or false returns false.
				final Object result = getString.invoke(notchSizeUtil, args);
				if(result == null) {
					return false;
				} else if(!(boolean)result) {
					return false;
				}
			} catch(ClassNotFoundException e)
			{
				// HwNotchSizeUtil is not available.
				DebugLog.logWarningThrowable("DeviceUtil", "hasAndroidOreoCutOut: Failed to load HwNotchSizeUtil class.", e);
				return false;
			} catch(NoSuchMethodException e)
			{
				// Failed to obtain the specific method.
				DebugLog.logWarningThrowable("DeviceUtil", "hasAndroidOreoCutOut: " +
						"Failed to get hasNotchInScreen method of HwNotchSizeUtil class.", e);
				return false;
			} catch(InvocationTargetException e)
			{
				// Failed to invoke the method.
				DebugLog.logWarningThrowable("DeviceUtil", "hasAndroidOreoCutOut: " +
						"Failed to invoke hasNotchInScreen method of HwNotchSizeUtil class.", e);
				return false;
			} catch(Throwable e)
			{
				// Could not execute the method.
				DebugLog.logWarningThrowable("DeviceUtil", "hasAndroidOreoCutOut: " +
						"Failed to execute hasNotchInScreen method of HwNotchSizeUtil class.", e);
				return false;
			}

			try
			{
				// When the setting is absent the default 0 applies, so a missing setting counts as
				// the cut-out being shown. Any non-zero value reports no cut-out.
				int showNotchSettings = Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0);
				return (showNotchSettings == 0);
			} catch(Throwable e)
			{
				DebugLog.logErrorThrowable("DeviceUtil", "Failed to get the notch setting.", e);
				return false;
			}
		}

		return false;
	}

	/**
	 * Gets whether a Chromebook is in use.
	 * @return Whether a Chromebook is in use.
	 */
	public static boolean isChromebook()
	{
		final String DEVICE_CHROMEBOOK = "cheets";

		String device = android.os.Build.DEVICE;
		// Only "cheets_" as a prefix or "_cheets" as a suffix match; a bare "cheets" does not.
		return (device != null && (device.startsWith(DEVICE_CHROMEBOOK + "_") || device.endsWith("_" + DEVICE_CHROMEBOOK)));
	}

	/**
	 * Checks whether this device is Android emulator.
	 * @return Whether this device is Android emulator.
	 */
	public static boolean isEmulator()
	{
		// Both values must match; either one alone is not treated as an emulator.
		return (Build.MANUFACTURER.equals("unknown")
				&& Build.MODEL.equals("sdk"));
	}

    /**
     * Checks whether this device is a tablet.
     * The smallest screen width of 600 dp is regarded as the threshold.
     * @return Whether this device is tablet.
     */
    public static boolean isTablet()
    {
        if(screenWidthDp == 0) {
            Context context = IbisPaintApplication.getApplication().getApplicationContext();
            WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point maximumSize = new Point();
            Point minimumSize = new Point();
            // The first argument receives the smallest width and height over all rotations, so
            // maximumSize.x is the smallest screen width in pixels.
            display.getCurrentSizeRange(maximumSize, minimumSize);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float density = displayMetrics.density;
            // For example, 1200 px at density 2.0 gives 600 dp, which counts as a tablet. The
            // value is computed once and cached, but a result that truncates to 0 is recomputed on
            // every call.
            screenWidthDp = (int)(maximumSize.x / density);
        }

        return screenWidthDp >= 600;
    }

	/**
	 * Gets whether the ACTION_GET_CONTENT intent should not be used on this device (ZTE MO-01J).
	 * @return Whether the ACTION_GET_CONTENT intent should not be used.
	 */
	public static boolean shouldNotUseGetContentIntent() {
		// Applies only to that exact manufacturer and model at API level 25 or higher.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
				&& "ZTE".equals(Build.MANUFACTURER)
				&& "MO-01J".equals(Build.MODEL);
	}

	/**
	 * Sets the size of the screen to subtract.
	 * @param width The width to subtract.
	 * @param height The height to subtract.
	 */
	public static void setScreenSizeSubtractionSize(int width, int height)
	{
		screenSizeSubtraction.set(width, height);
	}

	/**
	 * Gets the size of the screen to subtract.
	 * @return The width and height to subtract.
	 */
	public static Point getScreenSizeSubtractionSize()
	{
		// Returns a copy so callers cannot change the shared static value.
		return new Point(screenSizeSubtraction);
	}

	/**
	 * Checks whether the screen has a notch at the top.
	 * @param screenIndex The index of the screen.
	 * @return Whether the screen has a notch at the top.
	 */
	public static boolean hasScreenTopNotch(int screenIndex) {
		// Only screen index 0 can report a notch, and only from the stored top inset.
		return screenIndex == 0 && cutOutAreaInset.top > 0;
	}
    /**
	 * Gets the area in the screen to cut out.
	 * @return The area.
	 */
	public static Rect getCutOutAreaInset() {
		// Returns a copy for the same reason as the subtraction size.
		return new Rect(cutOutAreaInset);
	}

	/**
	 * Sets the area in the screen to cut out.
	 * @param top The top length to cut out.
	 * @param left The left length to cut out.
	 * @param right The right length to cut out.
	 * @param bottom The bottom length to cut out.
	 */
	public static void setCutOutAreaInset(int top, int left, int right, int bottom) {
		// Rect.set takes left, top, right, bottom, which is a different order from this method's
		// parameters.
		cutOutAreaInset.set(left, top, right, bottom);
	}
}

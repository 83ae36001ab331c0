/*
 * Turns Android input devices that identify as pens into the DigitalStylus interface. addDevice,
 * updateDevice and removeDevice keep a table of capabilities keyed by device id, read from each
 * InputDevice. After every change, refreshInfo merges all entries into currentInfo, which answers
 * the capability queries. StylusType.identify decides whether a device counts as a stylus: it
 * matches the device name against a table, then checks build properties and SDK level. For each
 * motion event, createStylusTouch turns one pointer into a StylusTouch with normalized pressure,
 * locks input to one device until that touch ends, and refreshes the button states that the
 * getters read.
 */
package app.android.stylus;

import android.os.Build;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.diagnostics.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.ne.cytemex.ibispaintx.app.digitalstylus.DigitalStylus;
import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;
import jp.ne.cytemex.ibispaintx.app.glwtk.TouchType;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

public class AndroidDigitalStylus implements DigitalStylus
{
	/**
	 * Capabilities of one device, or the merged capabilities of all registered devices when built
	 * by refreshInfo. A null stylusType means the device was not recognised, and every lookup in
	 * the outer class treats such an entry as unusable.
	 */
	private static class StylusInformation {
		public StylusType stylusType = null;
		public boolean hasPressure = false;
		public float pressureMin = 0;
		public float pressureMax = 0;
		public boolean hasAltitude = false;
		public boolean hasAzimuth = false;
		public float axisXMin = 0;
		public float axisXMax = 0;
		public float axisYMin = 0;
		public float axisYMax = 0;

		/**
		 * Reads axis ranges and capability flags from the device's motion ranges; an axis without
		 * a range is stored as 0..0. When the type cannot be identified, stylusType is already
		 * null on return while the other fields keep their earlier values, so createTouch and
		 * updateButtonStates will ignore this entry.
		 */
		public void setFromDevice(InputDevice device) {
			if(device == null) {
				DebugLog.logWarning(LOG_TAG, "StylusInformation.set: Parameter device cannot be a null.");
				return;
			}

			this.stylusType = StylusType.identify(device);
			if(this.stylusType == null) {
				DebugLog.logWarning(LOG_TAG, "StylusInformation.set: Failed to get the type of a stylus: " + device);
				return;
			}

			InputDevice.MotionRange rangeX = device.getMotionRange(MotionEvent.AXIS_X);
			if(rangeX != null) {
				this.axisXMin = rangeX.getMin();
				this.axisXMax = rangeX.getMax();
			} else {
				this.axisXMin = 0;
				this.axisXMax = 0;
			}

			InputDevice.MotionRange rangeY = device.getMotionRange(MotionEvent.AXIS_Y);
			if(rangeY != null) {
				this.axisYMin = rangeY.getMin();
				this.axisYMax = rangeY.getMax();
			} else {
				this.axisYMin = 0;
				this.axisYMax = 0;
			}

			InputDevice.MotionRange rangePressure = device.getMotionRange(MotionEvent.AXIS_PRESSURE);
			if(rangePressure != null) {
				hasPressure = true;
				pressureMin = rangePressure.getMin();
				pressureMax = rangePressure.getMax();
			} else if(device.isVirtual()) {
				hasPressure = true;
				pressureMin = 0;
				pressureMax = 1;
			} else {
				hasPressure = false;
				pressureMin = 0;
				pressureMax = 0;
			}

			// Tilt stands in for altitude and orientation for azimuth; only the presence of a
			// range is recorded, not its bounds.
			hasAltitude = device.getMotionRange(MotionEvent.AXIS_TILT) != null;
			hasAzimuth = device.getMotionRange(MotionEvent.AXIS_ORIENTATION) != null;
		}

		/**
		 * Merges another device into this aggregate. The type is adopted when none is set yet, or
		 * when a generic type can be replaced by a specific one; the three flags are OR-ed
		 * together. Pressure and axis ranges are not copied, so in the merged result they stay at
		 * zero.
		 */
		public void unite(StylusInformation info) {
			if(info == null) {
				DebugLog.logWarning(LOG_TAG, "unite: Parameter info cannot be a null.");
				return;
			}

			// A specific stylus type takes precedence over the generic ones.
			if(this.stylusType == null || (this.stylusType == StylusType.MarshmallowStylus || this.stylusType == StylusType.OtherStylus) && (info.stylusType != null && (info.stylusType != StylusType.MarshmallowStylus && info.stylusType != StylusType.OtherStylus))) {
				this.stylusType = info.stylusType;
			}
			this.hasPressure |= info.hasPressure;
			this.hasAltitude |= info.hasAltitude;
			this.hasAzimuth |= info.hasAzimuth;
		}

		public boolean equals(Object another)
		{
			if(this == another) {
				return true;
			}
			if(another == null || getClass() != another.getClass()) {
				return false;
			}
			StylusInformation info = (StylusInformation) another;
			if(this.stylusType != info.stylusType
					|| this.hasPressure != info.hasPressure
					|| Float.compare(info.pressureMin, this.pressureMin) != 0
					|| Float.compare(info.pressureMax, this.pressureMax) != 0
					|| this.hasAltitude != info.hasAltitude
					|| this.hasAzimuth != info.hasAzimuth
					|| Float.compare(info.axisXMin, this.axisXMin) != 0
					|| Float.compare(info.axisXMax, this.axisXMax) != 0
					|| Float.compare(info.axisYMin, this.axisYMin) != 0
					|| Float.compare(info.axisYMax, this.axisYMax) != 0)
			{
				return false;
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			// Combines the same fields that equals compares, so two equal instances hash alike.
			int result = stylusType.hashCode();
			result = 31 * result + Boolean.valueOf(hasPressure).hashCode();
			result = 31 * result + Float.valueOf(pressureMin).hashCode();
			result = 31 * result + Float.valueOf(pressureMax).hashCode();
			result = 31 * result + Boolean.valueOf(hasAltitude).hashCode();
			result = 31 * result + Boolean.valueOf(hasAzimuth).hashCode();
			result = 31 * result + Float.valueOf(axisXMin).hashCode();
			result = 31 * result + Float.valueOf(axisXMax).hashCode();
			result = 31 * result + Float.valueOf(axisYMin).hashCode();
			result = 31 * result + Float.valueOf(axisYMax).hashCode();
			return result;
		}

		public String toString()
		{
			return String.format(
					Locale.ENGLISH,
					"StylusInformation[stylusType=%s, axisX=(%.3f - %.3f), axisY=(%.3f - %.3f), hasPressure=%b, pressureRange=(%.5f - %.5f), hasAltitude=%b, hasAzimuth=%b]",
					this.stylusType,
					this.axisXMin,
					this.axisXMax,
					this.axisYMin,
					this.axisYMax,
					this.hasPressure,
					this.pressureMin,
					this.pressureMax,
					this.hasAltitude,
					this.hasAzimuth
			);
		}
	}

	public enum StylusType
	{
		/**
		 * Arguments in order: device name to match, required manufacturer, brand and model (null
		 * matches any), whether the stylus input source is required, minimum SDK (0 means any),
		 * name resource key (null falls back to a default label), button count, and the raw
		 * pressure minimum and maximum.
		 */
		SamsungSPen("sec_e-pen", null, null, null, true, 0, "Canvas_Configuration_Stylus_Name_S_Pen", 1, 0, 1),
		NvidiaDirectStylus("touch", null, "nvidia", null, false, 0, "Canvas_Configuration_Stylus_Name_Shield", 0, 0, 1),
		LenovoRealPen("Wacom I2C Digitizer", "LENOVO", null, null, true, 0, "Canvas_Configuration_Stylus_Name_Yoga", 0, 0.11f, 1),
		ChallengePen("Hanvon electromagnetic pen", "PANASONIC", "benesse", "41EA04", true, 0, "Canvas_Configuration_Stylus_Name_Challenge_Pen", 0, 0.3f, 1),
		ArrowsTabPen("hid-over-i2c 2D1F:512F Pen", "FUJITSU", null, null, true, 0, "Canvas_Configuration_Stylus_Name_ArrowsTab_Pen", 1, 0, 1),
		HuionPenTablet("HuionPenTablet", null, null, null, false, 0, null, 2, 0, 1),
		MarshmallowStylus("", null, null, null, true, Build.VERSION_CODES.M, null, 2, 0, 1),
		OtherStylus("", null, null, null, true, 0, null, 0, 0, 1);

		/**
		 * Groups the constants by internal name. The two generic constants share the empty name,
		 * and values() keeps declaration order, so identify tries MarshmallowStylus before
		 * OtherStylus.
		 */
		private static Map<String, List<StylusType>> typesByName = new HashMap<String, List<StylusType>>();
		static {
			for(StylusType type : values()) {
				List<StylusType> list = typesByName.get(type.getInternalName());
				if(list == null) {
					list = new ArrayList<StylusType>(2);
					list.add(type);

					typesByName.put(type.getInternalName(), list);
				} else
					list.add(type);
			}
		}

		private String internalName;
		private String manufacturer;
		private String brand;
		private String model;
		private boolean requiresStylusSource;
		private int minSdkVersion;
		private String resourceKey;
		private int buttonCount;
		private float pressureScale;
		private float pressureOffset;

		/**
		 * Builds a linear pressure map from the raw minimum and maximum. For LenovoRealPen (0.11,
		 * 1): scale = 1/0.89 ≈ 1.1236 and offset ≈ −0.1236, so raw 0.11 maps to 0 and raw 1 maps
		 * to 1. With every maximum here equal to 1, the map sends the minimum to 0 and 1 to 1.
		 */
		StylusType(String internalName, String manufacturer, String brand, String model, boolean requiresStylusSource, int minSdkVersion, String resourceKey, int buttonCount, float pressureMinValue, float pressureMaxValue)
		{
			this.internalName = internalName;
			this.manufacturer = manufacturer;
			this.brand = brand;
			this.model = model;
			this.requiresStylusSource = requiresStylusSource;
			this.minSdkVersion = minSdkVersion;
			this.resourceKey = resourceKey;
			this.buttonCount = buttonCount;
			double scale = 1.0 / (pressureMaxValue - pressureMinValue);
			this.pressureScale = (float) scale;
			this.pressureOffset = (float) (1.0 - scale);
		}

		/**
		 * Returns the first candidate whose build properties, SDK level and source requirements
		 * all fit, or null. The name-specific list is used whenever one exists. If every entry in
		 * that list fails, the result is null, and the generic entries are not tried.
		 */
		public static StylusType identify(InputDevice device)
		{
			if (device == null) {
				return null;
			}

			String deviceName = device.getName();
			// Every name accepted by isHuionDeviceName is folded into the single HuionPenTablet
			// entry before the lookup.
			if (AndroidDigitalStylus.isHuionDeviceName(deviceName)) {
				deviceName = StylusType.HuionPenTablet.getInternalName();
			}

			boolean isChromeOsTouchscreen = "ChromeOS Touchscreen".equals(deviceName);
			List<StylusType> types = StylusType.typesByName.get(deviceName);
			if (types == null || types.size() == 0) {
				types = StylusType.typesByName.get("");
			}

			for (StylusType type : types) {
				boolean manufacturesMatched = type.getManufacturer() == null || (type.getManufacturer().equals(Build.MANUFACTURER));
				boolean brandsMatched = type.getBrand() == null || (type.getBrand().equals(Build.BRAND));
				boolean modelsMatched = type.getModel() == null || (type.getModel().equals(Build.MODEL));
				boolean versionsMatched = type.getMinSdkVersion() == 0 || (type.getMinSdkVersion() <= Build.VERSION.SDK_INT);

				// Ids added through registerDeviceId skip the stylus-source check. Only a
				// registered id lets the touchscreen name checked above through.
				boolean contains = AndroidDigitalStylus.deviceIds.contains(device.getId());
				boolean requiresStylusSource = (device.getSources() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS;
				if(!contains && type.isStylusSourceRequired() && !requiresStylusSource) {
					continue;
				}

				if(isChromeOsTouchscreen && !contains) {
					continue;
				}

				if(!manufacturesMatched || !brandsMatched || !modelsMatched || !versionsMatched) {
					continue;
				}

				return type;
			}

			return null;
		}

		public String toString()
		{
			return String.format(
					Locale.ENGLISH,
					"StylusType[name=%s, internalName=%s, resourceKey=%s, buttonCount=%d, pressureScale=%f, pressureOffset=%f]",
					name(),
					internalName,
					resourceKey,
					buttonCount,
					pressureScale,
					pressureOffset
			);
		}

		public int getMinSdkVersion()
		{
			return this.minSdkVersion;
		}

		public String getBrand()
		{
			return this.brand;
		}

		public int getButtonCount()
		{
			return this.buttonCount;
		}

		public String getInternalName()
		{
			return this.internalName;
		}

		public String getManufacturer()
		{
			return this.manufacturer;
		}

		public String getModel()
		{
			return this.model;
		}

		public float getPressureOffset()
		{
			return this.pressureOffset;
		}

		public float getPressureScale()
		{
			return this.pressureScale;
		}

		public String getResourceKey()
		{
			return this.resourceKey;
		}

		public boolean isStylusSourceRequired()
		{
			return this.requiresStylusSource;
		}
	}

	/**
	 * Shared by all instances and filled only by registerDeviceId; identify reads it for every
	 * candidate.
	 */
	private static HashSet<Integer> deviceIds = new HashSet<Integer>();
	private static final String LOG_TAG = "AndroidStylus";

	// Member Variable.
	private SparseArray<StylusInformation> devices = new SparseArray<StylusInformation>();
	/**
	 * Merged view of all registered devices. It is replaced as a whole on each refreshInfo, never
	 * edited in place.
	 */
	private StylusInformation currentInfo = new StylusInformation();
	/**
	 * Latest accepted sample. createTouch copies it, so each new touch carries the previous
	 * position and pressure.
	 */
	private StylusTouch lastTouch = new StylusTouch();
	/**
	 * Id of the device whose touch is in progress, or Integer.MIN_VALUE when no touch is active;
	 * isTipPressed reads this.
	 */
	private int activeDeviceId = Integer.MIN_VALUE;
	/**
	 * Index 0 is the primary pen button and index 1 the secondary, as written by
	 * updateButtonStates.
	 */
	private boolean[] buttonStates = new boolean[2];

	// Constructor.
	public AndroidDigitalStylus()
	{
		// Both buttons start released.
		for(int i = 0; i < this.buttonStates.length; i++) {
			this.buttonStates[i] = false;
		}
	}

	// Private Function.
	private StylusTouch createTouch(Touch touch, MotionEvent event, int index)
	{
		if(touch == null || event == null || index < 0) {
			DebugLog.logWarning(LOG_TAG, "createStylusTouch: Parameter(s) is/are invalid.");
			return null;
		}

		int deviceId = event.getDeviceId();
		if(!hasDevice(deviceId)) {
			return null;
		}

		if(event.getToolType(index) != MotionEvent.TOOL_TYPE_STYLUS) {
			if(event.getToolType(index) != MotionEvent.TOOL_TYPE_ERASER) {
				// A finger tool type is accepted only when the event's device identifies as
				// HuionPenTablet.
				if(event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER && isHuionPen(event)) {
					// Huion pens are accepted with TOOL_TYPE_FINGER.
				} else {
					return null;
				}
			}
		}
		if(activeDeviceId != Integer.MIN_VALUE && activeDeviceId != event.getDeviceId()) {
			return null;
		}

		StylusInformation info = this.devices.get(deviceId);
		if(info == null || info.stylusType == null) {
			DebugLog.logWarning(LOG_TAG, "createStylusTouch: Failed to get the information of a stylus id=" + deviceId);
			return null;
		}

		// The new touch starts as a copy of lastTouch, and its current values become the previous
		// ones before the event is applied.
		StylusTouch stylusTouch = new StylusTouch(lastTouch);
		stylusTouch.copyNowToPrevious();
		stylusTouch.set(touch, event, index, info.hasPressure, info.pressureMin, info.pressureMax, info.hasAltitude, info.hasAzimuth);

		if(info.hasPressure) {
			// Raw pressure is rescaled and clamped to [0,1]. For ChallengePen, scale ≈ 1.4286 and
			// offset ≈ −0.4286: a raw 0.65 gives 0.9286 − 0.4286 = 0.5, and a raw 0.2 gives a
			// negative value that is clamped to 0.
			stylusTouch.setNowPressure(Math.max(0, Math.min(stylusTouch.getNowPressure() * info.stylusType.getPressureScale() + info.stylusType.getPressureOffset(), 1)));
		}

		this.lastTouch.copyNowToPrevious();
		this.lastTouch.set(stylusTouch);

		// A touch that has not ended keeps the device locked, so events from other devices are
		// rejected until an Ended or Cancelled touch arrives or the device is removed.
		if(this.lastTouch.getType() != TouchType.Ended && this.lastTouch.getType() != TouchType.Cancelled) {
			activeDeviceId = deviceId;
		} else {
			activeDeviceId = Integer.MIN_VALUE;
		}

		return stylusTouch;
	}

	private static boolean isHuionDeviceName(String deviceName)
	{
		if (deviceName.contains("HUION")) return true;
		if (deviceName.contains("UGPEN")) return true;
		if (deviceName.contains("UGTABLET")) return true;
		if (deviceName.contains("UGEE")) return true;
		if (deviceName.contains("HANVON")) return true;
		return false;
	}

	/**
	 * Rebuilds the aggregate from every registered device and reports whether it differs from the
	 * old one. Removing the last device leaves an aggregate with no type, so getButtonCount
	 * returns 0 and getName falls back to the default label.
	 */
	private boolean refreshInfo()
	{
		StylusInformation info = new StylusInformation();
		for(int i = 0, n = this.devices.size(); i < n; i++) {
			StylusInformation value = this.devices.get(this.devices.keyAt(i));
			info.unite(value);
		}

		boolean isChanged = !this.currentInfo.equals(info);
		this.currentInfo = info;

		return isChanged;
	}

	// Public Function.
	public boolean addDevice(int deviceId, InputDevice inputDevice)
	{
		if(inputDevice == null || !isStylus(inputDevice)) {
			DebugLog.logWarning(LOG_TAG, "addDevice: inputDevice is null or not a stylus.");
			return false;
		}
		if(hasDevice(deviceId)) {
			return updateDevice(deviceId, inputDevice);
		}

		StylusInformation info = new StylusInformation();
		info.setFromDevice(inputDevice);
		this.devices.put(deviceId, info);
		return refreshInfo();
	}

	@Override
	public StylusTouch[] createStylusTouch(Touch touch, MotionEvent event, int index)
	{

		// The returned array always has one element, which is null whenever createTouch rejects
		// the pointer. Button states are refreshed either way.
		if(!hasDevice(event.getDeviceId())) {
			return null;
		}
		StylusTouch stylusTouch = createTouch(touch, event, index);
		updateButtonStates(event);
		return new StylusTouch[]{stylusTouch};
	}

	public void updateButtonStates(MotionEvent event)
	{
		if(event == null) {
			DebugLog.logWarning(LOG_TAG, "checkButtonState: Parameter event cannot be a null.");
			return;
		}

		int deviceId = event.getDeviceId();
		if(!hasDevice(deviceId)) {
			return;
		}

		StylusInformation info = this.devices.get(deviceId);
		if(info == null || info.stylusType == null) {
			DebugLog.logWarning(LOG_TAG, "checkButtonState: Failed to get the information of a stylus id=" + deviceId);
			return;
		}

		// A state is written only when the type has that many buttons; otherwise the earlier value
		// is kept. From SDK M on, both the stylus-specific and the generic button flags count as a
		// press.
		if(info.stylusType.getButtonCount() >= 1) {
			int buttonMask;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				buttonMask = MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_SECONDARY;
			} else {
				buttonMask = MotionEvent.BUTTON_SECONDARY;
			}
			this.buttonStates[0] = (event.getButtonState() & buttonMask) != 0;
		}
		if(this.devices.get(deviceId).stylusType.getButtonCount() >= 2) {
			int buttonMask;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				buttonMask = MotionEvent.BUTTON_STYLUS_SECONDARY | MotionEvent.BUTTON_TERTIARY;
			} else {
				buttonMask = MotionEvent.BUTTON_TERTIARY;
			}
			this.buttonStates[1] = (event.getButtonState() & buttonMask) != 0;
		}
	}

	/**
	 * Below SDK M only, and only when a new touch starts: for a one-button type reporting
	 * BUTTON_SECONDARY, the held state is cleared and index 0 is returned, so the press is
	 * reported once instead of held. Every other case returns −1.
	 */
	public int getOneshotButtonIndex(MotionEvent event, boolean startNewTouch) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || !startNewTouch) {
			return -1;
		}

		int deviceId = event.getDeviceId();
		if(!hasDevice(deviceId)) {
			return -1;
		}

		StylusInformation info = this.devices.get(deviceId);
		if(info == null || info.stylusType == null) {
			DebugLog.logWarning(LOG_TAG, "getOneshotButtonIndex: Failed to get the information of a stylus id=" + deviceId);
			return -1;
		}

		if(info.stylusType.getButtonCount() == 1 && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
			this.buttonStates[0] = false;
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Lets a device pass identify without reporting the stylus input source; this affects every
	 * instance, because the set is static.
	 */
	public static void registerDeviceId(int deviceId)
	{
		AndroidDigitalStylus.deviceIds.add(deviceId);
	}

	@Override
	public int getButtonCount()
	{
		return this.currentInfo.stylusType != null ? this.currentInfo.stylusType.getButtonCount() : 0;
	}

	@Override
	public String getName()
	{
		String resourceKey;
		if(this.currentInfo.stylusType != null && this.currentInfo.stylusType.getResourceKey() != null) {
			resourceKey = this.currentInfo.stylusType.getResourceKey();
		} else {
			resourceKey = "Canvas_Configuration_Stylus_DigitalStylus";
		}
		return StringResource.getInstance().getText(resourceKey);
	}

	public boolean hasDevice(int deviceId)
	{
		return this.devices.get(deviceId) != null;
	}

	public static boolean isHuionPen(MotionEvent event)
	{
		return StylusType.identify(event.getDevice()) == StylusType.HuionPenTablet;
	}

	public static boolean isStylus(InputDevice inputDevice)
	{
		return StylusType.identify(inputDevice) != null;
	}

	/**
	 * Clears the touch lock when the active device goes away, so that isTipPressed becomes false
	 * and other devices can be accepted.
	 */
	public boolean removeDevice(int deviceId)
	{
		if(!hasDevice(deviceId)) {
			return false;
		}

		if(this.activeDeviceId == deviceId) {
			this.activeDeviceId = Integer.MIN_VALUE;
		}
		this.devices.remove(deviceId);
		return refreshInfo();
	}

	/**
	 * Re-reads the capabilities into the stored entry in place, then re-merges. Returns true only
	 * when the merged view changed.
	 */
	public boolean updateDevice(int deviceId, InputDevice inputDevice)
	{
		if(!hasDevice(deviceId) || inputDevice == null) {
			DebugLog.logWarning(LOG_TAG, "updateDevice: This device[" + deviceId + "] is not registered or device is null.");
			return false;
		}

		StylusInformation info = this.devices.get(deviceId);
		if(info == null) {
			DebugLog.logWarning(LOG_TAG, "updateDevice: Failed to get the information of a stylus for device id=" + deviceId);
			return false;
		}
		info.setFromDevice(inputDevice);

		return refreshInfo();
	}

	public float getPressureMax()
	{
		// Pressure is already normalized and clamped to [0,1] in createTouch, so the bounds are
		// fixed whatever the device reports.
		return 1;
	}

	public float getPressureMin()
	{
		return 0;
	}

	@Override
	public boolean hasPressureSensor()
	{
		return this.currentInfo.hasPressure;
	}

	@Override
	public byte[] serializeDigitalStylusInformation()
	{
		// Record layout: type code byte, name as writeUTF (two-byte length then modified UTF-8),
		// button count byte, pressure flag, the two pressure bounds only when that flag is true,
		// then the altitude and azimuth flags. A reader must follow this order. Returns null if
		// writing fails.
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			try (DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
				dataOutputStream.writeByte(this.getType().getCode());
				dataOutputStream.writeUTF(this.getName());
				dataOutputStream.writeByte(this.getButtonCount());
				boolean hasPressureSensor = this.hasPressureSensor();
				dataOutputStream.writeBoolean(hasPressureSensor);
				if (hasPressureSensor) {
					dataOutputStream.writeFloat(this.getPressureMin());
					dataOutputStream.writeFloat(this.getPressureMax());
				}
				dataOutputStream.writeBoolean(this.hasAltitude());
				dataOutputStream.writeBoolean(this.hasAzimuth());
				return byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				DebugLog.logErrorThrowable(LOG_TAG, "serializeDigitalStylusInformation: An I/O error occurred.", e);
			}
		} catch (IOException e) {
			DebugLog.logErrorThrowable(LOG_TAG, "serializeDigitalStylusInformation: An I/O error occurred.", e);
		}
		return null;
	}

	@Override
	public DigitalStylusType getType()
	{
		return DigitalStylusType.AndroidStylus;
	}

	@Override
	public boolean isConsumeTouch(Touch touch, MotionEvent event, int index)
	{
		return false;
	}

	@Override
	public boolean isPenDetected()
	{
		return true;
	}

	@Override
	public boolean isTipPressed()
	{
		// True from the first accepted touch of a device until its Ended or Cancelled touch, or
		// until that device is removed.
		return activeDeviceId != Integer.MIN_VALUE;
	}

	@Override
	public boolean isButtonPressed(int index)
	{
		// Out-of-range indices report not pressed instead of throwing.
		return index >= 0 && index < buttonStates.length && buttonStates[index];
	}

	@Override
	public boolean getLastEraserMode()
	{
		return lastTouch.isEraser();
	}

	@Override
	public float getLastPressure()
	{
		return lastTouch.getNowPressure();
	}

	@Override
	public int getLastPointerId()
	{
		return lastTouch.getPointerId();
	}

	@Override
	public void observeMotionEvent(MotionEvent event)
	{
	}

	@Override
	public float getLastPointX()
	{
		return lastTouch.getNowX();
	}

	@Override
	public float getLastPointY()
	{
		return lastTouch.getNowY();
	}

	@Override
	public float getLastAltitude()
	{
		return lastTouch.getNowAltitude();
	}

	@Override
	public float getLastAzimuth()
	{
		return lastTouch.getNowAzimuth();
	}

	@Override
	public boolean hasAltitude()
	{
		// Values come from the merged view, so one device with tilt is enough for this to be true.
		return currentInfo.hasAltitude;
	}

	@Override
	public boolean hasAzimuth()
	{
		return currentInfo.hasAzimuth;
	}

	/**
	 * Counts only devices accepted by addDevice, not the ids in the static registered set.
	 */
	public int getDeviceCount()
	{
		return devices.size();
	}
}

package jp.ne.cytemex.ibispaintx.app.configuration;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;
import app.remoteconfig.RemoteConfigurationKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

/**
 * A class for remote configuration.
 */
public class RemoteConfiguration {
    //========================================
    // Variables
    //========================================
    private FirebaseRemoteConfig remoteConfig;
    private SimpleDateFormat dateFormat;

    //========================================
    // Initializers
    //========================================
    static {
        // The native library has to be loaded before initialize calls setInstanceNative, so it is
        // loaded once when the class is first used.
        NativeLoader.loadLibrary();
    }

    //========================================
    // Constructors
    //========================================
    public RemoteConfiguration(FirebaseRemoteConfig config) {
        remoteConfig = config;
        // This format is used only for log messages and follows the device's default locale.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        initialize(config);
    }

    private void initialize(FirebaseRemoteConfig config) {
        // With a null config nothing is set up and the instance is never registered with the
        // native side. Because remoteConfig stays null, every getter then logs and returns its
        // fallback.
        if (config == null) {
            DebugLog.logError("RemoteConfiguration", "initialize: Parameter config is null.");
            return;
        }

        FirebaseRemoteConfigSettings.Builder settings_builder = new FirebaseRemoteConfigSettings.Builder();
        // The 60-second minimum fetch interval is set only in debug builds. Release builds keep
        // the builder's default.
        if (ApplicationUtil.isDebug()) {
            settings_builder.setMinimumFetchIntervalInSeconds(60L);
        }
        FirebaseRemoteConfigSettings configSettings = settings_builder.build();
        remoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                DebugLog.logDebug("RemoteConfiguration", "initialize - OnComplete: Setting configuration was completed.");
            }
        });

        FirebaseRemoteConfigInfo info = remoteConfig.getInfo();
        DebugLog.logDebug("RemoteConfiguration", String.format(Locale.getDefault(), "initialize: lastFetchStatus: %d lastFetchedTime: %d(%s), configuration_time: %s",
                info.getLastFetchStatus(),
                info.getFetchTimeMillis(),
                dateFormat.format(new Date(info.getFetchTimeMillis())),
                getStringConfiguration(RemoteConfigurationKey.ConfigurationTime)));

        // Only keys with a non-null default are registered, so keys without one stay absent from
        // the map. If two keys share the same key string, the later enum constant overwrites the
        // earlier entry.
        Map<String, Object> defaultValues = new HashMap<>();
        for (RemoteConfigurationKey key : RemoteConfigurationKey.values()) {
            if (key.getDefaultValue() != null) {
                defaultValues.put(key.getKey(), key.getDefaultValue());
            }
        }
        remoteConfig.setDefaultsAsync(defaultValues);

        // The native side receives this instance only after settings and defaults have been passed
        // on. A native failure is only logged, so construction still completes.
        try {
            setInstanceNative(this);
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("RemoteConfiguration", "A native exception occurred.", e);
        }
    }

    //========================================
    // Methods
    //========================================

    //----------------------------------------
    // Public
    //----------------------------------------
    /**
     * Gets the boolean value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The boolean value. False will be returned when failed to get the value.
     */
    public boolean getBooleanConfiguration(RemoteConfigurationKey key) {
        if (key == null) {
            DebugLog.logWarning("RemoteConfiguration", "getBooleanConfiguration: Parameter key is null.");
            return false;
        }

        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "getBooleanConfiguration: remoteConfig is null.");
            return false;
        }

        // The type check uses the value type declared on the key. A key of another type returns
        // false without reading any value.
        if (!Boolean.class.isAssignableFrom(key.getValueType())) {
            DebugLog.logError("RemoteConfiguration", "getNumberConfiguration: Configuration[" + key.getKey() + "] is not a boolean value.");
            return false;
        }

        FirebaseRemoteConfigValue value = remoteConfig.getValue(key.getKey());
        int source = value.getSource();
        // A source of 0 is treated as a missing configuration, so the fallback is returned. Every
        // other source value is read as present.
        if (source != 0) {
            try {
                // A value that cannot be read as a boolean throws IllegalArgumentException. It is
                // caught and logged, and the method falls through to false.
                return value.asBoolean();
            } catch (IllegalArgumentException e) {
                String message = "getNumberConfiguration: Failed to convert a string to a boolean value.";
                DebugLog.logErrorThrowable("RemoteConfiguration", message, e);
            }
        } else {
            DebugLog.logWarning("RemoteConfiguration", "getBooleanConfiguration: Configuration[" + key.getKey() + "] doesn't exist.");
        }

        return false;
    }

    /**
     * Gets the boolean value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The boolean value. False will be returned when failed to get the value.
     */
    public boolean getBooleanConfiguration(int code) {
        // If fromCode yields null for an unknown code, the key overload logs a warning and returns
        // false. Every int overload below relies on the same null check.
        return getBooleanConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the byte value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The byte value. 0 will be returned when failed to get the value.
     */
    public byte getByteConfiguration(RemoteConfigurationKey key) {
        // The value is parsed as a long and then narrowed, so out-of-range values wrap instead of
        // clamping. For example, 300 becomes 300 - 256 = 44.
        Number value = getNumberConfiguration(key, Byte.class);
        return value != null ? value.byteValue() : 0;
    }

    /**
     * Gets the byte value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The byte value. 0 will be returned when failed to get the value.
     */
    public byte getByteConfiguration(int code) {
        return getByteConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the double value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The double value. 0.0 will be returned when failed to get the value.
     */
    public double getDoubleConfiguration(RemoteConfigurationKey key) {
        Number value = getNumberConfiguration(key, Double.class);
        return value != null ? value.doubleValue() : 0.0D;
    }

    /**
     * Gets the double value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The double value. 0.0 will be returned when failed to get the value.
     */
    public double getDoubleConfiguration(int code) {
        return getDoubleConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the float value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The float value. 0.0F will be returned when failed to get the value.
     */
    public float getFloatConfiguration(RemoteConfigurationKey key) {
        // The value is parsed as a double and then narrowed, so digits beyond float precision are
        // lost.
        Number value = getNumberConfiguration(key, Float.class);
        return value != null ? value.floatValue() : 0.0F;
    }

    /**
     * Gets the float value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The float value. 0.0F will be returned when failed to get the value.
     */
    public float getFloatConfiguration(int code) {
        return getFloatConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the integer value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The integer value. 0 will be returned when failed to get the value.
     */
    public int getIntegerConfiguration(RemoteConfigurationKey key) {
        // Narrowing from long wraps, so 3000000000 becomes 3000000000 - 4294967296 = -1294967296.
        Number value = getNumberConfiguration(key, Integer.class);
        return value != null ? value.intValue() : 0;
    }

    /**
     * Gets the integer value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The integer value. 0 will be returned when failed to get the value.
     */
    public int getIntegerConfiguration(int code) {
        return getIntegerConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the time when the configuration was fetched last time.
     *
     * @return The time when configuration was fetched last time in milli seconds.
     */
    public long getLastUpdateTime() {
        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "getLastUpdateTime: remoteConfig is null.");
            return 0;
        }

        return remoteConfig.getInfo().getFetchTimeMillis();
    }

    /**
     * Gets the long value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The long value. 0 will be returned when failed to get the value.
     */
    public long getLongConfiguration(RemoteConfigurationKey key) {
        Number value = getNumberConfiguration(key, Long.class);
        return value != null ? value.longValue() : 0;
    }

    /**
     * Gets the long value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The long value. 0 will be returned when failed to get the value.
     */
    public long getLongConfiguration(int code) {
        return getLongConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the number value of remote configuration.
     *
     * @param key The remote configuration key.
     * @param valueType The type of value
     * @return The number value or null when failed to get the value.
     */
    public Number getNumberConfiguration(RemoteConfigurationKey key, Class<? extends Number> valueType) {
        if (key == null || valueType == null) {
            DebugLog.logWarning("RemoteConfiguration", "getNumberConfiguration: Parameter(s) is/are null.");
            return null;
        }

        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "getNumberConfiguration: remoteConfig is null.");
            return null;
        }

        // This checks only that the key holds some Number type, not that it matches valueType. A
        // key declared as Long can therefore be read as Double and the reverse.
        if (!Number.class.isAssignableFrom(key.getValueType())) {
            DebugLog.logError("RemoteConfiguration", "getNumberConfiguration: Configuration[" + key.getKey() + "] is not a number value.");
            return null;
        }

        // The key string comes from the enum, so every lookup uses the same name that was
        // registered in the defaults map.
        FirebaseRemoteConfigValue value = remoteConfig.getValue(key.getKey());
        int source = value.getSource();
        if (source != 0) {
            try {
                // Only Double and Float are parsed as decimals. Byte, Short, Integer, Long and any
                // other Number type take the whole-number path below.
                if (valueType == Double.class || valueType == Float.class) {
                    return Double.valueOf(value.asString());
                } else {
                    // Drops the fractional part before parsing the value as a long integer.
                    String strValue = value.asString();
                    // Any fractional part is cut off before the value is parsed as a long, so
                    // "12.9" becomes 12 and "-3.7" becomes -3, which truncates toward zero instead
                    // of rounding. ".5" leaves an empty string and "1e3" keeps its exponent; both
                    // fail to parse, and the method returns null.
                    int dotPosition;
                    if (strValue != null && (dotPosition = strValue.indexOf('.')) != -1) {
                        strValue =  strValue.substring(0, dotPosition);
                    }
                    return Long.valueOf(strValue);
                }
            } catch (NumberFormatException e) {
                String message = "getNumberConfiguration: Failed to convert a string to a number.";
                DebugLog.logErrorThrowable("RemoteConfiguration", message, e);
            }
        } else {
            DebugLog.logWarning("RemoteConfiguration", "getNumberConfiguration: Configuration[" + key.getKey() + "] doesn't exist.");
        }

        return null;
    }

    /**
     * Gets the short value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The short value. 0 will be returned when failed to get the value.
     */
    public short getShortConfiguration(RemoteConfigurationKey key) {
        // Narrowing from long wraps, so 70000 becomes 70000 - 65536 = 4464.
        Number value = getNumberConfiguration(key, Short.class);
        return value != null ? value.shortValue() : 0;
    }

    /**
     * Gets the short value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The short value. 0 will be returned when failed to get the value.
     */
    public short getShortConfiguration(int code) {
        return getShortConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Gets the string value of remote configuration.
     *
     * @param key The remote configuration key.
     * @return The string value or null when failed to get the value.
     */
    public String getStringConfiguration(RemoteConfigurationKey key) {
        if (key == null) {
            DebugLog.logWarning("RemoteConfiguration", "getStringConfiguration: Parameter key is null.");
            return null;
        }

        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "getStringConfiguration: remoteConfig is null.");
            return null;
        }

        // Keys not declared as String return null here even when a value exists.
        if (!String.class.isAssignableFrom(key.getValueType())) {
            DebugLog.logError("RemoteConfiguration", "getStringConfiguration: Configuration[" + key.getKey() + "] is not a string value.");
            return null;
        }

        FirebaseRemoteConfigValue value = remoteConfig.getValue(key.getKey());

        int source = value.getSource();
        if (source != 0) {
            // The string is returned exactly as stored, with no trimming or empty check. An empty
            // value is returned rather than null.
            return value.asString();
        } else {
            DebugLog.logWarning("RemoteConfiguration", "getStringConfiguration: Configuration[" + key.getKey() + "] doesn't exist.");
        }

        return null;
    }

    /**
     * Gets the string value of remote configuration.
     *
     * @param code The remote configuration key as integer.
     * @return The string value or null when failed to get the value.
     */
    public String getStringConfiguration(int code) {
        return getStringConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Checks whether a configuration exists or not.
     *
     * @param key The remote configuration key.
     * @return True will be returned when the configuration exists.
     */
    public boolean hasConfiguration(RemoteConfigurationKey key) {
        // Unlike the getters, this does not check the key's value type, so any key can be tested.
        if (key == null) {
            DebugLog.logWarning("RemoteConfiguration", "hasConfiguration: Parameter key is null.");
            return false;
        }

        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "hasConfiguration: remoteConfig is null.");
            return false;
        }

        FirebaseRemoteConfigValue value = remoteConfig.getValue(key.getKey());
        // This is the only method here that checks the looked-up value for null before reading its
        // source.
        if (value == null) {
            DebugLog.logWarning("RemoteConfiguration", "hasConfiguration: Configuration for key[" + key.getKey() + ": is null.");
            return false;
        }

        int source = value.getSource();
        if (source != 0) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether a configuration exists or not.
     *
     * @param code The remote configuration key as integer.
     * @return True will be returned when the configuration exists.
     */
    public boolean hasConfiguration(int code) {
        return hasConfiguration(RemoteConfigurationKey.fromCode(code));
    }

    /**
     * Checks whether the configuration has been updated.
     *
     * @return True will be returned when the configuration has been updated.
     */
    public boolean isUpdated() {
        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "isUpdated: remoteConfig is null.");
            return false;
        }

        // Only a last fetch status of exactly -1 counts as updated. Every other status, and a
        // missing remoteConfig, returns false.
        return remoteConfig.getInfo().getLastFetchStatus() == -1;
    }

    /**
     * Updates the configuration.
     */
    public void update() {
        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "update: remoteConfig is null.");
            return;
        }

        remoteConfig.fetch().addOnCompleteListener(createFetchListener());
    }

    /**
     * Updates the configuration at the time the application booted.
     * In debug builds a minimum interval of 60 seconds is used.
     */
    public void updateOnLaunch() {
        // Debug builds pass an explicit 60-second minimum interval, and release builds use the
        // no-argument update.
        if (ApplicationUtil.isDebug()) {
            update(60L);
        } else {
            update();
        }
    }
    
    /**
     * Updates the configuration.
     * The configuration will be not updated if the time spent after updating is less than the parameter minimumIntervalInSeconds.
     * @param minimumIntervalInSeconds The minimum interval in seconds to update the configuration.
     */
    public void update(long minimumIntervalInSeconds) {
        if (remoteConfig == null) {
            DebugLog.logError("RemoteConfiguration", "update: remoteConfig is null.");
            return;
        }

        remoteConfig.fetch(minimumIntervalInSeconds).addOnCompleteListener(createFetchListener());
    }

    /**
     * Both update overloads attach a new instance of this listener, so every fetch leads to its
     * own activation attempt and its own native notification.
     */
    private OnCompleteListener<Void> createFetchListener() {
        return new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    if (remoteConfig == null) {
                        DebugLog.logError("RemoteConfiguration", "OnCompleteListener.OnComplete: remoteConfig is null.");
                        return;
                    }

                    remoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            FirebaseRemoteConfigInfo info = remoteConfig.getInfo();

                            // A null result is treated the same as false and logged as not
                            // activated.
                            Boolean result = task.isSuccessful() ? task.getResult() : null;
                            if (result != null && result) {
                                DebugLog.logDebug("RemoteConfiguration", "OnCompleteListener.OnComplete - activate.OnComplete: Configuration was activated.");
                            } else {
                                DebugLog.logDebug("RemoteConfiguration", "OnCompleteListener.OnComplete - activate.OnComplete: Configuration was not activated.");
                            }
                            DebugLog.logDebug("RemoteConfiguration", String.format(Locale.getDefault(), "OnCompleteListener.OnComplete - activate.OnComplete: lastFetchStatus: %d lastFetchedTime: %d(%s), configuration_time: %s",
                                    info.getLastFetchStatus(),
                                    info.getFetchTimeMillis(),
                                    dateFormat.format(new Date(info.getFetchTimeMillis())),
                                    getStringConfiguration(RemoteConfigurationKey.ConfigurationTime)));

                            // The native side is notified only after the activation attempt has
                            // completed and its result has been logged.
                            try {
                                notifyUpdateNative();
                            } catch (NativeException e) {
                                DebugLog.logErrorThrowable("RemoteConfiguration", "A native exception occurred.", e);
                            }
                        }
                    });
                } else {
                    Exception e = task.getException();
                    if (e instanceof FirebaseRemoteConfigFetchThrottledException) {
                        FirebaseRemoteConfigFetchThrottledException throttledException = (FirebaseRemoteConfigFetchThrottledException) e;
                        DebugLog.logErrorThrowable("RemoteConfiguration", String.format(Locale.getDefault(),
                                "OnCompleteListener.OnComplete: Fetching configuration was throttled. End Time: %d (%s)",
                                throttledException.getThrottleEndTimeMillis(), dateFormat.format(new Date(throttledException.getThrottleEndTimeMillis()))), e);

                        // A throttled fetch still notifies the native side, so it carries on with
                        // the values already held. Other failures below only log and never notify.
                        try {
                            notifyUpdateNative();
                        } catch (NativeException nativeException) {
                            DebugLog.logErrorThrowable("RemoteConfiguration", "A native exception occurred.", nativeException);
                        }
                    } else {
                        // If the failed task reports no exception, nothing is logged at all.
                        if (e != null) {
                            DebugLog.logErrorThrowable("RemoteConfiguration", "OnCompleteListener.OnComplete: Fetching configuration was failed.", e);
                        }
                    }
                }
            }
        };
    }

    //========================================
    // Native method
    //========================================
    /**
     * The method for notifying a remote configuration was updated.
     */
    private native void notifyUpdateNative() throws NativeException;

    /**
     * The method for registering the instance of RemoteConfiguration to the native side.
     *
     * @param remoteConfiguration The instance of RemoteConfiguration.
     */
    private native void setInstanceNative(RemoteConfiguration remoteConfiguration) throws NativeException;
}

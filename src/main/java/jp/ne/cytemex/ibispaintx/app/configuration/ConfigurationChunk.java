/*
 * Created eagerly when the class is initialized, and the constructor runs the native
 * initialization once. Every public accessor wraps one private native method in the same
 * try/catch, so callers never see NativeException. Fallbacks differ by getter: null for strings,
 * false or 0 for most flags and times, true for the news flag, a fresh random UUID for the device
 * id, Twitter for the upload service and None for the stylus type. The news getter is the one
 * place where a shared-preferences value and a native value are combined.
 */
package jp.ne.cytemex.ibispaintx.app.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import app.remoteconfig.LoginProvider;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.ne.cytemex.ibispaintx.app.configuration.confirmation.ConfigurationKey;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import app.android.stylus.DigitalStylusType;

/**
 * Singleton facade over the native configuration store. No public method throws. Each native
 * failure is logged, reported, recorded in lastError, and replaced by a per-getter fallback value.
 * The confirmation and notification settings, which the native store does not hold, are kept in
 * the application's shared preferences.
 */
public class ConfigurationChunk {
    /**
     * Static initializers run in textual order, so this block must stay above the instance field;
     * otherwise the constructor would call initializeNative before the library is loaded.
     */
    static
    {
        NativeLoader.loadLibrary();
    }

    /**
     * Built during class initialization, so the first getInstance call also loads the library and
     * initializes the native store.
     */
    private static final ConfigurationChunk instance = new ConfigurationChunk();

    public static ConfigurationChunk getInstance() {
        return instance;
    }

    /**
     * Starts empty rather than null, and getArtInformationList returns this same list, so callers
     * share and can change it.
     */
    List<ArtInformation> items = new ArrayList<>();
    List<ArtInformation> pendingItems = null;

    /**
     * Each failing call overwrites this, and successful calls never clear it, so it holds the most
     * recent failure only.
     */
    private Throwable lastError = null;

    /**
     * Catches Throwable rather than NativeException because initialize already handles
     * NativeException; what reaches here are errors such as UnsatisfiedLinkError, and catching
     * them keeps class initialization from failing.
     */
    protected ConfigurationChunk() {
        try {
            initialize();
        }
        catch (final Throwable ex) {
            DebugLog.logErrorThrowable(ConfigurationChunk.class.getSimpleName(), "Failed to initialize the configuration.", ex);
            CrashReporter.logException(ex);
            lastError = ex;
        }
    }

    /**
     * Shared by every accessor except the constructor and save, which repeat these three steps
     * with their own log messages.
     */
    private void handleNativeException(final NativeException ex) {
        DebugLog.logErrorThrowable(ConfigurationChunk.class.getSimpleName(), "A native exception occurred.", ex);
        CrashReporter.logException(ex);
        lastError = ex;
    }

    private native String getAppleAccountNative() throws NativeException;

    private native String getAppleIdNative() throws NativeException;

    /**
     * This Apple expiry is a long natively, while the Facebook and Twitter expiries are doubles
     * that their public getters cast to long.
     */
    private native long getAppleTokenExpireDateNative() throws NativeException;

    private native String getAppleTokenNative() throws NativeException;

    private native String getDeviceUUIDNative() throws NativeException;

    private native String getFacebookAccountNative() throws NativeException;

    private native String getFacebookIdNative() throws NativeException;

    private native double getFacebookTokenExpireDateNative() throws NativeException;

    private native String getFacebookTokenNative() throws NativeException;

    private native String getFacebookTokenSecretNative() throws NativeException;

    private native String getGoogleAuthenticationDataNative() throws NativeException;

    private native String getGoogleIdNative() throws NativeException;

    private native boolean getNoticeSystemNewsNative() throws NativeException;

    private native String getPreviousAppVersionNative() throws NativeException;

    private native boolean getProvideAnalyticsDataNative() throws NativeException;

    private native boolean getRestoredPurchasingNative() throws NativeException;

    private native int getSelectionDigitalStylusTypeNative() throws NativeException;

    private native String getSignInWithAppleIdNative() throws NativeException;

    private native String getTwitterAccountNative() throws NativeException;

    private native String getTwitterIdNative() throws NativeException;

    private native String getTwitterProfileNameNative() throws NativeException;

    private native double getTwitterTokenExpireDateNative() throws NativeException;

    private native String getTwitterTokenNative() throws NativeException;

    private native String getTwitterTokenSecretNative() throws NativeException;

    private native boolean getUploadMyYouTubeAccountNative() throws NativeException;

    private native int getUploadServiceIdNative() throws NativeException;

    private native boolean getUseExternalStorageNative() throws NativeException;

    private native void initializeNative() throws NativeException;

    private native boolean isFirstBootNative() throws NativeException;

    private native boolean isUpdatedNative() throws NativeException;

    private native void resetBootStateNative() throws NativeException;

    private native void saveNative() throws NativeException;

    private native void setExpiredPrimeMemberTermNative(int expiredTerm) throws NativeException;

    private native void setGoogleAuthenticationDataNative(String value) throws NativeException;

    private native void setRestoredPurchasingNative(boolean value) throws NativeException;

    private native void setSelectionDigitalStylusTypeNative(int typeCode) throws NativeException;

    private native void setUseExternalStorageNative(boolean value) throws NativeException;

    public String getAppleAccount() {
        try {
            return getAppleAccountNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getAppleId() {
        try {
            return getAppleIdNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getAppleToken() {
        try {
            return getAppleTokenNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public long getAppleTokenExpireDateNoThrow() {
        try {
            return getAppleTokenExpireDateNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return 0;
        }
    }

    /**
     * The fallback is a new random value on each failure and is not stored, so two failing calls
     * return different ids.
     */
    public String getDeviceUUID() {
        try {
            return getDeviceUUIDNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return UUID.randomUUID().toString();
        }
    }

    public String getFacebookAccount() {
        try {
            return getFacebookAccountNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getFacebookId() {
        try {
            return getFacebookIdNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getFacebookToken() {
        try {
            return getFacebookTokenNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public long getFacebookTokenExpireDate() {
        try {
            // The cast truncates toward zero, so a native 12.9 becomes 12.
            return (long)getFacebookTokenExpireDateNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return 0;
        }
    }

    public String getFacebookTokenSecret() {
        try {
            return getFacebookTokenSecretNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getGoogleAuthenticationData() {
        try {
            return getGoogleAuthenticationDataNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getGoogleId() {
        try {
            return getGoogleIdNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public boolean getNoticeSystemNews() {
        try {
            // "No" to push notifications (setNewsNotificationEnabled) turns the system news off too.
            return getPreferences().getBoolean("NewsNotificationEnabled", true) && getNoticeSystemNewsNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return true;
        }
    }

    public String getPreviousAppVersion() {
        try {
            return getPreviousAppVersionNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public boolean getProvideAnalyticsData() {
        try {
            return getProvideAnalyticsDataNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return false;
        }
    }

    public boolean getRestoredPurchasing() {
        try {
            return getRestoredPurchasingNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return false;
        }
    }

    /**
     * The stored int is turned back into an enum through fromCode; on failure this falls back to
     * None.
     */
    public DigitalStylusType getSelectionDigitalStylusType() {
        try {
            return DigitalStylusType.fromCode(getSelectionDigitalStylusTypeNative());
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return DigitalStylusType.None;
        }
    }

    public String getSignInWithAppleId() {
        try {
            return getSignInWithAppleIdNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getTwitterAccount() {
        try {
            return getTwitterAccountNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getTwitterId() {
        try {
            return getTwitterIdNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getTwitterProfileName() {
        try {
            return getTwitterProfileNameNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public String getTwitterToken() {
        try {
            return getTwitterTokenNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public long getTwitterTokenExpireDate() {
        try {
            return (long)getTwitterTokenExpireDateNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return 0;
        }
    }

    public String getTwitterTokenSecret() {
        try {
            return getTwitterTokenSecretNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return null;
        }
    }

    public boolean getUploadMyYouTubeAccount() {
        try {
            return getUploadMyYouTubeAccountNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return false;
        }
    }

    public LoginProvider getUploadService() {
        try {
            // The stored int is an index turned into a LoginProvider through fromIndex; on failure
            // this falls back to Twitter.
            return LoginProvider.fromIndex(getUploadServiceIdNative());
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return LoginProvider.Twitter;
        }
    }

    public boolean getUseExternalStorage() {
        try {
            return getUseExternalStorageNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return false;
        }
    }

    /**
     * Public and also called by the constructor, so a later call runs the native initialization
     * again.
     */
    public void initialize() {
        try {
            initializeNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    public boolean isFirstBoot() {
        try {
            return isFirstBootNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return false;
        }
    }

    public boolean isUpdated() {
        try {
            return isUpdatedNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
            return false;
        }
    }

    public void resetBootState() {
        try {
            resetBootStateNative();
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    public void save() {
        try {
            saveNative();
        }
        catch (final NativeException ex) {
            // Same handling as handleNativeException, but with its own log message so failed saves
            // can be told apart in logs.
            DebugLog.logErrorThrowable(ConfigurationChunk.class.getSimpleName(), "Failed to save.", ex);
            CrashReporter.logException(ex);
            lastError = ex;
        }
    }

    public void setExpiredPrimeMemberTerm(int term) {
        try {
            setExpiredPrimeMemberTermNative(term);
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    public void setGoogleAuthenticationData(String account) {
        try {
            setGoogleAuthenticationDataNative(account);
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    public void setRestoredPurchasing(boolean value) {
        try {
            setRestoredPurchasingNative(value);
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    public void setSelectionDigitalStylusType(DigitalStylusType type) {
        try {
            // A null type is stored as None's code, so reading it back gives fromCode of that
            // code.
            setSelectionDigitalStylusTypeNative(type != null ? type.getCode() : DigitalStylusType.None.getCode());
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    public void setUseExternalStorage(boolean useExternalStorage) {
        try {
            setUseExternalStorageNative(useExternalStorage);
        }
        catch (final NativeException ex) {
            handleNativeException(ex);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ArtInformation> getArtInformationList() {
        return items;
    }

    private SharedPreferences getPreferences() {
        // ensureContext runs before the static context is read, so this works even when called
        // before that context was set elsewhere.
        ApplicationUtil.ensureContext();
        return ApplicationUtil.context.getSharedPreferences("ConfigurationChunk", Context.MODE_PRIVATE);
    }

    /**
     * True until the user has confirmed the setting once.
     */
    public boolean isConfirmationRequired(ConfigurationKey key) {
        // The key is built from the enum constant's name, so renaming a ConfigurationKey constant
        // loses its stored value and it reads as true again.
        return getPreferences().getBoolean("ConfirmationRequired." + key.name(), true);
    }

    public void setConfirmationRequired(ConfigurationKey key, boolean required) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following isConfirmationRequired already sees the new value.
        getPreferences().edit().putBoolean("ConfirmationRequired." + key.name(), required).apply();
    }

    public void setPushNotificationEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("PushNotificationEnabled", enabled).apply();
    }

    public void setCommentNotificationEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("CommentNotificationEnabled", enabled).apply();
    }

    public void setFollowNotificationEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("FollowNotificationEnabled", enabled).apply();
    }

    public void setLikeNotificationEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("LikeNotificationEnabled", enabled).apply();
    }

    /**
     * When absent the flag defaults to true; setting it false makes getNoticeSystemNews return
     * false without asking the native store.
     */
    public void setNewsNotificationEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("NewsNotificationEnabled", enabled).apply();
    }
}

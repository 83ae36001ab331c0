/*
 * Wraps a native download manager, found by a long address, and forwards queueing, cancelling,
 * pausing, querying and user-agent calls to private native methods. Every public wrapper first
 * checks that the address is nonzero and catches NativeException. On failure it logs and returns a
 * neutral value (DOWNLOAD_ID_NONE, 0, false or null) instead of throwing. setInstanceAddress links
 * this object to the native side and unlinks the previous one. Listeners are kept in a locked
 * list, each paired with the registration id the native side returns. postTask runs native tasks
 * on the UI thread.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.downloader;

import android.os.Handler;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

public class Downloader {
    /**
     * Zero is the id for no download: every failure path returns it, and cancelDownload rejects
     * it.
     */
    public static final int DOWNLOAD_ID_NONE = 0;
    /**
     * Tag for every log line; the subclass passes its own through the protected constructor.
     */
    protected String logTag;
    /**
     * Zero means unset; every wrapper tests it before touching the native side.
     */
    protected long instanceAddress;
    /**
     * Pairs a listener with its native registration id; an id of 0 marks an entry not yet
     * registered natively.
     */
    protected class ListenerInformation {
        DownloaderListener listener = null;
        long registrationId = 0;
    }
    /**
     * Guarded by its own monitor in registerListener, unregisterListener and onUnregisterListener.
     */
    protected final List<ListenerInformation> listeners;
    protected Handler handler;

    protected Downloader(String logTag, long instanceAddress) {
        this.logTag = logTag;
        // Cleared first so that setInstanceAddress below sees a change for any nonzero address and
        // hands this object to the native side; with 0 that call does nothing.
        this.instanceAddress = 0;
        listeners = new ArrayList<ListenerInformation>();
        // The no-argument Handler binds to the constructing thread's Looper, so postTask later
        // posts to that thread, and construction needs a thread that has a Looper.
        handler = new Handler();
        setInstanceAddress(instanceAddress);
    }

    public Downloader(long instanceAddress) {
        this("Downloader", instanceAddress);
    }

    /**
     * Queues a download with no referrer, sending null in its place. A null url or an unset
     * address gives DOWNLOAD_ID_NONE, and a null header map sends no extra headers. Otherwise the
     * native id is returned, or DOWNLOAD_ID_NONE if the native call throws.
     */
    public int addDownload(String url, String destinationDirectory, String additionalHeader, Map<String, String> extraHeaderMap, int downloadType) {
        if(url == null) {
            DebugLog.logWarning(logTag, "addDownload: Parameter(s) is/are invalid.");
            return DOWNLOAD_ID_NONE;
        }
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "addDownload: C++ instance address is not set.");
            return DOWNLOAD_ID_NONE;
        }

        String[] extraHeaderArray = null;
        if(extraHeaderMap != null) {
            extraHeaderArray = convertExtraHeaderMap(extraHeaderMap);
        }

        try {
            return addDownloadNative(
                instanceAddress,
                url,
                null,
                destinationDirectory,
                additionalHeader,
                extraHeaderArray,
                downloadType
            );
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return DOWNLOAD_ID_NONE;
    }

    /**
     * Same flow as the other overload, except that a referrer is required: a null referrerUrl is
     * rejected here rather than passed on as null.
     */
    public int addDownload(String url, String referrerUrl, String destinationDirectory, String additionalHeader, Map<String, String> extraHeaderMap, int downloadType) {
        if(url == null || referrerUrl == null) {
            DebugLog.logWarning(logTag, "addDownload: Parameter(s) is/are invalid.");
            return DOWNLOAD_ID_NONE;
        }
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "addDownload: C++ instance address is not set.");
            return DOWNLOAD_ID_NONE;
        }

        String[] extraHeaderArray = null;
        if(extraHeaderMap != null) {
            extraHeaderArray = convertExtraHeaderMap(extraHeaderMap);
        }

        try {
            return addDownloadNative(
                    instanceAddress,
                    url,
                    referrerUrl,
                    destinationDirectory,
                    additionalHeader,
                    extraHeaderArray,
                    downloadType
            );
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return DOWNLOAD_ID_NONE;
    }

    /**
     * Flattens the map into alternating key and value slots in keySet order, so {A=1, B=2} becomes
     * [A, 1, B, 2] (order as the map yields it), with length 2 × size. An empty map gives an empty
     * array, and a null value is stored as null in its slot.
     */
    protected String[] convertExtraHeaderMap(Map<String, String> headerMap) {
        if(headerMap == null) {
            DebugLog.logWarning(logTag, "convertExtraHeaderMap: Parameter headerMap cannot be a null.");
            return null;
        }

        String[] headerArray = new String[headerMap.size() * 2];
        int index = 0;
        for(String key : headerMap.keySet()) {
            headerArray[index++] = key;
            headerArray[index++] = headerMap.get(key);
        }
        return headerArray;
    }

    public void cancelCurrentDownload() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "cancelCurrentDownload: C++ instance address is not set.");
            return;
        }

        try {
            cancelCurrentDownloadNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
    }

    /**
     * Zero is rejected before the address check because it never names a download.
     */
    public void cancelDownload(int downloadId) {
        if(downloadId == DOWNLOAD_ID_NONE) {
            DebugLog.logWarning(logTag, "cancelDownload: Parameter downloadId is invalid.");
            return;
        }
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "cancelDownload: C++ instance address is not set.");
            return;
        }

        try {
            cancelDownloadNative(instanceAddress, downloadId);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
    }

    public void cancelDownloadAll() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "cancelDownloadAll: C++ instance address is not set.");
            return;
        }

        try {
            cancelDownloadAllNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
    }

    /**
     * The single handler for every caught NativeException. It only logs, so each caller goes on to
     * its fallback return value.
     */
    protected void catchNativeException(NativeException exception) {
        DebugLog.logErrorThrowable(logTag, "catchNativeException: A native exception occurred.", exception);
    }

    public int getCurrentDownloadId() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "getCurrentDownloadId: C++ instance address is not set.");
            return DOWNLOAD_ID_NONE;
        }

        try {
            return getCurrentDownloadIdNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return DOWNLOAD_ID_NONE;
    }

    /**
     * Returns null both for an unset address and for a native error, so a null result cannot tell
     * these apart.
     */
    public String getDefaultUserAgent() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "getDefaultUserAgent: C++ instance address is not set.");
            return null;
        }

        try {
            return getDefaultUserAgentNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return null;
    }

    public int getDownloadCount() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "getDownloadCount: C++ instance address is not set.");
            return 0;
        }

        try {
            return getDownloadCountNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return 0;
    }

    /**
     * Same 0 fallback as the untyped count; downloadType is passed through without checks.
     */
    public int getDownloadCount(int downloadType) {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "getDownloadCount: C++ instance address is not set.");
            return 0;
        }

        try {
            return getDownloadCountNative(instanceAddress, downloadType);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return 0;
    }

    public long getInstanceAddress() {
        return instanceAddress;
    }

    /**
     * false is also the answer for an unset address or a native error, so false does not prove
     * that nothing is downloading.
     */
    public boolean isDownloading() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "isDownloading: C++ instance address is not set.");
            return false;
        }

        try {
            return isDownloadingNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return false;
    }

    public boolean isPaused() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "isPaused: C++ instance address is not set.");
            return false;
        }

        try {
            return isPausedNative(instanceAddress);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
        return false;
    }

    /**
     * Drops the first entry that carries this id, finishing the two-step removal that
     * unregisterListener starts. Id 0 is ignored because every entry not registered natively holds
     * 0, so a match on 0 would remove an arbitrary one.
     */
    public void onUnregisterListener(long registrationId) {
        if(registrationId == 0) {
            return;
        }

        synchronized(listeners) {
            for(int i = 0; i < listeners.size(); i++) {
                ListenerInformation listenerInformation = listeners.get(i);
                if(listenerInformation.registrationId == registrationId) {
                    // Removing by index and then breaking stops the loop from stepping over the
                    // element that shifts into slot i.
                    listeners.remove(i);
                    break;
                }
            }
        }
    }

    public void pauseDownload() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "pauseDownload: C++ instance address is not set.");
            return;
        }

        try {
            pauseDownloadNative(
                    instanceAddress
            );
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
    }

    /**
     * Runs the native task at once when already on the UI thread, and otherwise posts it through
     * handler. The address is read when the runnable runs, not when it is posted, so a posted task
     * that runs after the address is cleared is dropped with a warning.
     */
    public void postTask(int taskId, long taskData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(instanceAddress == 0) {
                    DebugLog.logWarning(logTag, "postTask - run: C++ instance address is not set.");
                    return;
                }

                try {
                    runTaskNative(instanceAddress, taskId, taskData);
                }
                catch(NativeException exception) {
                    catchNativeException(exception);
                }
            }
        };
        if(ApplicationUtil.isUIThread()) {
            runnable.run();
        }
        else {
            handler.post(runnable);
        }
    }

    /**
     * Listeners are compared by identity, and a listener already registered natively is ignored.
     * The Java entry is added before the native call. If the address is 0 or native registration
     * throws, the entry stays in the list with registrationId 0 until the next call retries it.
     */
    public void registerListener(DownloaderListener listener) {
        if(listener == null) {
            return;
        }

        synchronized(listeners) {
            for(ListenerInformation listenerInformation : listeners) {
                if(listener == listenerInformation.listener) {
                    if(listenerInformation.registrationId != 0) {
                        return;
                    }
                    // Not registered natively yet: the entry is made again and registration retried.
                    listeners.remove(listenerInformation);
                    // Breaking right after the remove keeps the for-each iterator from being
                    // advanced over a modified list, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }

            // The new entry goes to the end of the list with registrationId 0 until a native call
            // succeeds.
            ListenerInformation listenerInformation = new ListenerInformation();
            listenerInformation.listener = listener;
            listeners.add(listenerInformation);

            if(instanceAddress == 0) {
                DebugLog.logWarning(logTag, "registerListener: C++ instance address is not set.");
                return;
            }
            try {
                // The id is stored only if the call returns. On an exception it stays 0, and both
                // registerListener and unregisterListener treat 0 as not registered natively.
                listenerInformation.registrationId = registerListenerNative(instanceAddress, listener);
            }
            catch(NativeException exception) {
                catchNativeException(exception);
            }
        }
    }

    public void resumeDownload() {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "resumeDownload: C++ instance address is not set.");
            return;
        }

        try {
            resumeDownloadNative(
                    instanceAddress
            );
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
    }

    public void setDefaultUserAgent(String userAgent) {
        if(instanceAddress == 0) {
            DebugLog.logWarning(logTag, "setDefaultUserAgent: C++ instance address is not set.");
            return;
        }

        try {
            setDefaultUserAgentNative(instanceAddress, userAgent);
        }
        catch(NativeException exception) {
            catchNativeException(exception);
        }
    }

    /**
     * Unlinks the old native object by passing it null, then links the new one to this object. The
     * same value is a no-op, and 0 only unlinks. Errors on either side are logged, and the new
     * address is stored anyway. Existing listener registration ids are left as they are.
     */
    public void setInstanceAddress(long newInstanceAddress) {
        if(instanceAddress == newInstanceAddress) {
            return;
        }

        if(instanceAddress != 0) {
            try {
                setJavaObjectNative(instanceAddress, null);
            }
            catch(NativeException exception) {
                catchNativeException(exception);
            }
        }

        // Assigned between the two native calls, so the old address is detached before it is
        // overwritten.
        instanceAddress = newInstanceAddress;

        if(instanceAddress != 0) {
            try {
                setJavaObjectNative(instanceAddress, this);
            }
            catch(NativeException exception) {
                catchNativeException(exception);
            }
        }
    }

    /**
     * With an unset address or no native registration, the entry is removed from the Java list
     * right away. Otherwise only the native side is told, and the Java entry is removed only when
     * onUnregisterListener receives its registration id.
     */
    public void unregisterListener(DownloaderListener listener) {
        if(listener == null) {
            return;
        }

        synchronized(listeners) {
            for(int i = 0; i < listeners.size(); i++) {
                ListenerInformation listenerInformation = listeners.get(i);
                if(listenerInformation.listener == listener) {
                    // With no address no native call is possible, so the entry is removed here
                    // instead of waiting for onUnregisterListener.
                    if(instanceAddress == 0) {
                        DebugLog.logWarning(logTag, "unregisterListener: C++ instance address is not set.");
                        listeners.remove(i);
                        return;
                    }
                    if(listenerInformation.registrationId == 0) {
                        listeners.remove(i);
                        return;
                    }

                    try {
                        unregisterListenerNative(instanceAddress, listenerInformation.registrationId);
                    }
                    catch(NativeException exception) {
                        catchNativeException(exception);
                    }
                    // The entry stays in the list after this; if the native call threw, it stays
                    // with its nonzero id.
                    break;
                }
            }
        }
    }

    /**
     * Every native method takes the address as its first argument, and each caller above has
     * checked that it is nonzero.
     */
    private native int addDownloadNative(long nativeInstanceAddress, String url, String referrerUrl, String destinationDirectory, String additionalHeader, String[] extraHeaderArray, int downloadType) throws NativeException;
    private native void cancelCurrentDownloadNative(long nativeInstanceAddress) throws NativeException;
    private native void cancelDownloadNative(long nativeInstanceAddress, int downloadId) throws NativeException;
    private native void cancelDownloadAllNative(long nativeInstanceAddress) throws NativeException;
    private native int getCurrentDownloadIdNative(long nativeInstanceAddress) throws NativeException;
    private native String getDefaultUserAgentNative(long nativeInstanceAddress) throws NativeException;
    private native int getDownloadCountNative(long nativeInstanceAddress) throws NativeException;
    private native int getDownloadCountNative(long nativeInstanceAddress, int downloadType) throws NativeException;
    private native boolean isDownloadingNative(long nativeInstanceAddress) throws NativeException;
    private native boolean isPausedNative(long nativeInstanceAddress) throws NativeException;
    private native void pauseDownloadNative(long nativeInstanceAddress) throws NativeException;
    private native void runTaskNative(long nativeInstanceAddress, int taskId, long taskData) throws NativeException;
    private native long registerListenerNative(long nativeInstanceAddress, Object listener) throws NativeException;
    private native void resumeDownloadNative(long nativeInstanceAddress) throws NativeException;
    private native void setDefaultUserAgentNative(long nativeInstanceAddress, String userAgent) throws NativeException;
    private native void setJavaObjectNative(long nativeInstanceAddress, Object downloader) throws NativeException;
    private native void unregisterListenerNative(long nativeInstanceAddress, long registrationId) throws NativeException;
    static {
        // Loads the native library when the class is initialised, before any native method here
        // can be called.
        NativeLoader.loadLibrary();
    }

}

package jp.ne.cytemex.ibispaintx.app.jni;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.diagnostics.DebugLog;
import app.diagnostics.EventLogger;
import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * The class to access permissions.
 */
public class PermissionManager {
	static {
		NativeLoader.loadLibrary();
	}

	/**
	 * Per-request record. It stays in requestMap while the system dialog is open, then becomes
	 * pendingRequest once answered but not yet reported. The keys in getBundle and in the Bundle
	 * constructor must match, or the record is lost when the activity is recreated.
	 */
	private class RequestInformation {
		public int requestId = 0;
		public int permissionType = 0;
		public boolean granted = false;

		public RequestInformation() {
		}

		public Bundle getBundle() {
			Bundle bundle = new Bundle();
			bundle.putInt("_RequestInformation_RequestId", requestId);
			bundle.putInt("_RequestInformation_PermissionType", permissionType);
			bundle.putBoolean("_RequestInformation_Granted", granted);
			return bundle;
		}

		/**
		 * A null bundle yields request ID 0, permission type 0 and not granted.
		 */
		public RequestInformation(Bundle bundle) {
			this();

			if(bundle == null) {
				DebugLog.logWarning("PermissionManager", "RequestInformation: Parameter bundle cannot be a null.");
				return;
			}

			requestId = bundle.getInt("_RequestInformation_RequestId");
			permissionType = bundle.getInt("_RequestInformation_PermissionType");
			granted = bundle.getBoolean("_RequestInformation_Granted");
		}
	}

	public interface Callback {
		public void runOnUIThread(Runnable runnable);

		public void catchNativeException(NativeException e);

		public int generatePermissionRequestCode();
	}

	protected long nativeInstanceAddress = 0;
	private Activity activity = null;

	private RequestInformation pendingRequest = null;
	private Callback callback = null;
	private SparseArray<RequestInformation> requestMap = new SparseArray<RequestInformation>();
	private boolean resumed = false;

	/**
	 * Constructor
	 */
	public PermissionManager() {
	}

	/**
	 * Handle a native exception.
	 *
	 * @param e A native exception
	 */
	private void notifyNativeException(NativeException e) {
		if(e == null) return;

		DebugLog.logErrorThrowable("PermissionManager", "catchNativeException: A native exception occurred.", e);
		Callback _callback = callback;
		if(_callback != null) _callback.catchNativeException(e);
	}

	/**
	 * Maps native permission types 0 to 2 to Android permission names. Any other value returns
	 * null, which callers report as 0.
	 */
	private static String convertPermissionTypeToAndroidPermission(int permissionType) {
		switch(permissionType) {
		case 0:
			return Manifest.permission.RECORD_AUDIO;

		case 1:
			return Manifest.permission.READ_EXTERNAL_STORAGE;

		case 2:
			return Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}

		EventLogger.logEvent(false, "PermissionManager.convertPermissionTypeToAndroidPermission unknown PermissionType.");
		return null;
	}

	/**
	 * Convert the grant state of the request into a result.
	 * Notify the result to the C++ code.
	 *
	 * @param info A request information whose result is notified
	 */
	private void handleRequestInformation(RequestInformation info) {
		// A denied request reports 2 without a check. A granted one is checked again, so a missing
		// microphone or unmounted storage still reports 0.
		if(info == null) return;

		int resultCode = 2;
		if(info.granted) {
			// A denied state (1) is reported as 2.
			int state = getPermissionState(info.permissionType);
			resultCode = (state == 1 ? 2 : state);
		}

		notifyFinishRequestPermission(info.requestId, info.permissionType, resultCode);
	}

	/**
	 * Notify the result to the C++ code.
	 *
	 * @param requestId A request ID to notify the result
	 * @param resultCode The result to be notified
	 */
	private void notifyFinishRequestPermission(int requestId, int permissionType, int resultCode) {
		// Before initialize creates the native instance, or after terminate, the result is dropped
		// with only a warning.
		if(nativeInstanceAddress == 0) {
			DebugLog.logWarning("PermissionManager", "notifyFinishRequestPermission: C++ instance address is not set.");
			return;
		}

		try {
			onRequestPermissionResultNative(nativeInstanceAddress, requestId, permissionType, resultCode);
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	/**
	 * Get a permission state.
	 *
	 * @param permissionType Types of permission, which are checked whether the application already has
	 * @return Permission states
	 */
	public int getPermissionState(int permissionType) {
		// Returns 0 for an unknown type, a missing activity, or missing hardware or storage.
		// Returns 1 when not granted and no rationale is wanted, 2 when not granted and a
		// rationale is wanted, and 3 when granted and usable.
		String permission = convertPermissionTypeToAndroidPermission(permissionType);
		if(permission == null) {
			DebugLog.logError("PermissionManager", "getPermissionState: Unknown permissionType: " + permissionType);
			return 0;
		}

		Activity _activity = activity;
		if(_activity == null) {
			DebugLog.logError("PermissionManager", "getPermissionState: activity is null.");
			return 0;
		}

		int testResult = ContextCompat.checkSelfPermission(_activity, permission);
		if(testResult != PackageManager.PERMISSION_GRANTED) {
			// The permission is not accepted. Check whether the user has denied the permission.
			return (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? 2 : 1);
		}

		// Being granted is not enough. The hardware or storage behind the permission must also be
		// present.
		switch(permissionType) {
		case 0: // Manifest.permission.RECORD_AUDIO
			PackageManager pm = activity.getPackageManager();
			if(pm == null) {
				DebugLog.logError("PermissionManager", "getPermissionState: Failed to get a PackageManager class.");
				return 0;
			}

			if(!pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
				// No microphone feature found.
				return 0;
			}
			break;

		case 1: // Manifest.permission.READ_EXTERNAL_STORAGE
		case 2: { // Manifest.permission.WRITE_EXTERNAL_STORAGE
			// Read-only media counts as available for the write type as well.
			String state = Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(state) &&
				!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				return 0;
			}
			break;
		}

		default:
			DebugLog.logError("PermissionManager", "getPermissionState: Unknown permissionType: " + permissionType);
			return 0;
		}

		return 3;
	}

	/**
	 * Initialize this class.
	 * @param callback A callback object
	 */
	public void initialize(Callback callback) {
		this.callback = callback;

		try {
			// Every native call receives this address. While it is 0, results are not delivered.
			nativeInstanceAddress = createInstanceNative();
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	/**
	 * Restore states.
	 *
	 * @param savedInstanceState The storage into which the states are saved
	 * @see Activity#onCreate
	 */
	public void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState == null) return;

		// Reads back what onSaveInstanceState wrote, under the same keys, so an answer arriving
		// after recreation still finds its request.
		if(savedInstanceState.containsKey("_PermissionManager_PendingInfo")) {
			pendingRequest = new RequestInformation(savedInstanceState.getBundle("_PermissionManager_PendingInfo"));
		}

		SparseArray<Parcelable> requestInfos = savedInstanceState.getSparseParcelableArray("_PermissionManager_RequestMap");
		if(requestInfos != null) {
			int count = requestInfos.size();
			for(int i = 0; i < count; i++) {
				int requestCode = requestInfos.keyAt(i);
				// The keys are the request codes given to requestPermissions.
				// onRequestPermissionsResult looks them up by the same code.
				requestMap.put(requestCode, new RequestInformation((Bundle)requestInfos.get(requestCode)));
			}
		}
	}

	/**
	 * Record the result of a request of <code>requestCode</code>.
	 *
	 * @param requestCode A requestCode obtained by generatePermissionRequestCode of a Callback object
	 * @param permissions A permission that a user determined
	 * @param grantResults Results of the permission which a user determined
	 * @return If the method returns true, it means that the request is for PermissionManager
	 * @see Activity#onRequestPermissionsResult
	 */
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes missing from requestMap belong to other requesters. Returning false leaves them to
		// be handled elsewhere.
		RequestInformation info = requestMap.get(requestCode);
		if(info == null) return false;

		// A result with no grant entries but some permissions is ignored, and the request stays in
		// requestMap. Both arrays empty means the dialog was interrupted, and that is treated as
		// denied.
		if(grantResults.length < 1 && permissions.length != 0) {
			EventLogger.logEvent(false, "unknown argument (grantResults.length < 1).");
			return false;
		}

		// The entry is removed before reporting, so a repeated result for this code returns false.
		requestMap.remove(requestCode);
		pendingRequest = info;

		if(grantResults.length > 0) {
			info.granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
		} else {
			info.granted = false;
		}

		// While paused, the answer waits in pendingRequest until onResume. A second answer before
		// then replaces the first.
		if(resumed) {
			handleRequestInformation(info);
			pendingRequest = null;
		}
		return true;
	}

	/**
	 * Notify the pending results when the activity resumes.
	 *
	 * @see Activity#onResume
	 */
	public void onResume() {
		resumed = true;

		if(pendingRequest != null) {
			handleRequestInformation(pendingRequest);
			pendingRequest = null;
		}

		// From Android P on, any request still open at resume is reported as not granted and the
		// map is emptied.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Requests still waiting for a result are reported as not granted.
			int count = requestMap.size();
			for(int i = 0; i < count; i++) {
				RequestInformation info = requestMap.get(requestMap.keyAt(i));
				info.granted = false;
				handleRequestInformation(info);
			}

			requestMap.clear();
		}
	}

	/**
	 * Mark the activity as paused.
	 *
	 * @see Activity#onPause
	 */
	public void onPause() {
		resumed = false;
	}

	/**
	 * Save states.
	 *
	 * @param outState A storage to save states into
	 * @see Activity#onSaveInstanceState
	 */
	public void onSaveInstanceState(Bundle outState) {
		if(pendingRequest != null) {
			outState.putParcelable("_PermissionManager_PendingInfo", pendingRequest.getBundle());
		}

		// Open requests are saved alongside pendingRequest so onCreate can restore both.
		int count = requestMap.size();
		SparseArray<Bundle> requestInfos = new SparseArray<Bundle>(count);

		for(int i = 0; i < count; i++) {
			int requestCode = requestMap.keyAt(i);
			requestInfos.append(requestCode, requestMap.get(requestCode).getBundle());
		}

		outState.putSparseParcelableArray("_PermissionManager_RequestMap", requestInfos);
	}

	/**
	 * Set an Activity.
	 * @param activity An Activity instance
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Request permission to the system.
	 * The request is run on the UI thread.
	 *
	 * @param requestId A request ID for this request
	 * @param permissionType Types of permission that a user will determine
	 */
	public void requestPermission(int requestId, int permissionType) {
		// All checks and the request run on the UI thread. Every early exit notifies native code
		// at once. Only the final requestPermissions call waits for onRequestPermissionsResult.
		Runnable runnable = () -> {
			String permission = convertPermissionTypeToAndroidPermission(permissionType);
			if(permission == null) {
				DebugLog.logError("PermissionManager", "requestPermission: Unknown permissionType: " + permissionType);
				notifyFinishRequestPermission(requestId, permissionType, 0);
				return;
			}

			// Before Android M, permissions are granted at install, so the current state is
			// reported without a dialog.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// Check the current permission state. And notify the result.
				int state = getPermissionState(permissionType);
				notifyFinishRequestPermission(requestId, permissionType, state);
				return;
			}

			if(activity == null) {
				DebugLog.logError("PermissionManager", "requestPermission: activity is null.");
				notifyFinishRequestPermission(requestId, permissionType, 2);
				return;
			}

			// Already granted: no dialog is shown. The reported state can still be 0 if hardware
			// or storage is missing.
			if(ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
				// Check the current permission state. And notify the result.
				int state = getPermissionState(permissionType);
				notifyFinishRequestPermission(requestId, permissionType, state);
				return;
			}

			if(callback == null || activity == null) {
				DebugLog.logError("PermissionManager", "requestPermission: callback/activity is/are not set.");
				notifyFinishRequestPermission(requestId, permissionType, 2);
				return;
			}

			int requestCode = callback.generatePermissionRequestCode();
			// Request code 0 is refused and reported as 2.
			if(requestCode == 0) {
				DebugLog.logError("PermissionManager", "requestPermission: requestCode must be non-zero.");
				notifyFinishRequestPermission(requestId, permissionType, 2);
				return;
			}

			RequestInformation requestInformation = new RequestInformation();
			requestInformation.requestId = requestId;
			requestInformation.permissionType = permissionType;
			// Registered before requestPermissions so that the result callback finds the entry.
			requestMap.put(requestCode, requestInformation);

			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
		};

		// On the UI thread the work runs synchronously, so the result may reach native code before
		// this method returns.
		if(ApplicationUtil.isUIThread()) {
			runnable.run();
			return;
		}

		Callback _callback = callback;
		// Off the UI thread without a callback, nothing is requested and no result is ever
		// reported.
		if(_callback == null) {
			DebugLog.logError("PermissionManager", "requestLibraryPermission: callback is not set.");
			return;
		}

		_callback.runOnUIThread(runnable);
	}

	/**
	 * Close this class.
	 */
	public void terminate() {
		if(nativeInstanceAddress != 0) {
			try {
				destroyInstanceNative(nativeInstanceAddress);
			} catch(NativeException e) {
				notifyNativeException(e);
			} finally {
				// Cleared even when destroy throws, so a second terminate does not destroy the
				// instance again.
				nativeInstanceAddress = 0;
			}
		}

		callback = null;
		activity = null;
	}

	/**
	 * Get an instance address of C++ code.
	 * @return An instance address of C++ code
	 */
	public long getInstanceAddress() {
		return nativeInstanceAddress;
	}

	/**
	 * Create an instance on the C++ side.
	 *
	 * @return An address of C++ instance
	 */
	private native long createInstanceNative() throws NativeException;

	/**
	 * Delete the instance on the C++ side.
	 *
	 * @param instanceAddress An address of C++ instance
	 */
	private native void destroyInstanceNative(long instanceAddress) throws NativeException;

	private native void onRequestPermissionResultNative(long instanceAddress, int requestId, int permissionType, int resultCode) throws NativeException;
}

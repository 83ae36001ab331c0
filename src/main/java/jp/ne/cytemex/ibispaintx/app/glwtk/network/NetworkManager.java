/*
 * Tracks the device's network connection type and reports it as an integer: 0 none, 1 mobile, 2
 * Wi-Fi, 3 Ethernet. getConnectionType polls the active network on demand. beginListening
 * registers a callback that pushes each change to the native manager whose pointer was given to
 * the constructor. endListening unregisters that same callback, so it pairs with a prior
 * beginListening on the same instance. Transport precedence is Ethernet, then Wi-Fi, then
 * cellular.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import app.diagnostics.DebugLog;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;

/**
 * ネットワークマネージャーのクラスです。
 *
 */
public final class NetworkManager {

	/**
	 * ネットワーク接続のタイプを表す列挙型です。
	 *
	 */
	private enum NetworkConnectionType {
		// None
		NetworkConnectionNone(0),
		// Mobile
		NetworkConnectionMobile(1),
		// Wifi
		NetworkConnectionWifi(2),
		// Ethernet
		NetworkConnectionEthernet(3);

		/**
		 * コンストラクター。
		 * @param value 値。
		 */
		private NetworkConnectionType(int value) {
			// This integer is what native code receives and what getConnectionType returns.
			this.value = value;
		}

		/**
		 * 値を取得します。
		 * @return 値。
		 */
		public int getValue() {
			return value;
		}

		// 値
		private int value;
	}

	/**
	 * コンストラクター。
	 * 
	 * @param nativePointer ネイティブマネージャーのポインター。
	 */
	public NetworkManager(long nativePointer) {
		// Stored for the life of the instance and passed back on every native notification.
		this.nativePointer = nativePointer;
		// One callback object per manager, so beginListening and endListening register and
		// unregister the identical instance.
		this.networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				int sdkVersion = Build.VERSION.SDK_INT;
				// On API 26 and later this handler does nothing, and the type is updated only
				// through onCapabilitiesChanged and onLost.
				if (sdkVersion >= Build.VERSION_CODES.O) {
					// API レベルが 26 以上の場合は、処理を行わない
					return;
				}

				// ここでネットワークの種類をチェックする
				ConnectivityManager cm = getConnectionManager();
				// Capabilities may be null for a network that is already gone; toConnectionType
				// maps that to None.
				NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
				updateConnectionType(toConnectionType(capabilities));
			}

			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
				updateConnectionType(toConnectionType(networkCapabilities));
			}

			@Override
			public void onLost(Network network) {
				// Reports None without inspecting which network was lost.
				updateConnectionType(NetworkConnectionType.NetworkConnectionNone);
			}
		};
	}

	/**
	 * Convert the specified network capabilities to connection type.
	 * 
	 * @param capabilities the network capabilities
	 */
	private static NetworkConnectionType toConnectionType(NetworkCapabilities capabilities) {
		// Starts at None, so null capabilities or transports other than the three checked, such as
		// a VPN-only one, give 0. A network with both Wi-Fi and cellular yields Wi-Fi (2).
		NetworkConnectionType connectionType = NetworkConnectionType.NetworkConnectionNone;
		if (capabilities != null) {
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
				connectionType = NetworkConnectionType.NetworkConnectionEthernet;
			}
			else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				connectionType = NetworkConnectionType.NetworkConnectionWifi;
			}
			else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				connectionType = NetworkConnectionType.NetworkConnectionMobile;
			}
		}
		return connectionType;
	}

	/**
	 * 接続マネージャーを取得します。
	 * 
	 * @return 接続マネージャー。
	 */
	private static ConnectivityManager getConnectionManager() {
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm;
	}

	/**
	 * 接続状態を更新します。
	 * 
	 * @param connectionType 接続タイプ。
	 */
	private void updateConnectionType(NetworkConnectionType connectionType) {
		try {
			// A NativeException is logged and swallowed, so a failure in native code never
			// propagates into the system callback.
			notifyUpdateConnectionTypeNative(nativePointer, connectionType.getValue());
		}
		catch (NativeException ex) {
			DebugLog.logErrorThrowable(LOG_TAG, "A native exception occurred.", ex);
		}
	}

	/**
	 * 接続状態を取得します。
	 * 
	 * @return 接続状態を表す値。
	 */
	public static int getConnectionType() {
		ConnectivityManager cm = getConnectionManager();
		NetworkConnectionType type = NetworkConnectionType.NetworkConnectionNone;

		int sdkVersion = Build.VERSION.SDK_INT;
		// API 23 and later read capabilities of the active network and share the same mapping as
		// the callbacks.
		if (sdkVersion >= Build.VERSION_CODES.M) {
			NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
			type = toConnectionType(capabilities);
		}
		else {
			// API レベルが 23 未満の場合は、非推奨のメソッドを呼ぶ
			NetworkInfo info = cm.getActiveNetworkInfo();

			// A connection that is still being set up is counted as connected.
			boolean connected = info != null && info.isConnectedOrConnecting();
			if (connected) {
				// Types not listed, including any unknown type, leave the result at None; WiMAX is
				// grouped with mobile.
				switch (info.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_WIMAX:
						type = NetworkConnectionType.NetworkConnectionMobile;
						break;
					case ConnectivityManager.TYPE_WIFI:
						type = NetworkConnectionType.NetworkConnectionWifi;
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						type = NetworkConnectionType.NetworkConnectionEthernet;
						break;
				}
			}
		}

		return type.getValue();
	}

	/**
	 * 接続監視を開始します。
	 * 
	 * @return 成功した場合は true、失敗した場合は false。
	 */
	public boolean beginListening() {
		ConnectivityManager cm = getConnectionManager();
		int sdkVersion = Build.VERSION.SDK_INT;
		// Callbacks fire only for networks offering internet access, and from API 23 only for ones
		// the system has validated.
		NetworkRequest.Builder builder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		if (sdkVersion >= Build.VERSION_CODES.M) {
			builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		cm.registerNetworkCallback(builder.build(), networkCallback);
		// Always returns true; a registration failure would surface as an exception instead.
		return true;
	}

	/**
	 * 接続監視を終了します。
	 * 
	 * @return 成功した場合は true、失敗した場合は false。
	 */
	public boolean endListening() {
		ConnectivityManager cm = getConnectionManager();
		// Must receive the same callback object that was registered, which the field guarantees.
		cm.unregisterNetworkCallback(this.networkCallback);
		return true;
	}

	/**
	 * ネイティブマネージャーに接続が変化したことを通知します。
	 * 
	 * @param nativePointer マネージャーのポインター。
	 * @param type 接続タイプ。
	 * @throws NativeException ネイティブ例外。
	 */
	private native void notifyUpdateConnectionTypeNative(long nativePointer, int type) throws NativeException;

	private long nativePointer;
	private ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * ログのタグ。
	 */
	private static final String LOG_TAG = "NetworkManager";
}

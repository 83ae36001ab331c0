/*
 * Connects a stylus controller with a native peer object whose address comes from
 * createInstanceNative. The native side calls the public methods to query or drive the controller,
 * and the controller calls back through the listener methods, which forward each event to a native
 * method with that address. Touch callbacks are buffered with the type of the stylus that sent
 * them, then flushed as packed arrays by notifyStylusTouchEventToNative: on a direct call, when
 * the stylus type changes, or before a disconnect, lost-pen or button event is forwarded.
 * initialize must run before events are forwarded, and terminate destroys the peer and resets the
 * address to zero. The query methods return defaults until setDigitalStylusController has supplied
 * a controller, and native exceptions are logged and then handed to the Callback.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.digitalstylus.DigitalStylus;
import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import app.android.stylus.DigitalStylusController;
import app.android.stylus.DigitalStylusListener;
import app.android.stylus.DigitalStylusType;

/**
 * このクラスは、デジタルスタイラスに関してネイティブコードからの {@code public} メソッドの呼び出しを受け付けます。
 */
public class DigitalStylusAdapter implements DigitalStylusListener {

	/**
	 * デジタルスタイラスに関する状態のコントローラです。
	 */
	private DigitalStylusController controller = null;

	/**
	 * このアダプタを使うための補助クラスです。
	 */
	private Callback callback = null;

	/**
	 * このクラスのインスタンスのアドレスです。
	 */
	private long instanceAddress = 0L;

	/**
	 * ネイティブ側へまだ通知していないタッチ情報です。
	 */
	private List<StylusTouch> touches = new ArrayList<StylusTouch>();

	/**
	 * 溜めているタッチ情報のデジタルスタイラスの種別です。
	 */
	private DigitalStylusType pendingType = DigitalStylusType.None;

	/**
	 * UIスレッドの {@code Handler} です。
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	static {
		// Loads the native library when the class is initialized, so the native methods resolve
		// before any instance calls them.
		NativeLoader.loadLibrary();
	}

	/**
	 * このクラスを使うための補助クラスです。
	 */
	public static interface Callback {

		/**
		 * ネイティブ例外が発生したときに呼び出されます。
		 * @param e ネイティブ例外。
		 */
		void catchNativeException(NativeException e);

	}

	/**
	 * このクラスの新しいインスタンスを生成します。
	 */
	public DigitalStylusAdapter() {
	}

	/**
	 * このアダプタを初期化します。
	 * @param c このアダプタを使うための補助クラス。
	 */
	public void initialize(Callback c) {

		// The callback is set before the native peer is created, so a failure in
		// createInstanceNative can already be delivered to it.
		this.setCallback(c);
		try {
			// If creation throws, instanceAddress keeps its value, which is 0 on the first call.
			this.instanceAddress = createInstanceNative();
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	/**
	 * ネイティブ例外を処理します。
	 * @param e ネイティブ例外。
	 */
	private void reportNativeException(NativeException e) {
		if(e == null) return;
		DebugLog.logErrorThrowable("DigitalStylusAdapter", "A native exception occurred.", e);
		// Without a callback the exception is only logged.
		if(this.callback == null) return;
		this.callback.catchNativeException(e);
	}

	/**
	 * このアダプタを終了します。
	 */
	public void terminate() {

		// インスタンスが存在する場合は、ネイティブ例外が発生しようとしても破棄します！
		if(this.instanceAddress != 0L) {
			try {
				destroyInstanceNative(this.instanceAddress);
			} catch (NativeException e) {
				this.reportNativeException(e);
			} finally {
				// The address is reset in finally, so it is zero even if destruction threw, and a
				// second terminate call skips the native destroy.
				this.instanceAddress = 0L;
			}
		}
		// The callback is cleared only after destruction, so an exception thrown by
		// destroyInstanceNative still reaches it.
		this.callback = null;
	}

	/**
	 * 現在使用しているデジタルスタイラスの種類を取得します。
	 * @return デジタルスタイラスの種類コード。
	 */
	public int getCurrentDigitalStylusType() {

		// デジタルスタイラスコントローラーから取得します！
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "getCurrentDigitalStylusType: An instance of DigitalStylusController class is not set.");
			return DigitalStylusType.None.getCode();
		}

		// A controller with no current stylus also yields the None code.
		DigitalStylus ds = this.controller.getCurrentStylus();
		if(ds == null) {
			return DigitalStylusType.None.getCode();
		}
		return ds.getType().getCode();
	}

	/**
	 * 検出されたデジタルスタイラスの種類一覧を取得します。
	 * @return デジタルスタイラスの種別一覧。
	 */
	public int[] getDetectedDigitalStylusTypes() {

		// デジタルスタイラスコントローラーから取得します！
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "getDetectedDigitalStylusTypes: An instance of DigitalStylusController class is not set.");
			return new int[0];
		}

		// typesToInts turns a null or empty list into an empty array, so the native side always
		// receives a non-null array here.
		return this.typesToInts(this.controller.getDetectedTypes());
	}

	/**
	 * 現在選択されたデジタルスタイラスの種類を取得します。
	 * @return デジタルスタイラスの種類コード。
	 */
	public int getSelectionDigitalStylusType() {

		// デジタルスタイラスコントローラーから取得します！
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "getSelectionDigitalStylusType: An instance of DigitalStylusController class is not set.");
			return DigitalStylusType.None.getCode();
		}

		return this.controller.getSelectionType().getCode();
	}

	/**
	 * サポートするデジタルスタイラスの種類一覧を取得します。
	 * @return デジタルスタイラスの種別一覧。
	 */
	public int[] getSupportedDigitalStylusTypes() {

		// デジタルスタイラスコントローラーから取得します！
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "getSupportedDigitalStylusTypes: An instance of DigitalStylusController class is not set.");
			return new int[0];
		}

		return this.typesToInts(this.controller.getSupportedTypes());
	}

	/**
	 * このアダプタの呼び出し先となるネイティブのインスタンスアドレスを取得します。
	 * @return インスタンスアドレス。
	 */
	public long getInstanceAddress() {
		return this.instanceAddress;
	}

	/**
	 * 指定された種類がサポートされているかどうかを取得します。
	 * @param type デジタルスタイラスの種類。
	 * @return サポートしている場合は {@code true} 、サポートしていないときは {@code false} 。
	 */
	public boolean isSupportedDigitalStylusType(int type) {

		// デジタルスタイラスコントローラーに判定を求めます！
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "isSupportedDigitalStylusType: An instance of DigitalStylusController class is not set.");
			return false;
		}

		return this.controller.isSupportedType(DigitalStylusType.fromCode(type));
	}

	/**
	 * デジタルスタイラスに関する状態のコントローラーを設定します。
	 * @param controller デジタルスタイラスに関する状態のコントローラー。
	 */
	public void setDigitalStylusController(DigitalStylusController controller) {

		// Setting the same controller again is a no-op, so the listener is not removed and
		// re-added.
		if(this.controller == controller) return;
		// The listener is cleared only if the old controller still points at this adapter, so
		// another listener set on it is left alone.
		if(this.controller != null && this.controller.getListener() == this) {
			// 新しいコントローラーを設定する前に、現在のコントローラーのリスナーを解除します！
			this.controller.setListener(null);
		}
		this.controller = controller;
		if(this.controller == null) return;

		// 新しいコントローラーにこのインスタンスをリスナーとして登録します！
		this.controller.setListener(this);
	}

	/**
	 * 溜めているタッチ情報をネイティブ側に通知し、破棄します。
	 */
	public void notifyStylusTouchEventToNative() {

		int count = this.touches.size();
		// Each touch takes 2 ints, 7 floats and 1 long. With 3 buffered touches the arrays have
		// lengths 6, 21 and 3, and the touch at i = 1 uses ints 2 to 3, floats 7 to 13 and long 1.
		int[] intData = new int[2 * count];
		float[] floatData = new float[7 * count];
		long[] longData = new long[count];

		for(int i = 0; i < count; ++i) {
			StylusTouch touch = this.touches.get(i);
			int first = i * 2;

			// Slot first + 0 holds the pointer id and first + 1 the packed word. For example, a
			// type ordinal of 2 with the eraser set gives 2 | (1 << 16) = 65538.
			intData[first + 0] = touch.getPointerId();
			// 下位16ビットにタッチの種別、17ビット目に消しゴムかどうかを詰めます
			intData[first + 1] =
								(0xFFFF & (touch.getType().ordinal())) | ((touch.isEraser() ? 1 : 0) << 16);

			// The float order per touch is current x, current y, previous x, previous y, pressure,
			// altitude and azimuth.
			int second = i * 7;
			floatData[second + 0] = touch.getNowX();
			floatData[second + 1] = touch.getNowY();

			floatData[second + 2] = touch.getPreviousX();
			floatData[second + 3] = touch.getPreviousY();

			floatData[second + 4] = touch.getNowPressure();
			floatData[second + 5] = touch.getNowAltitude();
			floatData[second + 6] = touch.getNowAzimuth();

			longData[i] = touch.getTime();
		}

		// This call is made even when count is 0, in which case empty arrays and the code of the
		// pending type (None after a reset) are sent.
		try {
			this.onTouchEventNative(this.instanceAddress, this.pendingType.getCode(), intData, floatData, longData);
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("DigitalStylusAdapter", "A native exception occurred.", e);
			this.reportNativeException(e);
		}

		// The buffer and pending type are reset even if the native call threw, so a failed batch
		// is dropped and not resent.
		this.touches.clear();
		this.pendingType = DigitalStylusType.None;
	}

	/**
	 * 開始する処理を要求します。
	 */
	public void start() {

		// The runnable reads the controller field when it runs, not when it is created, so a
		// posted run starts whichever controller is set at that moment.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if(controller == null) {
					DebugLog.logError("DigitalStylusAdapter", "start: An instance of DigitalStylusController class is not set.");
					return;
				}
				controller.start();
			}

		};

		// On the UI thread the controller starts synchronously. Otherwise the start is posted to
		// the main looper and this method returns before it happens.
		if(ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			this.handler.post(r);
		}
	}

	/**
	 * 終了する処理を要求します。
	 */
	public void stop() {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				if(controller == null) {
					DebugLog.logError("DigitalStylusAdapter", "stop: An instance of DigitalStylusController class is not set.");
					return;
				}
				controller.stop();
			}

		};

		// Same dispatch as start: the stop runs directly on the UI thread, and from any other
		// thread it is posted and happens later.
		if(ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			this.handler.post(r);
		}
	}

	/**
	 * ペンによる操作かどうかを判定します。
	 * @param touch タッチ情報。
	 * @return ペンから受け取られたイベントである場合は {@code true} 、それ以外は {@code false}
	 */
	public boolean isHandleTouch(Touch touch, MotionEvent event, int index, boolean digitalStylusOnly) {

		// The field is copied to a local so that the null check and the call use the same
		// controller.
		DigitalStylusController c = this.controller;
		if(c == null) {
			DebugLog.logError("DigitalStylusAdapter", "isHandleTouch: An instance of DigitalStylusController class is not set.");
			return false;
		}
		return c.handleTouch(touch, event, index, digitalStylusOnly);
	}

	/**
	 * 汎用モーションイベントをデジタルスタイラスとして処理するかどうかを判定します。
	 * @param event モーションイベント。
	 * @return 処理する場合は {@code true} 、それ以外は {@code false}
	 */
	public boolean isHandleGenericMotionEvent(MotionEvent event) {

		DigitalStylusController c = this.controller;
		if(c == null) {
			DebugLog.logError("DigitalStylusAdapter", "isHandleGenericMotionEvent: An instance of DigitalStylusController class is not set.");
			return false;
		}

		// The controller's result is returned unchanged, so the caller decides from it whether to
		// consume the event.
		return c.handleStylusMotion(event);
	}

	/**
	 * モーションイベントをコントローラーに監視させます。
	 * @param e 監視するイベント。
	 */
	public void observeMotionEvent(MotionEvent e) {

		DigitalStylusController c = this.controller;
		if(c == null) {
			DebugLog.logError("DigitalStylusAdapter", "observeMotionEvent: An instance of DigitalStylusController class is not set.");
			return;
		}

		c.observeMotionEvent(e);
	}

	/**
	 * このインスタンスを登録しているコントローラーが起動しているかどうかを判断します。
	 * @return コントローラーが起動している場合は {@code true} 、それ以外の場合は {@code false} 。
	 */
	public boolean isStarted() {

		// コントローラが無い場合は、ログだけ出して起動していないことにします。
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "isStarted: An instance of DigitalStylusController class is not set.");
			return false;
		}

		return this.controller.isStarted();
	}

	/**
	 * 選択したデジタルスタイラスの種別を変更します。
	 * @param type デジタルスタイラスの種別。
	 */
	public void setSelectionDigitalStylusType(int type) {

		// コントローラが無い場合は、ログだけ出して何もしないことにします。
		if(this.controller == null) {
			DebugLog.logError("DigitalStylusAdapter", "setSelectionDigitalStylusType: An instance of DigitalStylusController class is not set.");
			return;
		}

		// The int code is converted back with fromCode, the reverse of the getCode values this
		// adapter hands out.
		this.controller.selectType(DigitalStylusType.fromCode(type));
	}

	@Override
	public void onDigitalStylusCancel(DigitalStylus ds, StylusTouch touch) {
		// A cancel is buffered like any other touch and is not flushed at once; it reaches native
		// with the next flush.
		this.addTouch(ds, touch);
	}

	@Override
	public void onDigitalStylusChangeInformation(DigitalStylus ds) {

		try {
			// serializeStylus returns null for a null stylus, so native then receives a null
			// buffer.
			this.onDigitalStylusChangeInformationNative(this.instanceAddress, this.serializeStylus(ds));
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusChangeSelectionType(DigitalStylusType before, DigitalStylusType after) {

		try {
			// Both codes are sent so native can compare the previous selection with the new one.
			this.onDigitalStylusChangeSelectionTypeNative(this.instanceAddress, before.getCode(), after.getCode());
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	/**
	 * デジタルスタイラスの情報をネイティブ向けに作成します。
	 * @param ds デジタルスタイラスの情報。
	 * @return ネイティブ向けのデジタルスタイラスの情報。
	 */
	private byte[] serializeStylus(DigitalStylus ds) {
		if(ds == null) {
			DebugLog.logWarning("DigitalStylusAdapter", "serializeDigitalStylusInformation: Parameter ds cannot be a null.");
			return null;
		}
		return ds.serializeDigitalStylusInformation();
	}

	@Override
	public void onDigitalStylusConnect(DigitalStylus ds) {

		try {
			// The stylus object itself is passed along with its serialized bytes; for a null
			// stylus both are null.
			this.onDigitalStylusConnectNative(this.instanceAddress, this.serializeStylus(ds), ds);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusDetect(DigitalStylusType type, String address) {

		try {
			this.onDigitalStylusDetectNative(this.instanceAddress, type.getCode(), address);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusDetectPen(DigitalStylus ds) {

		try {
			this.onDigitalStylusDetectPenNative(this.instanceAddress, ds.getType().getCode());
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusDisconnect(DigitalStylus ds) {

		// Buffered touches are flushed first so that native receives them before the disconnect
		// notification.
		if(this.touches.size() > 0) {
			this.notifyStylusTouchEventToNative();
		}

		try {
			this.onDigitalStylusDisconnectNative(this.instanceAddress, ds.getType().getCode());
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusLost(DigitalStylusType type, String address) {

		try {
			this.onDigitalStylusLostNative(this.instanceAddress, type.getCode(), address);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusLostPen(DigitalStylus ds) {

		// Flushes pending touches so that they arrive before native learns the pen data stopped.
		if(this.touches.size() > 0) {
			this.notifyStylusTouchEventToNative();
		}

		try {
			this.onDigitalStylusLostPenNative(this.instanceAddress, ds.getType().getCode());
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusMove(DigitalStylus ds, StylusTouch touch) {
		this.addTouch(ds, touch);
	}

	@Override
	public void onDigitalStylusPressButton(DigitalStylus ds, int button) {

		// Flushes pending touches so that strokes made before the button press are processed
		// before it.
		if(this.touches.size() > 0) {
			this.notifyStylusTouchEventToNative();
		}

		try {
			this.onDigitalStylusPressButtonNative(this.instanceAddress, ds.getType().getCode(), button);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusPressTip(DigitalStylus ds, StylusTouch touch) {
		this.addTouch(ds, touch);
	}

	@Override
	public void onDigitalStylusReleaseButton(DigitalStylus ds, int button) {

		// Flushes pending touches so that strokes made before the button release are processed
		// before it.
		if(this.touches.size() > 0) {
			this.notifyStylusTouchEventToNative();
		}

		try {
			this.onDigitalStylusReleaseButtonNative(this.instanceAddress, ds.getType().getCode(), button);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusReleaseTip(DigitalStylus ds, StylusTouch touch) {
		this.addTouch(ds, touch);
	}

	@Override
	public void onDigitalStylusStartConnecting(DigitalStylusType type, String address) {

		try {
			this.onDigitalStylusStartConnectingNative(this.instanceAddress, type.getCode(), address);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	/**
	 * Forwards the end of a connection attempt with the same type code and address that the start
	 * notification carries.
	 */
	public void onDigitalStylusStopConnecting(DigitalStylusType type, String address) {

		try {
			this.onDigitalStylusStopConnectingNative(this.instanceAddress, type.getCode(), address);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onDigitalStylusStay(DigitalStylus ds, StylusTouch touch) {
		this.addTouch(ds, touch);
	}

	@Override
	public void onShouldHideWaitIndicator() {

		try {
			// Carries no data beyond the peer address.
			this.onDigitalStylusShouldHideWaitIndicatorNative(this.instanceAddress);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	@Override
	public void onShouldShowWaitIndicator() {

		try {
			this.onDigitalStylusShouldShowWaitIndicatorNative(this.instanceAddress);
		} catch (NativeException e) {
			this.reportNativeException(e);
		}
	}

	/////////////////////////////////////////////////////////////////

	/**
	 * このクラスのインスタンスをネイティブ側に作成します。
	 * @return ネイティブ側に作られたクラスのインスタンスのアドレス。
	 */
	private native long createInstanceNative() throws NativeException;

	/**
	 * このクラスをネイティブ側から破棄します。
	 * @param address ネイティブ側に作られたクラスのインスタンスのアドレス。
	 */
	private native void destroyInstanceNative(long address) throws NativeException;

	/**
	 * デジタルスタイラスに関する情報が変更されたことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス
	 * @param buf デジタルスタイラスに関する情報。
	 */
	private native void onDigitalStylusChangeInformationNative(long address, byte[] buf) throws NativeException;

	/**
	 * 選択されたデジタルスタイラスが変更されたことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param before 変更前に選択していたデジタルスタイラス。
	 * @param after 変更後に選択させたデジタルスタイラス。
	 */
	private native void onDigitalStylusChangeSelectionTypeNative(long address, int before, int after) throws NativeException;

	/**
	 * デジタルスタイラスが接続したことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param buf デジタルスタイラスに関する情報。
	 * @param ds 接続したデジタルスタイラス。
	 */
	private native void onDigitalStylusConnectNative(long address, byte[] buf, DigitalStylus ds) throws NativeException;

	/**
	 * デジタルスタイラスが見つかったことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param name デジタルスタイラスの名称。
	 */
	private native void onDigitalStylusDetectNative(long address, int type, String name) throws NativeException;

	/**
	 * デジタルスタイラスを操作したことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 */
	private native void onDigitalStylusDetectPenNative(long address, int type) throws NativeException;

	/**
	 * デジタルスタイラスが切断されたことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 */
	private native void onDigitalStylusDisconnectNative(long address, int type) throws NativeException;

	/**
	 * デジタルスタイラスが見つからなくなったことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param name デジタルスタイラスの名称。
	 */
	private native void onDigitalStylusLostNative(long address, int type, String name) throws NativeException;

	/**
	 * デジタルスタイラスのペンの座標や筆圧などの情報が途切れたことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 */
	private native void onDigitalStylusLostPenNative(long address, int type) throws NativeException;

	/**
	 * デジタルスタイラスのボタンが押されたことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param button 押されたボタン。
	 */
	private native void onDigitalStylusPressButtonNative(long address, int type, int button) throws NativeException;

	/**
	 * デジタルスタイラスのボタンが離されたことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param button 離されたボタン。
	 */
	private native void onDigitalStylusReleaseButtonNative(long address, int type, int button) throws NativeException;

	/**
	 * デジタルスタイラスの接続を開始したことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param name デジタルスタイラスの名称。
	 */
	private native void onDigitalStylusStartConnectingNative(long address, int type, String name) throws NativeException;

	/**
	 * デジタルスタイラスの接続を終了したことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param name デジタルスタイラスの名称。
	 */
	private native void onDigitalStylusStopConnectingNative(long address, int type, String name) throws NativeException;

	/**
	 * デジタルスタイラスのタッチイベントをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 * @param type デジタルスタイラスの種別コード。
	 * @param intData タッチに関する Int のデータ。
	 * @param floatData タッチに関する浮動小数点型のデータ。
	 * @param longData タッチに関する Long のデータ。
	 */
	private native void onTouchEventNative(long address, int type, int[] intData, float[] floatData, long[] longData) throws NativeException;

	/**
	 * デジタルスタイラスの待機インジケーターを隠さなければならないことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 */
	private native void onDigitalStylusShouldHideWaitIndicatorNative(long address) throws NativeException;

	/**
	 * デジタルスタイラスの待機インジケーターを表示しなければならないことをネイティブ側に通知します。
	 * @param address このクラスのインスタンスのアドレス。
	 */
	private native void onDigitalStylusShouldShowWaitIndicatorNative(long address) throws NativeException;

	/////////////////////////////////////////////////////////////////

	/**
	 * デジタルスタイラスの種別一覧をデジタルスタイラスの種別コード配列に変換します。
	 * @param types デジタルスタイラスの種別一覧。
	 * @return デジタルスタイラスの種別コード配列。
	 */
	private int[] typesToInts(List<DigitalStylusType> types) {
		int[] res;
		// A null or empty list gives an empty array rather than null.
		if(types == null || types.size() <= 0) {
			res = new int[0];
		} else {
			int cnt = types.size();
			res = new int[cnt];
			for(int idx = 0; idx < cnt; ++idx) {
				// Codes keep the order of the list.
				res[idx] = types.get(idx).getCode();
			}
		}
		return res;
	}

	/**
	 * デジタルスタイラスのタッチイベント情報を登録します。
	 * @param ds デジタルスタイラスの情報。
	 * @param touch タッチイベントに関する情報。
	 */
	private void addTouch(DigitalStylus ds, StylusTouch touch) {
		// Null input is ignored silently, so nothing is buffered and the pending type stays
		// unchanged.
		if(ds == null || touch == null) return;

		// A flush happens only if earlier touches were recorded under a different type. For
		// example, two buffered touches from type A followed by one from type B send the A batch
		// with A's code, and the B touch starts a new batch.
		if(this.pendingType != DigitalStylusType.None)
			if(ds.getType() != this.pendingType) // スタイラスの種別が切り替わった場合
				if(this.touches.size() > 0) {
					this.notifyStylusTouchEventToNative(); // 古い種別のほうを先に送っておく
				}

		this.touches.add(touch);
		// The pending type always follows the latest buffered touch, and it is the single type
		// code sent with the whole batch.
		this.pendingType = ds.getType();
	}

	/**
	 * Can replace the callback at any time, including after initialize. A later terminate clears
	 * it.
	 */
	public void setCallback(Callback c) {
		this.callback = c;
	}

}

/*
 * Runs timers for native code. startTimer schedules a java.util.Timer task under a new integer id,
 * each firing calls onTimerElapsedNative with that id, and stopTimer cancels the task by id.
 * initialize registers this adapter with native code and terminate unregisters it. Native
 * exceptions are logged and passed to an optional callback.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.util.SparseArray;

import app.diagnostics.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class TimerAdapter {

	// インターフェース
	public interface Callback {
		public void catchNativeException(NativeException e);
	}
	
	/**
	 * Each task owns a separate Timer thread that stop cancels. A TimerTask can be scheduled only
	 * once, so calling start again after stop would make Timer.schedule throw.
	 */
	private class MyTimerTask extends TimerTask {
		// メンバー
		private int timerId;
		private long delay;
		private boolean repeat;
		private Timer timer;
		
		public MyTimerTask(int timerId, long delay, boolean repeat) {
			super();
			this.timerId = timerId;
			this.delay = delay;
			this.repeat = repeat;
			this.timer = null;
		}
		
		@Override
		public void run() {
			// タイマーからのイベント通知
			try {
				// Runs on the Timer's background thread, not the UI thread.
				TimerAdapter.this.onTimerElapsedNative(this.timerId);
			}
			catch (NativeException e) {
				DebugLog.logErrorThrowable("TimerAdapter", "MyTimerTask.run: A native exception occurred.", e);
				TimerAdapter.this.handleNativeException(e);
			}
		}
		
		public void start() {
			if (this.timer != null) {
				return;
			}
			
			// Timerを作成
			this.timer = new Timer(false);
			
			// TimerTaskを設定
			if (this.repeat) {
				// For a repeating timer, delay is both the first delay and the period: 500 fires
				// at about 500, 1000 and 1500 ms. schedule uses fixed delay, so a late run pushes
				// the later ones back.
				this.timer.schedule(this, this.delay, this.delay);
			}
			else {
				this.timer.schedule(this, this.delay);
			}
		}
		
		public void stop() {
			if (this.timer != null) {
				// Timerの停止
				this.timer.cancel();
				this.timer = null;
			}
		}
		
		public int getTimerId() {
			return this.timerId;
		}
	}
	
	// メンバー
	private SparseArray<TimerAdapter.MyTimerTask> timerTasks;
	/**
	 * Incremented once per startTimer, so ids are not reused within one adapter until the int
	 * wraps around.
	 */
	private int nextTimerId;
	private Callback callback;
	
	public TimerAdapter() {
		this.timerTasks = new SparseArray<MyTimerTask>();
		this.nextTimerId = 0;
		this.callback = null;
	}
	
	protected void handleNativeException(NativeException e) {
		if (e == null) {
			return;
		}
		
		DebugLog.logErrorThrowable("TimerAdapter", "catchNativeException: A native exception occurred.", e);
		
		// Read into a local so that terminate, clearing the field on another thread, cannot cause
		// a null call between the check and the call.
		Callback callback = this.callback;
		if (callback != null) {
			callback.catchNativeException(e);
		}
	}
	
	// メソッド（コールバックを受け取るadapterを設定する）
	protected native void setAdapterInstanceNative(TimerAdapter adapter) throws NativeException;
	
	// メソッド（タイマーの経過を通知する）
	protected native void onTimerElapsedNative(int timerId) throws NativeException;
	
	// コールバックの設定
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	// 初期化（コールバックを設定して初期化する）
	public void initialize(Callback callback) {
		this.callback = callback;

		try {
			// The callback is stored first, so a failure while registering with native code can
			// already be reported through it.
			this.setAdapterInstanceNative(this);
		}
		catch (NativeException e) {
			DebugLog.logErrorThrowable("TimerAdapter", "initialize: A native exception occurred.", e);
			
			// コールバックで通知
			this.handleNativeException(e);
		}
	}
	
	// Timerを開始する
    // 戻り値：timerに割り当てられたID
    public synchronized int startTimer(long interval, boolean repeat) {
		 // Timerのタスクを作成
    	MyTimerTask timerTask = new MyTimerTask(this.nextTimerId++, interval, repeat);
    	
    	// Stored before start, so stopTimer can find the id as soon as it is returned.
    	this.timerTasks.put(timerTask.getTimerId(), timerTask);
    	
    	// タイマーを開始
    	timerTask.start();
    	
    	return timerTask.getTimerId();
	}
    
 	// Timerを停止する
 	public synchronized void stopTimer(int timerId) {
    	 // timerIdから対応するタスクを検索
     	TimerAdapter.MyTimerTask timerTask = this.timerTasks.get(timerId);
     	// An unknown or already stopped id only logs a warning, so stopping the same timer twice
     	// does nothing more.
     	if (timerTask == null) {
     		// 通常あり得ないエラー
     		DebugLog.logWarning("TimerAdapter", "stopTimer: Unknown timer id: " + timerId);
     		return;
     	}
     	
     	// Timerの停止
     	this.timerTasks.remove(timerId);
    
    	// Cancel ends the task's Timer thread; a run that is already in progress finishes.
    	timerTask.stop();
 	}
 	
	// 後処理
	public void terminate() {
		try {
			// Passing null unregisters this adapter from native code; running timers are not
			// stopped here.
			this.setAdapterInstanceNative(null);
		}
		catch (NativeException e) {
			DebugLog.logErrorThrowable("TimerAdapter", "initialize: A native exception occurred.", e);
			
			// コールバックで通知
			this.handleNativeException(e);
		}
		
		this.callback = null;
	}
}

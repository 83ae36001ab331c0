/*
 * Runs native tasks on the main thread for native instance addresses that are still registered,
 * and skips tasks whose address was unregistered before they ran. The membership check and the
 * native call happen while holding the lock on instanceAddresses, so unregisterInstance waits for
 * a running task to finish.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.os.Handler;

import app.diagnostics.DebugLog;

import java.util.HashSet;
import java.util.Set;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

public class HttpRequestHelper{
	private Handler handler;
	private final Set<Long> instanceAddresses;
	public HttpRequestHelper() {
		DebugLog.logDebug("HttpRequestHelper", "Constructor");
		// The no-argument Handler binds to the looper of the constructing thread, so posted tasks
		// run there.
		this.handler = new Handler();
		this.instanceAddresses = new HashSet<Long>();
	}

	public void postTask(final long instanceAddress, final int taskType, final long argument){
		Runnable r = new Runnable(){
			@Override
			public void run(){
				synchronized(HttpRequestHelper.this.instanceAddresses) {
					if(!HttpRequestHelper.this.instanceAddresses.contains(instanceAddress)){
						return;	// 既に消えている
					}
					runTaskOnMainThreadNative(instanceAddress, taskType, argument);
				}
			}
		};
		// On the UI thread the task runs immediately. Otherwise it is queued and the address is
		// checked only when it actually runs.
		if(ApplicationUtil.isUIThread()){
			r.run();
		}
		else{
			this.handler.post(r);
		}
	}

	private native void runTaskOnMainThreadNative(long instanceAddress, int taskType, long argument);

	public void registerInstance(long address) {
		// Zero is rejected, so it can never be registered.
		if(address == 0L) {
			DebugLog.logWarning("HttpRequestHelper", "registerInstance: Parameter address is invalid.");
			return;
		}
		synchronized(this.instanceAddresses) {
			this.instanceAddresses.add(address);
		}
	}
	
	public void unregisterInstance(long address) {
		if(address == 0L) {
			DebugLog.logWarning("HttpRequestHelper", "unregisterInstance: Parameter address is invalid.");
			return;
		}
		synchronized(this.instanceAddresses) {
			this.instanceAddresses.remove(address);
		}
	}
	

}

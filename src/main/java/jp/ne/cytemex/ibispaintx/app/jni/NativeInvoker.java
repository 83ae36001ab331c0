/*
 * Hands out objects through which native code is initialized and told about uncaught exceptions.
 * getInvoker builds a new instance under a static lock and runs its native initialization, so
 * concurrent callers initialize one at a time.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.NativeLoader;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class NativeInvoker
{
	// 定数
	////////////////////////////////////////////////////////////////////////////////////////////////

	// インスタンス生成用のロックオブジェクト
	private static final Lock invokerLock = new ReentrantLock();


	// privateメソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	// インスタンスはgetInvoker()からのみ生成する。
	private NativeInvoker(){}

	// 初期化する。
	private native void initializeNative()
			throws NativeException;

	private native void notifyUncaughtExceptionNative()
			throws NativeException;


	// publicメソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	// インスタンスを生成して返す。
	public static NativeInvoker getInvoker()
			throws NativeException
	{
		try
		{
			// If initializeNative throws, the finally still releases the lock and no instance is
			// returned.
			NativeInvoker.invokerLock.lock();

			// インスタンスを返す。
			NativeInvoker invoker = new NativeInvoker();
			invoker.initializeNative();

			return(invoker);
		}
		finally
		{
			NativeInvoker.invokerLock.unlock();
		}

	}// getInvoker()

	// 未キャッチ例外を通知する。
	public void notifyUncaughtException()
			throws NativeException
	{
		this.notifyUncaughtExceptionNative();
	}


	// static初期化
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Native側のライブラリをロードする。
	static
	{
		// Loads the native library when the class is initialized, before getInvoker can run a
		// native method.
		NativeLoader.loadLibrary();
	}


}// NativeInvoker

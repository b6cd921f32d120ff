/*
 * A Thread with a volatile cancel flag: cancel sets it and interrupts, and the runnable must poll
 * isCanceled to stop.
 */
package am.dtlib.model.c.socket;

public class DTThread extends Thread {
	private Object mSynCancelObject = new Object();
	private volatile boolean mCancelValue = false;

	public DTThread(Runnable r) {
		super(r);
	}

	protected boolean isCanceled() {
		return mCancelValue;
	}

	public void cancel() {
		synchronized (mSynCancelObject) {
			mCancelValue = true;
		}
		interrupt();// 只起到帮助线程从等待状态退出的作用，不能从一般处理逻辑中退出
	}

}

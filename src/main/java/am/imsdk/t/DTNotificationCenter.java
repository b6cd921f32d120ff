/*
 * A process-wide publish/subscribe hub: observers register under a string name, and
 * postNotification calls each one's update with the given data. Every change to the name-to-list
 * map happens under the instance lock, while delivery always runs on the main thread. A post from
 * another thread is handed to the main handler and returns at once, so its observers run
 * asynchronously. Delivery walks a snapshot of the list, so observers may add or remove themselves
 * while being notified.
 */
package am.imsdk.t;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * 通知中心: observers are held by name, in the order added, and are told on the main thread.
 */
public final class DTNotificationCenter {
	private static final DTNotificationCenter sSingleton = new DTNotificationCenter();

	public static DTNotificationCenter getInstance() {
		return sSingleton;
	}

	private final HashMap<String, ArrayList<Observer>> mObservers = new HashMap<String, ArrayList<Observer>>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public synchronized void addObserver(String name, Observer observer) {
		if (name == null || observer == null) {
			return;
		}
		ArrayList<Observer> list = mObservers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			mObservers.put(name, list);
		}
		// An observer added twice under one name is kept twice and is notified twice per post.
		list.add(observer);
	}

	public synchronized void removeObserver(String name, Observer observer) {
		ArrayList<Observer> list = mObservers.get(name);
		if (list != null) {
			// Loops until remove returns false, so every duplicate of the observer is dropped, not
			// just the first.
			while (list.remove(observer)) {
			}
		}
	}

	public synchronized void removeObserver(Observer observer) {
		for (ArrayList<Observer> list : mObservers.values()) {
			while (list.remove(observer)) {
			}
		}
	}

	public synchronized void removeObservers(String name) {
		mObservers.remove(name);
	}

	public void postNotification(String name) {
		postNotification(name, null);
	}

	public void postNotification(final String name, final Object data) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					postNotification(name, data);
				}
			});
			return;
		}
		ArrayList<Observer> copy;
		synchronized (this) {
			ArrayList<Observer> list = mObservers.get(name);
			if (list == null) {
				return;
			}
			// Copying under the lock and calling observers after releasing it means observer code
			// never runs while this lock is held.
			copy = new ArrayList<Observer>(list);
		}
		for (Observer observer : copy) {
			// The Observable argument is always null; only data carries information, and it is
			// null when posted through the one-argument overload.
			observer.update(null, data);
		}
	}
}

/*
 * Keeps a synchronized list of running actions; beginAction adds an action at most once, endAction
 * removes it, and setUID drops those owned by another user.
 */
package am.imsdk.action;

import java.util.ArrayList;

/**
 * Holds every running action until it ends.
 */
public final class IMActionsMgr {
	private static final IMActionsMgr sSingleton = new IMActionsMgr();

	public static IMActionsMgr getInstance() {
		return sSingleton;
	}

	private final ArrayList<IMAction> mActions = new ArrayList<IMAction>();

	public synchronized void beginAction(IMAction action) {
		if (!mActions.contains(action)) {
			mActions.add(action);
		}
	}

	public synchronized void endAction(IMAction action) {
		mActions.remove(action);
	}

	/** The user has changed: the running actions of any other owner end */
	public synchronized void setUID(long uid) {
		// Iterates over a copy, since endAction removes from the list being walked.
		for (IMAction action : new ArrayList<IMAction>(mActions)) {
			if (action.getOwnerUID() != uid) {
				endAction(action);
			}
		}
	}
}

/*
 * Caches chat histories and custom histories in separate lists, each keyed by the opposite custom
 * user ID. On a cache miss it creates a history bound to the signed-in user's UID at that moment,
 * loads it from file and keeps it. newInstance drops both caches, so later lookups reload from
 * disk.
 */
package am.imsdk.model.im;

import am.imsdk.model.userinfo.IMUsersMgr;

import java.util.ArrayList;

public final class IMUserMsgHistoriesMgr {

	private IMUserMsgHistoriesMgr() {
	}

	public static IMUserMsgHistoriesMgr getInstance() {
		if (sSingleton == null) {
			synchronized (IMUserMsgHistoriesMgr.class) {
				if (sSingleton == null) {
					sSingleton = new IMUserMsgHistoriesMgr();
				}
			}
		}
		return sSingleton;
	}
	
	public static void newInstance() {
		synchronized (IMUserMsgHistoriesMgr.class) {
			sSingleton = new IMUserMsgHistoriesMgr();
		}
	}

	/**
	 * Linear scan; a cached history keeps the UID it was created with, even if the signed-in user
	 * changes before newInstance is called.
	 */
	public IMUserChatMsgHistory getUserChatMsgHistory(String customUserID) {
		for (IMUserChatMsgHistory userChatMsgHistory : mAryUserChatMsgHistories) {
			if (userChatMsgHistory.getOppositeCustomUserID().equals(customUserID)) {
				return userChatMsgHistory;
			}
		}

		IMUserChatMsgHistory userChatMsgHistory = new IMUserChatMsgHistory();
		userChatMsgHistory.setUID(IMUsersMgr.getInstance().getMySelfUID());
		userChatMsgHistory.setOppositeCustomUserID(customUserID);
		userChatMsgHistory.readFromFile();

		mAryUserChatMsgHistories.add(userChatMsgHistory);

		return userChatMsgHistory;
	}

	/**
	 * Drops the cached history for this ID (any changes not yet saved are lost from the cache) and
	 * reloads it from file. Only the first match is removed, since the lookups keep at most one
	 * per ID.
	 */
	public IMUserChatMsgHistory getNewUserChatMsgHistory(String customUserID) {
		for (int index = 0; index < mAryUserChatMsgHistories.size(); ++index) {
			if (mAryUserChatMsgHistories.get(index).getOppositeCustomUserID().equals(customUserID)) {
				mAryUserChatMsgHistories.remove(index);
				break;
			}
		}
		
		IMUserChatMsgHistory userChatMsgHistory = new IMUserChatMsgHistory();
		userChatMsgHistory.setUID(IMUsersMgr.getInstance().getMySelfUID());
		userChatMsgHistory.setOppositeCustomUserID(customUserID);
		userChatMsgHistory.readFromFile();

		mAryUserChatMsgHistories.add(userChatMsgHistory);

		return userChatMsgHistory;
	}
	
	public IMUserCustomMsgHistory getUserCustomMsgHistory(String customUserID) {
		for (IMUserCustomMsgHistory userCustomMsgHistory : mAryUserCustomMsgHistories) {
			if (userCustomMsgHistory.getOppositeCustomUserID().equals(customUserID)) {
				return userCustomMsgHistory;
			}
		}

		IMUserCustomMsgHistory userCustomMsgHistory = new IMUserCustomMsgHistory();
		userCustomMsgHistory.setUID(IMUsersMgr.getInstance().getMySelfUID());
		userCustomMsgHistory.setOppositeCustomUserID(customUserID);
		userCustomMsgHistory.readFromFile();

		mAryUserCustomMsgHistories.add(userCustomMsgHistory);

		return userCustomMsgHistory;
	}

	/**
	 * When filled only through these methods, each list holds at most one history per opposite ID.
	 */
	private ArrayList<IMUserChatMsgHistory> mAryUserChatMsgHistories = new ArrayList<IMUserChatMsgHistory>();
	private ArrayList<IMUserCustomMsgHistory> mAryUserCustomMsgHistories = new ArrayList<IMUserCustomMsgHistory>();
	
	private static volatile IMUserMsgHistoriesMgr sSingleton = null;
}

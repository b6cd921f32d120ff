package am.imsdk.a2;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Static wrapper over the recent contacts list. Failures set sLastError instead of throwing.
 */
public final class IMMyselfRecentContacts2 {

	private static IMSDK.OnDataChangedListener sOnDataChangedListener = null;
	/**
	 * Holds the last failure only; a later success does not reset it.
	 */
	private static String sLastError = "";

	/**
	 * get custom userID list of recent contacts
	 */
	public static ArrayList<String> getUsersList() {
		return IMPrivateRecentContacts.getInstance().getCustomUserIDsList();
	}
	
	/**
	 * get custom userID of recent contact with specific index
	 * 
	 * @param index index
	 */
	public static String getUser(int index){
		if(index < 0 || index >= IMPrivateRecentContacts.getInstance().getCustomUserIDsList().size()){
			// An out-of-range index returns an empty string, not null.
			return "";
		}
		
		return IMPrivateRecentContacts.getInstance().getCustomUserID(index);
	}
	
	/**
	 * remove recent contact with specific custom userID
	 * @param customUserID customUserID
	 */
	public static boolean removeUser(String customUserID) {
		if(!IMParamJudge.isCustomUserIDLegal(customUserID)){			
			sLastError = IMParamJudge.getLastError();
			return false;
		}
		return IMPrivateRecentContacts.getInstance().remove(customUserID);
	}

	/**
	 * Set listener for data change of recent contact list 
	 * @param l OnDataChangedListener
	 */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener l) {
		// Only one listener is kept; a new one replaces the old.
		sOnDataChangedListener = l;
	}

	static{
		// Registered once at class load. The listener is read only when a notification arrives, so
		// setting it later still takes effect. A null listener silences it.
		DTNotificationCenter.getInstance().addObserver(
				IMPrivateRecentContacts.getInstance().notificationKey(), new Observer() {

					@Override
					public void update(Observable observable, Object data) {
						if(sOnDataChangedListener != null){
							sOnDataChangedListener.onDataChanged();
						}
					}
				});
	}
	
	/**
	 * get unread chat message count of all recent contacts
	 * @return unread chat message count
	 */
	public static long getUnreadChatMessageCount(){
    	long result = 0;
    	ArrayList<String> aryCustomUserIDs = getUsersList();
    	for(int i = 0; i < aryCustomUserIDs.size(); i++){
    		String cid = String.valueOf(aryCustomUserIDs.get(i));
    		// Illegal ids are logged and skipped, so the total counts only legal ids.
    		if (!IMParamJudge.isCustomUserIDLegal(cid)) {
    			DTLog.e("!IMParamJudge.isCustomUserIDLegal(cid),customUserID=" + cid);
    			sLastError = "IMSDK Error.";
    		}else{
    			IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(cid);
    			result += history.getUnreadMessageCount();
    		}
    	}
    	return result;
    }
    
	/**
	 * get unread chat message count of recent contact with specific custom userID
	 * @param customUserID custom userID
	 * @return unread chat message count
	 */
    public static long getUnreadChatMessageCount(String customUserID){
    	IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
    	return history.getUnreadMessageCount();
    }
    
	/**
	 * clear unread chat message count of all recent contacts
	 * @return true for success and false for failure
	 */
    public static boolean clearUnreadChatMessage(){
    	// Also returns false when nothing is unread, so false does not always mean an error.
    	if(getUnreadChatMessageCount() == 0) {
    		return false;
    	}
    	boolean result = true;
    	ArrayList<String> aryCustomUserIDs = getUsersList();
    	for(int i = 0; i < aryCustomUserIDs.size(); i++){
    		String cid = String.valueOf(aryCustomUserIDs.get(i));
    		if (!IMParamJudge.isCustomUserIDLegal(cid)) {
    			DTLog.e("!IMParamJudge.isCustomUserIDLegal(cid),customUserID=" + cid);
    			sLastError = "IMSDK Error.";
    			// An illegal id marks the result false, but the loop still clears the remaining
    			// contacts.
    			result = false;
    		}else{
    			IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(cid);
    			history.setUnreadMessageCount(0);
    			// Saved per contact so the zeroed count persists.
    			history.saveFile();
    		}
    	}
    	return result;
    }
    
	/**
	 * clear unread chat message count of recent contact with specific custom userID
	 * @param customUserID customUserID
	 * @return true for success and false for failure
	 */
    public static boolean clearUnreadChatMessage(String customUserID){
    	if(!IMParamJudge.isCustomUserIDLegal(customUserID)) {
    		sLastError = IMParamJudge.getLastError();
    		return false;
    	}
    	IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
    	history.setUnreadMessageCount(0);
		history.saveFile();
		return true;
    }
    
	/**
	 * get my user interface operation error description
	 * @return last error description
	 */
	public static String getLastError() {
		return sLastError;
	}
}

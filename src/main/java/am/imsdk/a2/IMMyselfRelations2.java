/*
 * Relation requests from the signed-in user go through static methods that first validate input
 * and then start an action object. IMActionSendBaseUserMsg carries messages to the other user, and
 * IMActionRelationUpdate changes a list; sometimes one is chained to run on the other's success.
 * Validation failures set sLastError and reach the caller's listener through a posted Runnable,
 * while action results arrive through the action's done and failed callbacks. Incoming events
 * arrive as DTNotificationCenter notifications, which the static observers pass to whichever
 * listeners sit in the static fields at that moment.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.aacmd.team.IMCmdTeamAddMember2WB;
import am.imsdk.action.IMAction;
import am.imsdk.action.ammsgs.IMActionSendBaseUserMsg;
import am.imsdk.action.relation.IMActionRelationUpdate;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.relations.IMMyselfRelations;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Static engine behind IMMyselfRelations: the friends list and the blacklist. Friend requests,
 * agreements and rejections travel as user messages (types 10, 11, 12; 13 tells a user he has been
 * blacklisted); the lists themselves are kept on the server through IMActionRelationUpdate. The
 * static block subscribes to the relation notifications once, when the class is first loaded.
 */
public final class IMMyselfRelations2 {
	
	public static boolean isInitialized() {
		// Readiness is read from IMPrivateMyself on every call and never cached here; every list
		// read and request checks it first.
		return IMPrivateMyself.getInstance().getRelationsInited();
	}
	
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l) {
		// Called from the RelationsInitialzed observer after sOnRelationsEventListener, so a
		// listener set after that notification was posted does not hear that posting. Each slot
		// holds one listener: a new one replaces the old, and null silences it.
		sOnInitializedListener = l;
	}
	
	public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener l) {
		sOnFriendsListDataChangedListener = l;
	}
	
	public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener l) {
		sOnBlacklistDataChangedListener = l;
	}
	
	/**
	 * Called when either list changes.
	 */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener l) {
		// Runs after the list-specific listener for the same notification, for the friends list
		// and the blacklist alike.
		sOnDataChangedListener = l;
	}
	
	public static void setOnRelationsEventListener(IMMyselfRelations.OnRelationsEventListener l) {
		sOnRelationsEventListener = l;
	}
	
	/**
	 * A copy of the friends' custom user IDs; empty, never null, when not initialized.
	 */
	public static ArrayList<String> getFriendsList() {
		if(! isInitialized()) {
			sLastError = "relations module not initialized yet.";
			return new ArrayList<String>();
		}
		// Because this is a copy, edits by the caller and later changes by the manager do not
		// affect each other.
		return new ArrayList<String>(IMPrivateFriendsMgr.getInstance().getCustomUserIDsList());
	}
	
	/**
	 * A copy of the blacklisted custom user IDs; empty, never null, when not initialized.
	 */
	public static ArrayList<String> getBlacklist() {
		if(! isInitialized()) {
			sLastError = "relations module not initialized yet.";
			return new ArrayList<String>();
		}
		return new ArrayList<String>(IMPrivateBlacklistMgr.getInstance().getCustomUserIDsList());
	}
	
	public static boolean isMyFriend(String customUserID) {
		// An illegal ID returns false with the reason in sLastError, so false alone does not tell
		// a bad ID from a non-friend. There is no initialization check here, unlike
		// getFriendsList.
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			return false;
		}
		return IMPrivateFriendsMgr.getInstance().contains(customUserID);
	}
	
	public static boolean isMyBlacklistUser(String customUserID) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			return false;
		}
		return IMPrivateBlacklistMgr.getInstance().contains(customUserID);
	}
	
	/**
	 * Sends the request as a user message of type IMSDKFriendRequest carrying the text. Returns the
	 * start time in seconds; failures of the checks are posted, so onFailure runs after return.
	 */
	public static long sendFriendRequest(String text, String toCustomUserID, long timeoutInterval,
			final IMMyself.OnActionListener l) {
		// Whole seconds, for example 12,345,678 ms gives 12,345. The same value becomes the
		// message's client send time and the action's begin time, and it is returned even when a
		// check fails.
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! checkModuleAndID(toCustomUserID, l)) {
			return actionTime;
		}
		if(! IMParamJudge.isFriendRequestTextLegal(text)) {
			failLater(l, IMParamJudge.getLastError());
			return actionTime;
		}
		
		// l hears success once the message is sent; nothing here waits for the other user's
		// answer.
		sendRelationMsg(IMUserMsg.UserMsgType.IMSDKFriendRequest, text, toCustomUserID, actionTime,
				timeoutInterval, l, null);
		return actionTime;
	}
	
	/**
	 * Answers with a message of type IMSDKAgreeToFriendRequest, then adds the requester to the
	 * friends list on the server and here. The requester's side adds us when the answer arrives.
	 */
	public static long agreeToFriendRequest(final String fromCustomUserID, final long timeoutInterval,
			final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! checkModuleAndID(fromCustomUserID, l)) {
			return actionTime;
		}
		
		// The list update runs only after the agreement message succeeds, and only the update
		// reports to l. If the message fails, no update is tried; if the update fails, l hears
		// onFailure although the agreement was already delivered.
		sendRelationMsg(IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest, "", fromCustomUserID,
				actionTime, timeoutInterval, l, new Runnable() {
					@Override
					public void run() {
						updateRelation(fromCustomUserID, IMCmdTeamAddMember2WB.WBType.Friends,
								false, actionTime, timeoutInterval, l, null);
					}
				});
		return actionTime;
	}
	
	/**
	 * Answers with a message of type IMSDKRejectToFriendRequest carrying the reason.
	 */
	public static long rejectToFriendRequest(String reason, String fromCustomUserID, long timeoutInterval,
			final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! checkModuleAndID(fromCustomUserID, l)) {
			return actionTime;
		}
		if(! IMParamJudge.isRejectReasonLegal(reason)) {
			failLater(l, IMParamJudge.getLastError());
			return actionTime;
		}
		
		sendRelationMsg(IMUserMsg.UserMsgType.IMSDKRejectToFriendRequest, reason, fromCustomUserID,
				actionTime, timeoutInterval, l, null);
		return actionTime;
	}
	
	/**
	 * The friendship ends on both sides (the server removes us from the other user's list too).
	 */
	public static long removeUserFromFriendsList(String customUserID, long timeoutInterval,
			final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! checkModuleAndID(customUserID, l)) {
			return actionTime;
		}
		// The check uses only the local manager's list; the server is not asked.
		if(! IMPrivateFriendsMgr.getInstance().contains(customUserID)) {
			sLastError = "It is not a user in my friends list.";
			failLater(l, sLastError);
			return actionTime;
		}
		
		// remove is true against the Friends list; success and failure both go straight to l.
		updateRelation(customUserID, IMCmdTeamAddMember2WB.WBType.Friends, true, actionTime,
				timeoutInterval, l, null);
		return actionTime;
	}
	
	/**
	 * Blacklisting also ends a friendship. The user is then told with a message of type
	 * IMSDKBlacklist, so that his client drops us from his friends list; a failure of that notice
	 * does not fail the call.
	 */
	public static long moveUserToBlacklist(final String customUserID, final long timeoutInterval,
			final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! checkModuleAndID(customUserID, l)) {
			return actionTime;
		}
		if(IMPrivateBlacklistMgr.getInstance().contains(customUserID)) {
			sLastError = "It is already a user in my blacklist.";
			failLater(l, sLastError);
			return actionTime;
		}
		
		// l hears onSuccess before the notice is sent. The notice goes out with a null listener,
		// so a failure of it only overwrites sLastError.
		updateRelation(customUserID, IMCmdTeamAddMember2WB.WBType.BlackList, false, actionTime,
				timeoutInterval, l, new Runnable() {
					@Override
					public void run() {
						sendRelationMsg(IMUserMsg.UserMsgType.IMSDKBlacklist, "", customUserID,
								actionTime, timeoutInterval, null, null);
					}
				});
		return actionTime;
	}
	
	public static long removeUserFromBlacklist(String customUserID, long timeoutInterval,
			final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! checkModuleAndID(customUserID, l)) {
			return actionTime;
		}
		if(! IMPrivateBlacklistMgr.getInstance().contains(customUserID)) {
			sLastError = "It is not a user in my blacklist.";
			failLater(l, sLastError);
			return actionTime;
		}
		
		// The same path as adding, with remove set to true and no follow-up step.
		updateRelation(customUserID, IMCmdTeamAddMember2WB.WBType.BlackList, true, actionTime,
				timeoutInterval, l, null);
		return actionTime;
	}
	
	/**
	 * This holds only the most recent failure from any method in this class. It is not reset on
	 * success.
	 */
	public static String getLastError() {
		return sLastError;
	}
	
	private static IMMyself.OnInitializedListener sOnInitializedListener;
	
	private static IMSDK.OnDataChangedListener sOnFriendsListDataChangedListener;
	
	private static IMSDK.OnDataChangedListener sOnBlacklistDataChangedListener;
	
	private static IMSDK.OnDataChangedListener sOnDataChangedListener;
	
	private static IMMyselfRelations.OnRelationsEventListener sOnRelationsEventListener;
	
	/**
	 * Starts as an empty string; written by validation failures and by the failure callbacks of
	 * both action kinds.
	 */
	private static String sLastError = "";
	
	/**
	 * The checks every request shares; a failure is posted to the listener.
	 */
	private static boolean checkModuleAndID(String customUserID, IMMyself.OnActionListener l) {
		// The module check comes first, so before initialization a bad ID reports the
		// initialization error instead.
		if(! isInitialized()) {
			sLastError = "relations module not initialized yet.";
			failLater(l, sLastError);
			return false;
		}
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			failLater(l, sLastError);
			return false;
		}
		return true;
	}
	
	private static void failLater(final IMMyself.OnActionListener l, final String error) {
		if(l != null) {
			// Posting makes onFailure run after the caller's method has returned, on DTAppEnv's
			// handler. With l null nothing is posted, but sLastError has already been set by the
			// caller.
			DTAppEnv.getHandler().post(new Runnable() {
				public void run() {
					l.onFailure(error);
				}
			});
		}
	}
	
	/**
	 * Sends a relation message, which is kept in no chat history. With then given, a success runs
	 * it instead of reporting to l.
	 */
	private static void sendRelationMsg(IMUserMsg.UserMsgType type, String content, String toCustomUserID,
			long actionTime, long timeoutInterval, final IMMyself.OnActionListener l, final Runnable then) {
		IMUserMsg userMsg = new IMUserMsg();
		// The sender is the current user's custom ID as read at send time.
		userMsg.setFromCustomUserID(IMMyself.getCustomUserID());
		userMsg.setToCustomUserID(toCustomUserID);
		userMsg.setClientSendTime(actionTime);
		userMsg.setUserMsgType(type);
		userMsg.setContent(content);
		
		IMActionSendBaseUserMsg action = new IMActionSendBaseUserMsg();
		action.mUserMsg = userMsg;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// then replaces onSuccess rather than following it, so the chained step alone
				// makes the final report to l.
				if(then != null) {
					then.run();
				} else if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				// The error is stored before l is told, so getLastError inside onFailure already
				// returns it.
				sLastError = error;
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		// Zero or a negative value keeps whatever mTimeoutInterval the action already holds.
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		// The begin time is the caller's actionTime, not a fresh clock reading.
		action.mBeginTime = actionTime;
		action.begin();
	}
	
	/**
	 * Adds the user to, or removes him from, one of the lists; l hears the result, after which
	 * andThen (if given) runs.
	 */
	private static void updateRelation(String customUserID, IMCmdTeamAddMember2WB.WBType type,
			boolean remove, long actionTime, long timeoutInterval, final IMMyself.OnActionListener l,
			final Runnable andThen) {
		IMActionRelationUpdate action = new IMActionRelationUpdate();
		action.mCustomUserID = customUserID;
		action.mType = type;
		action.mRemoveAction = remove;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// Unlike sendRelationMsg, l is told first and andThen runs afterwards; andThen has
				// no failure path of its own.
				if(l != null) {
					l.onSuccess();
				}
				if(andThen != null) {
					andThen.run();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				sLastError = error;
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mBeginTime = actionTime;
		action.begin();
	}
	
	/**
	 * A pushed relation message; null (logged) when it is not an IMUserMsg of that type.
	 */
	private static IMUserMsg relationMsg(Object arg, IMUserMsg.UserMsgType type) {
		// Three checks, each logged on failure: the payload class, the expected message type (a
		// payload of any other type is dropped), and a legal sender ID.
		if(! (arg instanceof IMUserMsg)) {
			DTLog.e("!(data instanceof IMUserMsg)");
			return null;
		}
		IMUserMsg userMsg = (IMUserMsg)arg;
		if(userMsg.getUserMsgType() != type) {
			DTLog.e("userMsg.mUserMsgType != " + type + ",userMsg.mUserMsgType=" + userMsg.getUserMsgType());
			return null;
		}
		if(! IMParamJudge.isCustomUserIDLegal(userMsg.getFromCustomUserID())) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)"
					+",userMsg.mFromCustomUserID=" + userMsg.getFromCustomUserID());
			return null;
		}
		return userMsg;
	}
	
	static {
		// The spelling is the one IMPrivateMyself posts.
		DTNotificationCenter.getInstance().addObserver("RelationsInitialzed", new Observer() {
			// Both listeners hear the same event, the relations listener first.
			public void update(Observable o, Object arg) {
				if(sOnRelationsEventListener != null) {
					sOnRelationsEventListener.onInitialized();
				}
				if(sOnInitializedListener != null) {
					sOnInitializedListener.onInitialized();
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("FriendsListUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				if(sOnFriendsListDataChangedListener != null) {
					sOnFriendsListDataChangedListener.onDataChanged();
				}
				if(sOnDataChangedListener != null) {
					sOnDataChangedListener.onDataChanged();
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("BlacklistUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				if(sOnBlacklistDataChangedListener != null) {
					sOnBlacklistDataChangedListener.onDataChanged();
				}
				if(sOnDataChangedListener != null) {
					sOnDataChangedListener.onDataChanged();
				}
			}
		});
		
		// Each Receive observer forwards only when relationMsg accepts the payload and a relations
		// listener is set; otherwise the event is dropped, not queued.
		DTNotificationCenter.getInstance().addObserver("ReceiveFriendRequest", new Observer() {
			public void update(Observable o, Object arg) {
				IMUserMsg userMsg = relationMsg(arg, IMUserMsg.UserMsgType.IMSDKFriendRequest);
				if(userMsg != null && sOnRelationsEventListener != null) {
					sOnRelationsEventListener.onReceiveFriendRequest(userMsg.getFromCustomUserID(),
							userMsg.getContent(), userMsg.getServerSendTime());
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("ReceiveAgreeToFriendRequest", new Observer() {
			public void update(Observable o, Object arg) {
				IMUserMsg userMsg = relationMsg(arg, IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest);
				if(userMsg != null && sOnRelationsEventListener != null) {
					sOnRelationsEventListener.onReceiveAgreeToFriendRequest(userMsg.getFromCustomUserID(),
							userMsg.getServerSendTime());
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("ReceiveRejectToFriendRequest", new Observer() {
			public void update(Observable o, Object arg) {
				IMUserMsg userMsg = relationMsg(arg, IMUserMsg.UserMsgType.IMSDKRejectToFriendRequest);
				if(userMsg != null && sOnRelationsEventListener != null) {
					// The reason comes before the sender ID here, unlike in the other event
					// callbacks.
					sOnRelationsEventListener.onReceiveRejectToFriendRequest(userMsg.getContent(),
							userMsg.getFromCustomUserID(), userMsg.getServerSendTime());
				}
			}
		});
		
		// Posted once the server has added the user who agreed to our request to our friends list;
		// the local lists follow here.
		DTNotificationCenter.getInstance().addObserver("BuildFriendshipWithUser", new Observer() {
			public void update(Observable o, Object arg) {
				// The payload is the agreement message itself, so the type check reuses
				// IMSDKAgreeToFriendRequest.
				IMUserMsg userMsg = relationMsg(arg, IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest);
				if(userMsg == null) {
					return;
				}
				// The local lists are changed by numeric UID here, while the public methods take
				// custom user IDs.
				long uid = userMsg.getFromUID();
				// The user leaves the blacklist before joining the friends list, so he does not
				// end up in both. Saving and BlacklistUpdated happen only when remove reports a
				// change, and the posted notice reaches the observer above, which fires the
				// data-changed listeners.
				if(IMPrivateBlacklistMgr.getInstance().remove(uid)) {
					IMPrivateBlacklistMgr.getInstance().saveFile();
					DTNotificationCenter.getInstance().postNotification("BlacklistUpdated");
				}
				// When add returns false (already a friend), the save and FriendsListUpdated are
				// skipped, but the relations listener below is still called.
				if(IMPrivateFriendsMgr.getInstance().add(uid)) {
					IMPrivateFriendsMgr.getInstance().saveFile();
					DTNotificationCenter.getInstance().postNotification("FriendsListUpdated");
				}
				if(sOnRelationsEventListener != null) {
					sOnRelationsEventListener.onBuildFriendshipWithUser(userMsg.getFromCustomUserID(),
							userMsg.getServerSendTime());
				}
			}
		});
	}
}

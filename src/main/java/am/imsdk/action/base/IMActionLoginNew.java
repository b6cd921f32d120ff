/*
 * Logs a user into the IM service as a two-step action: validate the input, reconnect the socket,
 * then send a login, register or one-key command chosen by mType. Every command's success handler
 * stores the server's JSON reply in mCmdJsonObjectResult and calls done(). onActionDone then reads
 * uid, sid and httptoken from that reply, stores them on the socket, in the user managers and in
 * the app settings, and runs the init routine for the account kind. Any failure that is not a
 * server reply reconnects and restarts at step 1, so one action can loop through both steps
 * several times.
 */
package am.imsdk.action.base;

import am.dtlib.model.c.socket.DTCmd;
import am.dtlib.model.c.socket.DTSocket;
import am.imsdk.aacmd.IMSocket;
import am.imsdk.aacmd.user.IMCmdUserGetSetupID;
import am.imsdk.aacmd.user.IMCmdUserLogin;
import am.imsdk.aacmd.user.IMCmdUserPure;
import am.imsdk.aacmd.user.IMCmdUserRegister;
import am.imsdk.aacmd.user.IMCmdUserSetSetupID;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.mm.util.FacesXml;

import org.json.JSONException;
import org.json.JSONObject;

public class IMActionLoginNew extends IMAction {
	
	/**
	 * The numeric value is kept for callers through getValue(); the switch in onActionStepBegan
	 * works on the constants themselves.
	 */
	public enum IMActionLoginType {
		PureLogin(1),PureRegister(2), OneKeyLogin(3);
		
		private final int value; 
		
		IMActionLoginType(int value) { 
		        this.value = value; 
		} 
		
		public int getValue() { 
		        return value; 
		} 
	}
	
	public String mCustomUserID;
	public String mPassword;
	public String mAppKey;
	public int mNtype = 0;
	public boolean mIsInit = true;
	public IMActionLoginType mType;
	private long mUID;
	/**
	 * Only a command's success handler sets this, and onActionDone treats null as "no server reply
	 * was stored".
	 */
	private JSONObject mCmdJsonObjectResult = null;
	
	public IMActionLoginNew() {
		super();
		// Step 1 reconnects the socket and step 2 sends the account command, so nextStep() from
		// step 1 always leads into step 2.
		mStepCount = 2;
	}
	
	@Override
	public void onActionBegan() {
		// A missing password ends the action before any step runs, for every login type.
		if (mPassword == null || mPassword.length() == 0) {
			DTLog.w("Password is null");
			this.done("Password is null");
			return;
		}
		
		if (mType != IMActionLoginType.OneKeyLogin) { // 非OneKeyLogin必须输入mCustomUserID
			if(mNtype == 0) {	//登录的账户类型为普通帐户
				// With mNtype 0, an ID that the customer-service manager already maps to a
				// non-zero UID is refused here, before anything is sent.
				long uid = IMCustomerServiceMgr.getInstance().getUID(mCustomUserID);
				if(uid != 0){
					this.done("CustomUserID isn't Common-User Account");
					return;				
				}
			}
			
			if (!IMParamJudge.isCustomUserIDLegal(this.mCustomUserID)) {
				DTLog.w("doneWithIMSDKError!"+IMParamJudge.getLastError());
				this.done(IMParamJudge.getLastError());
				return ;
			}
		}

		if (!IMParamJudge.isAppKeyLegal(this.mAppKey)) {
			DTLog.w("doneWithIMSDKError!"+IMParamJudge.getLastError());
			this.done(IMParamJudge.getLastError());
			return ;
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) {
		switch(stepNumber) {
		case 1:
			// The account command must not be sent before the socket is up, so step 2 is entered
			// only from this success callback.
			IMSocket.getInstance().reconnect(new DTSocket.OnConnectionListener() {
				
				@Override
				public void onSuccess() {
					nextStep();
				}
				
				@Override
				public void onFailure(String reason) {
					doneWithNetworkError();
				}
			});
			break;
		case 2:
			switch(mType) {
			case PureLogin:
				pureLoginOrRegister(true);
				break;
			case PureRegister:
				pureLoginOrRegister(false);
				break;
			case OneKeyLogin:
				// Assigns mUID and tests it together: 0 means no stored UID, so a new account is
				// registered, and otherwise the stored UID is logged in by loginIMSDK.
				if ((mUID=IMUsersMgr.getInstance().getMySelfUID()) == 0) {
					if (mCustomUserID == null) {
						// Turns a null ID into an empty string so that the register command always
						// carries a non-null value; the server may then return its own "cid".
						mCustomUserID = "";
					}
					registerIMSDK();
				} 
				else {
					loginIMSDK();
						
				}
				break;
			default:
				DTLog.w("IMActionLoginType is error , type="+mType);
				this.done("IMActionLoginType is error");
				break;
			}
			break;
		}
	}

	private void registerIMSDK() {
		IMCmdUserRegister cmd = new IMCmdUserRegister();
		cmd.mCustomUserID = this.mCustomUserID;
		cmd.mPassword = this.mPassword;
		cmd.mAppKey = this.mAppKey;
		
		cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
			@Override public void onCommonFailed(DTCmd.FailedType type, long errorCode,
					JSONObject errorJsonObject) throws JSONException {
				// RecvError means the server answered with an error code, which ends the action
				// with a readable message; the codes not listed fall back to the error JSON or the
				// raw code.
				if (type == DTCmd.FailedType.RecvError) {
					if (DTCmd.CMD_ERROR_PASSWORD == errorCode) {
						done("Wrong Password");
					}
					else if (DTCmd.CMD_ERROR_ACCOUNT == errorCode) {
						done("CustomUserID Already Exist");
					}
					else {
						done(errorJsonObject!=null?(errorJsonObject.toString()):("Error code:"+errorCode));
					}
				}
				else { // 网络出错或者SocketError
					// Other failures, such as a network or socket error, are retried by
					// reconnecting and going back to step 1 instead of ending the action.
					IMSocket.getInstance().reconnect();
					beginStep(1);
				}
			}
		};
		
		cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
			@Override public void onRecvEnd(JSONObject jsonObject)throws JSONException {
				mCmdJsonObjectResult = jsonObject;
				done();
			}
		};
		
		cmd.send();
	}
	
	private void loginIMSDK() {
		IMCmdUserLogin cmd = new IMCmdUserLogin();
		// Login here is by numeric UID and not by custom ID, so it works only after an earlier
		// registration has stored mUID.
		cmd.mUID = this.mUID;
		cmd.mPassword = this.mPassword;
		cmd.mAppKey = this.mAppKey;
		cmd.mNtype = this.mNtype;
		
		cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
			@Override public void onCommonFailed(DTCmd.FailedType type, long errorCode,
					JSONObject errorJsonObject) throws JSONException {
				if (type == DTCmd.FailedType.RecvError) {
					if (DTCmd.CMD_ERROR_PASSWORD == errorCode) {
						done("Wrong Password");
					} 
					else if (DTCmd.CMD_ERROR_CID_NOT_EXIST == errorCode) {
						done("CustomUserID don't Exist");
					}
					else if (110 == errorCode) {
						done("CustomUserID isn't Common-User Account");
					}
					else if (115 == errorCode) {
						done("CustomUserID isn't Customer-Service Account");
					}
					else {
						done(errorJsonObject!=null?(errorJsonObject.toString()):("Error code:"+errorCode));
					}
				}
				else { // 网络出错或者SocketError
					IMSocket.getInstance().reconnect();
					beginStep(1);
				}
			}
		};
		
		cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
			@Override public void onRecvEnd(JSONObject jsonObject)throws JSONException {
				mCmdJsonObjectResult = jsonObject;
				done();
			}
		};
		
		cmd.send();
	}
	
	private void pureLoginOrRegister(boolean login) {
		IMCmdUserPure cmd = new IMCmdUserPure();
		// One command serves both PureLogin (true) and PureRegister (false), so its handler has to
		// cover both the "already exists" and the "doesn't exist" codes.
		cmd.mLogin = login;
		cmd.mCustomUserID = this.mCustomUserID;
		cmd.mPassword = this.mPassword;
		cmd.mAppKey = this.mAppKey;
		cmd.mNtype = this.mNtype;
		
		cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
			@Override public void onCommonFailed(DTCmd.FailedType type, long errorCode,
					JSONObject errorJsonObject) throws JSONException {
				if (type == DTCmd.FailedType.RecvError) {
					if (DTCmd.CMD_ERROR_PASSWORD == errorCode) {
						done("Wrong Password");
					} 
					else if (DTCmd.CMD_ERROR_ACCOUNT == errorCode) {
						done("CustomUserID Already Exist");
					}
					else if (DTCmd.CMD_ERROR_CID_NOT_EXIST == errorCode) {
						done("CustomUserID don't Exist");
					}
					else if (110 == errorCode) {
						done("CustomUserID isn't Common-User Account");
					}
					else if (115 == errorCode) {
						done("CustomUserID isn't Customer-Service Account");
					}
					else {
						done(errorJsonObject!=null?(errorJsonObject.toString()):("Error code:"+errorCode));
					}
				}
				else { // 网络出错或者SocketError
					IMSocket.getInstance().reconnect();
					beginStep(1);
				}
			}
		};
		
		cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
			@Override public void onRecvEnd(JSONObject jsonObject)throws JSONException {
				mCmdJsonObjectResult = jsonObject;
				done();
			}
		};
		
		cmd.send();
	}
	
	@Override
	public void onActionDone() {
		super.onActionDone();
		long uid = 0;
		long sid = 0;
		String httptoken = null;
		boolean autoCreateCustomUserID = false;
		// With no stored reply the action ends with an SDK error, and none of the session or
		// settings state is touched.
		if (mCmdJsonObjectResult == null) {
			DTLog.w("long return mCmdJsonObjectResult = null");
			this.doneWithIMSDKError();
			return;
		}
		
		try {
			uid = mCmdJsonObjectResult.getLong("uid");
			sid = mCmdJsonObjectResult.getLong("sid");
			httptoken = mCmdJsonObjectResult.getString("httptoken");
			// A zero uid or sid counts as a server error, even when the JSON parsed correctly.
			if (uid == 0 || sid == 0) {
				this.doneWithServerError();
				return;
			}
			
			IMSocket.getInstance().setUID(uid);
			IMSocket.getInstance().setSessionID(sid);
			// A "cid" in the reply overrides the ID the caller supplied, and the flag set here
			// later saves these credentials as the one-key login pair.
			if (mCmdJsonObjectResult.has("cid")) {
				mCustomUserID = mCmdJsonObjectResult.getString("cid");
				IMMyself.setCustomUserID(mCustomUserID);
				autoCreateCustomUserID = true;
			}
			
			IMUsersMgr.getInstance().setCustomUserIDForUID(mCustomUserID, uid);
			IMUsersMgr.getInstance().saveFile();
			//记录客服列表信息（uid低4位为6表示客服账户）
			long userType = uid & 0xf;
			if(userType == 6){
				IMCustomerServiceMgr.getInstance().set(mCustomUserID, uid);
				IMCustomerServiceMgr.getInstance().saveFile();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w("mCmdJsonObjectResult.get error! mCmdJsonObjectResult=" +mCmdJsonObjectResult+"\n"+ e.getMessage());
			this.done("IMSDK Server error");
			return;
		}
		
		// A setup ID of 0 means none is stored, so one is requested; otherwise the stored ID is
		// sent to the server.
		if (IMAppSettings.getInstance().getSetupID() == 0) {
			IMCmdUserGetSetupID cmd = new IMCmdUserGetSetupID();
			cmd.send();
		} 
		else {
			IMCmdUserSetSetupID cmd = new IMCmdUserSetSetupID();
			cmd.mSetupID = IMAppSettings.getInstance().getSetupID();
			cmd.send();						
		}
		
		// With mIsInit false, only the login status and user info are refreshed and a "heartbeat"
		// notification is posted, and reinit, the last-login settings and the per-type init are
		// all skipped.
		if (mIsInit == false) {
			IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
			userInfo.setPassword(mPassword);
			userInfo.setUserType(mNtype);
			userInfo.saveFile();
			
			DTNotificationCenter.getInstance().postNotification("heartbeat");
			return;
		}
		
		// reinit() runs before the status is set and before the user info is read, so the fresh
		// state is not overwritten afterward.
		IMPrivateMyself.getInstance().reinit();
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
		userInfo.setPassword(mPassword);
		userInfo.setUserType(mNtype);
		userInfo.saveFile();
		
		// The credentials come from the saved userInfo, so the custom ID is the one recorded for
		// this uid by setCustomUserIDForUID above.
		IMAppSettings.getInstance().setLastLoginCustomUserID(userInfo.getCustomUserID());
		IMAppSettings.getInstance().setLastLoginPassword(userInfo.getPassword());
		IMAppSettings.getInstance().setLastLoginUid(uid);
		IMAppSettings.getInstance().setLastLoginHttptoken(httptoken);
		if (autoCreateCustomUserID) {
			IMAppSettings.getInstance().setOneKeyLoginCustomUserID(userInfo.getCustomUserID());
			IMAppSettings.getInstance().setOneKeyLoginPassword(userInfo.getPassword());
		}
		IMAppSettings.getInstance().saveFile();
		
		if (this.mType == IMActionLoginType.PureLogin || this.mType == IMActionLoginType.OneKeyLogin) {
			// Same low-4-bit test as above: 6 runs the customer-service init, 8 runs the machine
			// init, and any other value runs the user init.
			long t = uid & 0x000000000000000F;
			if (t == 6) { //客服登录初始化
				IMPrivateMyself.getInstance().onCustomerServiceLoginInit();
			}
			else if (t != 8) { //非机器人账户的用户登录初始化
				IMPrivateMyself.getInstance().onUserLoginInit();
			}
			else { //机器人账户登录初始化
				IMPrivateMyself.getInstance().onMachineLoginInit();
			}
		}
		else if (this.mType == IMActionLoginType.PureRegister) {
			IMPrivateMyself.getInstance().onUserRegisterInit();
		}
		else {
			IMPrivateMyself.getInstance().onMachineLoginInit();
		}
		
		// The GIF download runs only when an application context exists and FacesXml reports that
		// nothing has been parsed yet.
		if (
			IMSDK.getApplicationContext() != null && 
			!FacesXml.hasParse()
		) {
			FacesXml.downLoadGif(IMSDK.getApplicationContext());				
		}
	}
}

/*
 * Deletes a team on the server and, on success, takes me out of the cached team and the team off
 * my list, saving both.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 删除群
public final class IMCmdTeamDelete extends DTCmd {
	public long mTeamID;
	
	public IMCmdTeamDelete () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_DELETE.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mTeamID == 0) {
			DTLog.e("mTeamID == 0");
			return;
		}
		
		mSendJsonObject.put("teamid", mTeamID);
	}
	
	/**
	 * The deleter's own notice comes back as an echo that is not handled, so the local cleanup is
	 * done here, as the members do it on the notice.
	 */
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		// Uses the mTeamID set before sending; the reply body is not read.
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
		// Only my own UID leaves the cached member list; the other members stay in the local
		// record.
		teamInfo.remove(IMUsersMgr.getInstance().getMySelfUID());
		teamInfo.saveFile();
		
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		userInfo.removeTeam(mTeamID);
		userInfo.saveFile();
	}
	
	/**
	 * Errors are only logged, so the cached team and my list stay as they were.
	 */
	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject) throws JSONException {
		DTLog.e("onRecvError errorCode="+errorCode+" errorJsonObject="+errorJsonObject);
	}
}

/*
 * Collects up to four distinct nonzero team IDs through addTeamID and sends them as one JSON
 * array.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

// 获取群相关信息, at most 4 teams a request; the reply's "teaminfolist" is read by the caller
public final class IMCmdTeamGetInfo extends DTCmd {
	private ArrayList<Long> mAryTeamIDs = new ArrayList<Long>();
	
	public IMCmdTeamGetInfo () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_GET_INFO.getValue();
	}
	
	public void addTeamID (long teamID) {
		if (0 == teamID) {
			DTLog.e("0 == teamID");
			return;
		}
		
		// A fifth ID is dropped with an error, so a caller with more teams has to split them over
		// several commands.
		if (mAryTeamIDs.size() >= 4) {
			DTLog.e("mAryTeamIDs.size() >= 4");
			return;
		}
		
		// Duplicates are ignored: adding 7, 7 and 9 sends [7, 9].
		if (!mAryTeamIDs.contains(teamID))
			mAryTeamIDs.add(teamID);
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mAryTeamIDs.size() == 0) {
			DTLog.e("mAryTeamIDs.size() == 0");
			return;
		}
		
		mSendJsonObject.put("teamidlist", new JSONArray(mAryTeamIDs));
	}
}

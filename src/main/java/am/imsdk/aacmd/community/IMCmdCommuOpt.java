/*
 * Builds the community like request, command value 30000 + 2102 = 32102; callers set dest_type,
 * dest_id and opt_type before sending, and initSendJsonObject copies them unchanged into the JSON
 * body.
 */
package am.imsdk.aacmd.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区相关
 *
 * class IMCmdCommuOpt
 * 点赞
 */
public class IMCmdCommuOpt extends DTCmd {
    public int dest_type;
    public long dest_id;
    public int opt_type;

    public IMCmdCommuOpt() {
        super();
        mCmdTypeValue = IMCmdType.IM_CMD_COMMU_OPT.getValue();
    }

    @Override
    public void initSendJsonObject() throws JSONException {

        mSendJsonObject.put("dest_type", dest_type);
        mSendJsonObject.put("dest_id", dest_id);
        mSendJsonObject.put("opt_type", opt_type);

    }

    /**
     * The reply is handled only by DTCmd.onRecv.
     */
    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException {
        super.onRecv(recvJsonObject);
    }
}

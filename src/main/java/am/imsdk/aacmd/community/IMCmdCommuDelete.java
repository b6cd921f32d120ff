/*
 * Builds the community delete request, command value 30000 + 2103 = 32103, whose JSON body carries
 * only the target's dest_type and dest_id from the public fields.
 */
package am.imsdk.aacmd.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区相关
 *
 * class IMCmdCommuDelete
 * 删除
 */
public class IMCmdCommuDelete extends DTCmd {
    public int dest_type;
    public long dest_id;

    public IMCmdCommuDelete() {
        super();
        mCmdTypeValue = IMCmdType.IM_CMD_COMMU_DELETE.getValue();
    }

    @Override
    public void initSendJsonObject() throws JSONException {

        mSendJsonObject.put("dest_type", dest_type);
        mSendJsonObject.put("dest_id", dest_id);

    }

    /**
     * Adds nothing to the reply; all handling is left to DTCmd.onRecv.
     */
    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException {
        super.onRecv(recvJsonObject);
    }

}

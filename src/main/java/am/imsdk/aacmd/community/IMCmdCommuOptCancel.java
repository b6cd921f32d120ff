/*
 * Builds the cancel-like request, command value 30000 + 2104 = 32104, with the same dest_type and
 * dest_id as the like request plus an ntype field.
 */
package am.imsdk.aacmd.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区相关
 *
 * class IMCmdCommuOptCancel.java
 * 取消点赞
 */
public class IMCmdCommuOptCancel extends DTCmd {
    public int dest_type;
    public long dest_id;
    public int ntype;

    public IMCmdCommuOptCancel() {
        super();
        mCmdTypeValue = IMCmdType.IM_CMD_COMMU_OPT_CANCEL.getValue();
    }

    @Override
    public void initSendJsonObject() throws JSONException {

        mSendJsonObject.put("dest_type", dest_type);
        mSendJsonObject.put("dest_id", dest_id);
        // The type field goes out under the key "ntype", not "opt_type" as in the like request.
        mSendJsonObject.put("ntype", ntype);

    }

    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException {
        super.onRecv(recvJsonObject);
    }

}

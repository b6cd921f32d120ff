/*
 * Builds the create-comment request, command value 30000 + 2101 = 32101, sending the comment ID,
 * its topic and its text.
 */
package am.imsdk.aacmd.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区相关
 *
 * class IMCmdCreateComm
 * 创建评论
 */
public class IMCmdCreateComm extends DTCmd {
    public long commId;
    public long topicId;
    public String content;

    public IMCmdCreateComm() {
        super();
        mCmdTypeValue = IMCmdType.IM_CMD_COMMU_CREAT_COMM.getValue();
    }

    /**
     * Field names differ from the wire keys: commId goes out as "comm_id", topicId as "topic_id"
     * and content as "txt", so renaming a key changes what the server receives.
     */
    @Override
    public void initSendJsonObject() throws JSONException {

        mSendJsonObject.put("comm_id", commId);
        mSendJsonObject.put("topic_id", topicId);
        mSendJsonObject.put("txt", content);
    }

    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException {
        super.onRecv(recvJsonObject);
    }

}

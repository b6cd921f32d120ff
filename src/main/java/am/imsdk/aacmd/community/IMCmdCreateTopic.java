/*
 * Builds the create-post request, command value 30000 + 2100 = 32100; topic_id and txt are always
 * written, while title and images are added only when supplied.
 */
package am.imsdk.aacmd.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区相关
 *
 * class IMCmdCreateTopic
 * 创建帖子
 */
public class IMCmdCreateTopic extends DTCmd {
    public long topicId;
    public String content;
    public String title;
    public String[] images;

    public IMCmdCreateTopic() {
        super();
        mCmdTypeValue = IMCmdType.IM_CMD_COMMU_CREAT_TOPIC.getValue();
    }

    @Override
    public void initSendJsonObject() throws JSONException {

        mSendJsonObject.put("topic_id", topicId);
        mSendJsonObject.put("txt", content);
        // A null title leaves the "title" key out of the body.
        if (title != null){
            mSendJsonObject.put("title", title);
        }

        // Images become a JSON array in their given order, e.g. {"a.jpg", "b.jpg"} gives
        // "images":["a.jpg","b.jpg"]; a null or empty array omits the key.
        if (images != null && images.length > 0) {
            JSONArray imagesArr = new JSONArray();
            for (int i = 0; i < images.length; i++) {
                imagesArr.put(images[i]);
            }
            mSendJsonObject.put("images", imagesArr);
        }
    }

    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException {
        super.onRecv(recvJsonObject);
    }

}

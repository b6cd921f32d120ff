/*
 * Loads the next page of nearby users, fetches missing profile details for them, then appends the
 * page to the shared IMPrivateAroundUsers store. onActionBegan reads the stored page index and
 * marks the store as Paging. Step 1 sends a location query for that page using the stored
 * coordinates and collects the returned uids. Step 2 requests profile info, in batches of up to
 * 100, for uids whose cached info is incomplete. onActionDone appends the uids, sets ReachEnd or
 * Normal, advances the page and saves, while onActionFailed only turns Paging back into Normal.
 */
package am.imsdk.action.around;

import am.dtlib.model.c.socket.DTCmd.FailedType;
import am.dtlib.model.c.socket.DTCmd.OnCommonFailedListener;
import am.dtlib.model.c.socket.DTCmd.OnRecvEndListener;
import am.imsdk.a.util.StringUtils;
import am.imsdk.aacmd.around.IMCmdAroundGet;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.around.IMMyselfAround.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionAroundNext extends IMAction {
    /**
     * Uids from this page in reply order, except that the current user's uid is moved to the front
     * by parseCmdResult.
     */
    private ArrayList<Long>     mAryUIDs = new ArrayList<Long>();
    /**
     * Page sent in step 1, copied from the shared store at start; onActionDone stores mPageIndex +
     * 1.
     */
    public int                  mPageIndex;
    /**
     * Number of info batches still awaiting a reply in step 2; each reply decrements it and the
     * action completes at zero.
     */
    private int                 mReqNums = 0;
    
    public IMActionAroundNext() {
        mStepCount = 2;
    }
    
    
    @Override
    public void onActionBegan() {
        mPageIndex = IMPrivateAroundUsers.getInstance().getPage();
        // Page 0 ends the action with an SDK error; IMActionAroundUpdate stores page 1 when it
        // completes, and each finished page advances it from there.
        if (mPageIndex == 0) {
            DTLog.w("doneWithIMSDKError!");
            doneWithIMSDKError();
            return;
        }
        
        // onActionDone and onActionFailed change the store only while it is still in this state.
        IMPrivateAroundUsers.getInstance().setState(State.Paging);
    }
    
    @Override
    public void onActionStepBegan(int stepNumber) {
        switch (stepNumber) {
        case 1: {
            IMCmdAroundGet cmd = new IMCmdAroundGet();
            cmd.mLongitude = IMPrivateAroundUsers.getInstance().getLongitude();
            cmd.mLatitude = IMPrivateAroundUsers.getInstance().getLatitude();
            cmd.mPage = mPageIndex;
            cmd.mOnCommonFailedListener = new OnCommonFailedListener() {
                @Override
                public void onCommonFailed(FailedType failedType,
                        long errorCode, JSONObject failedJson)
                        throws JSONException {
                    commonFailedDealWithJudge(failedType);
                }
            };
            cmd.mOnRecvEndListener = new OnRecvEndListener() {
                @Override
                public void onRecvEnd(JSONObject responseJson)
                        throws JSONException {
                    // Parsing finishes before nextStep so step 2 sees the whole uid list.
                    parseCmdResult(responseJson);
                    nextStep();
                }
            };
            cmd.send();
            break;
        }
        case 2: {
            IMPrivateUserInfo userInfo = null;
            List<Long> uidsToFetch = new ArrayList<Long>();
            for (long uid : mAryUIDs) {
                userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
                // A uid is fetched when nothing is cached, the custom ID is empty, or both photo
                // and nickname are empty; e.g. a cached user with a nickname but no photo is not
                // fetched.
                if (userInfo == null || StringUtils.isNull(userInfo.getCustomUserID())
                		|| (StringUtils.isNull(userInfo.getMainPhotoFileID())
                				&& StringUtils.isNull(userInfo.getNickname()))){
                	uidsToFetch.add(uid);
                }
            }
            
            // With nothing to fetch the action completes without sending any info command.
            if (uidsToFetch.size() == 0) {
            	done();
            	return;
            }
            
            // Example: 250 uids give batches of 100, 100 and 50, so mReqNums is 3 and done() runs
            // after the third reply.
            List<List<Long>> uidBatches = getBatchList(uidsToFetch, 100);
            List<Long> uidBatch = null;
            mReqNums = uidBatches.size();
            for (int i = 0; i < uidBatches.size(); i++) {
                uidBatch = uidBatches.get(i);
                IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
                cmd.addProperty("cid");
                cmd.addProperty("baseinfo");
                cmd.mOnCommonFailedListener = new OnCommonFailedListener() {
                	@Override
                	public void onCommonFailed(FailedType failedType,
                			long errorCode, JSONObject failedJson) {
                		commonFailedDealWithJudge(failedType);
                	}
				};
				cmd.mOnRecvEndListener = new OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject responseJson) {
						mReqNums--;
		                if (mReqNums <= 0) {
		                    done();
		                }
					}
				};
                for (int j = 0; j < uidBatch.size(); j++) {
                    cmd.addUID(uidBatch.get(j));
                }
                cmd.send();
            }
            break;
        }

        default:
            break;
        }
    }
    
    @Override
    public void onActionPartiallyDone(double partiallyNumber) {
        
    }
    
    @Override
    public void onActionDone() {
        if (IMPrivateAroundUsers.getInstance().getState() == State.Paging) {
            IMPrivateAroundUsers.getInstance().add(mAryUIDs);
            
            // A page of fewer than 28 uids is treated as the last one: e.g. 20 uids sets ReachEnd,
            // while 28 or more sets Normal so another page may be requested.
            if (mAryUIDs.size() < 28) {
                IMPrivateAroundUsers.getInstance().setState(State.ReachEnd);
            } else {
                IMPrivateAroundUsers.getInstance().setState(State.Normal);
            }
            IMPrivateAroundUsers.getInstance().setPage(mPageIndex + 1);
            
            IMPrivateAroundUsers.getInstance().saveFile();
        }
    }
    
    @Override
    public void onActionFailed(String reason) {
        // The page index and list stay unchanged here, so the next paging action asks for the same
        // page again.
        if (IMPrivateAroundUsers.getInstance().getState() == State.Paging) {
            IMPrivateAroundUsers.getInstance().setState(State.Normal);
        }
    }
    
    private void parseCmdResult(JSONObject commandJson) throws JSONException {
        JSONArray jsonArray = commandJson.getJSONArray("userlocations");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject userLocationJsonObject = (JSONObject) jsonArray.get(i);
            
            long uid = userLocationJsonObject.getLong("uid");
            // A zero uid stops parsing with a server error; uids added before it stay in mAryUIDs.
            if (uid == 0) {
                doneWithServerError();
                return;
            }
            
            IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
            // xpos is stored as longitude and ypos as latitude.
            userInfo.setLongitude(userLocationJsonObject.getDouble("xpos"));
            userInfo.setLatitude(userLocationJsonObject.getDouble("ypos"));
            
            userInfo.saveFile();
            
            // The current user's uid is inserted at index 0 so it heads the page.
            if (uid == IMUsersMgr.getInstance().getMySelfUID()) {
                mAryUIDs.add(0, uid);
            } else {
                mAryUIDs.add(uid);
            }
        }
    }
}

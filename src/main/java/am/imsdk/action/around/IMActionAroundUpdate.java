/*
 * Rebuilds the nearby-user list from scratch: finds the device position unless both coordinates
 * were preset, queries page 0 around it, fetches missing profile details, then replaces the
 * contents of IMPrivateAroundUsers. onActionBegan requires a logged-in user and an app context,
 * and gets the LocationManager only when a coordinate is 0.0. Step 1 asks a chosen provider for a
 * fresh fix and waits for either the first update or a delayed UI-thread callback. Step 2 falls
 * back to last-known locations and sends the query, and step 3 batches profile requests.
 * onActionDone stores the uids, page 1, the coordinates and Normal state, then saves.
 */
package am.imsdk.action.around;

import am.dtlib.model.a.base.DTAppEnv;
import am.dtlib.model.c.socket.DTCmd.FailedType;
import am.dtlib.model.c.socket.DTCmd.OnCommonFailedListener;
import am.dtlib.model.c.socket.DTCmd.OnRecvEndListener;
import am.imsdk.a.util.StringUtils;
import am.imsdk.aacmd.around.IMCmdAroundGet;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.around.IMMyselfAround.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionAroundUpdate extends IMAction {
    /**
     * Uids from the page 0 reply with the current user first; parseCmdResult requires this list to
     * be empty when it starts.
     */
    private ArrayList<Long>             mAryUIDs = new ArrayList<Long>();
    /**
     * A caller may preset both coordinates; if either is 0.0 the location steps look them up.
     */
    public double                       mLatitude;
    public double                       mLongitude;
    /**
     * Last fix read in steps 1 and 2; step 2 uses whether it is null to decide if any location was
     * found.
     */
    private Location                    mLocation;
    /**
     * Set only when a coordinate is 0.0, which is also the only case in which steps 1 and 2 use
     * it.
     */
    private LocationManager             mLocationManager;
    /**
     * Number of info batches still awaiting a reply in step 3; done() runs when it reaches zero.
     */
    private int                         mReqNums = 0;
    
    public IMActionAroundUpdate() {
        // Three steps: locate the device, query page 0, fetch profiles.
        mStepCount = 3;
    }
    
    @Override
    public void onActionBegan() {
        if (IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Logined) {
            DTLog.w("doneWithIMSDKError!");
            doneWithIMSDKError();
            return;
        }
        if ( DTAppEnv.getContext() == null ) {
            DTLog.w("doneWithIMSDKError!");
            doneWithIMSDKError();
            return;
        }
        
        // A coordinate of exactly 0.0 counts as unset, so only two nonzero preset values skip the
        // location lookup.
        if ( mLatitude == 0.0 || mLongitude == 0.0 ) {
            mLocationManager = (LocationManager)DTAppEnv.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager == null) {
                DTLog.w("doneWithIMSDKError!");
                doneWithIMSDKError();
                return;
            }
        }

        // Updating is set only after every check above passes; onActionFailed does not change it.
        IMPrivateAroundUsers.getInstance().setState(State.Updating);
    }
    
    @Override
    public void onActionStepBegan(int stepNumber) {
        switch (stepNumber) {
        case 1: {
            if ( mLatitude == 0.0 || mLongitude == 0.0 ) {
                Criteria criteria = new Criteria();
                // Coarse, low-power criteria with no altitude, bearing or speed; getBestProvider
                // with true returns only an enabled provider, or null.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                String provider = mLocationManager.getBestProvider(criteria, true);
                // With no matching enabled provider, the fallback takes gps if the system setting
                // has it on, else network, else the first listed provider.
                if (provider == null) {
                    List<String> providers = mLocationManager.getAllProviders();
                    if (providers != null) {
                        for (int i = 0; i < providers.size(); ++i) {
                            DTLog.ii("provider[" + i + "]=" + providers.get(i));
                        }
                        
                        if ( isGPSOpen(DTAppEnv.getContext() ) && providers.contains("gps")) {
                            provider = "gps";
                        } else if ( providers.contains("network")) {
                            provider = "network";
                        } else if ( providers.size() > 0 ) {
                            provider = providers.get(0);
                        }
                    }
                }
                
                DTLog.ii("provider=" + provider);
                // Only stored here; the coordinates come from the listener below or from step 2.
                mLocation = mLocationManager.getLastKnownLocation(provider);
                
                final LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        DTLog.ii("onStatusChanged");
                    }
                    
                    @Override
                    public void onProviderEnabled(String provider) {
                        DTLog.ii("onProviderEnabled");
                    }
                    
                    @Override
                    public void onProviderDisabled(String provider) {
                        DTLog.ii("onProviderDisabled");
                    }
                    
                    @Override
                    public void onLocationChanged(Location location) {
                        // The listener unregisters on its first fix, so at most one update is
                        // handled.
                        mLocationManager.removeUpdates(this);
                        
                        if ( location != null ) {
                            mLatitude = location.getLatitude();
                            mLongitude = location.getLongitude();
                            DTLog.ii("mLatitude=" + mLatitude + " mLongitude=" + mLongitude);
                        }
                        
                        // Both this listener and the delayed runnable call nextStep, so each
                        // checks that the action is still on step 1 and the step advances only
                        // once.
                        if ( getCurrentStep() == 1 ) {
                            nextStep();
                        }
                    }
                };
                
                // Network gets a 3000 ms minimum interval and any other provider 2000 ms, both
                // with no minimum distance.
                if (!provider.equals("network")) {
                    mLocationManager.requestLocationUpdates(provider, 2000, (float)0.0, locationListener);
                } else {
                    mLocationManager.requestLocationUpdates("network", 3000, (float)0.0, locationListener);
                }
                
                // Timeout path: if no fix has arrived when this runs, the listener is removed and
                // step 2 falls back to last-known locations.
                DTAppEnv.performAfterDelayOnUIThread(10, new Runnable() {
                    @Override
                    public void run() {
                        if ( getCurrentStep() == 1 ) {
                            mLocationManager.removeUpdates(locationListener);
                            nextStep();
                        }
                    }
                });
            } else {
                // Preset coordinates skip straight to the query.
                nextStep();
            }
            break;
        }
        case 2: {
            DTLog.d("Step2");
            if ( mLatitude == 0.0 || mLongitude == 0.0 ) {
                // The gps last-known fix is tried first, and network only while a coordinate is
                // still 0.0.
                mLocation = mLocationManager.getLastKnownLocation("gps");
                if ( mLocation != null ) {
                	mLatitude = mLocation.getLatitude();
					mLongitude = mLocation.getLongitude();
                }
                
                if ( mLatitude == 0.0 || mLongitude == 0.0 ) {
                    mLocation = mLocationManager.getLastKnownLocation("network");
                    if ( mLocation != null ) {
                    	mLatitude = mLocation.getLatitude();
    					mLongitude = mLocation.getLongitude();
                    }
                }
                
                // If neither gave a Location, enabled providers are scanned; because mLocation
                // starts null, the accuracy test accepts the first provider with a fix and the
                // loop breaks there.
                if ( mLocation == null ) {
                    List<String> providers = mLocationManager.getProviders(true);
                    for (String provider : providers) {
                        Location l = mLocationManager.getLastKnownLocation(provider);
                        if (l == null) {
                            continue;
                        }
                        if (mLocation == null || l.getAccuracy() < mLocation.getAccuracy()) {
                            mLocation = l;
                            break;
                        }
                    }
                    
                    if ( mLocation != null ) {
                        mLatitude = mLocation.getLatitude();
                        mLongitude = mLocation.getLongitude();
                    }
                }
                
                // With no location at all, the action ends through done with a message and no
                // query is sent.
                if ( mLocation == null ) {
                	done("无法获取经纬度信息");
                	return;
                }
            }
            
            IMCmdAroundGet cmd = new IMCmdAroundGet();
            cmd.mLongitude = mLongitude;
            cmd.mLatitude = mLatitude;
            // An update always queries page 0; onActionDone then stores page 1 for
            // IMActionAroundNext.
            cmd.mPage = 0;
            cmd.mOnCommonFailedListener = new OnCommonFailedListener() {
                @Override
                public void onCommonFailed(FailedType failedType,
                        long errorCode, JSONObject failedJson) {
                    commonFailedDealWithJudge(failedType);
                }
            };
            cmd.mOnRecvEndListener = new OnRecvEndListener() {
                @Override
                public void onRecvEnd(JSONObject responseJson)
                        throws JSONException {
                    // Parsing finishes before nextStep so step 3 sees the whole uid list.
                    parseCmdResult(responseJson);
                    nextStep();
                }
            };
            cmd.send();
            break;
        }
        case 3: {
            IMPrivateUserInfo userInfo = null;
            List<Long> uidsToFetch = new ArrayList<Long>();
            for (long uid : mAryUIDs) {
                // parseCmdResult never adds a zero uid, so this check guards the profile request.
                if (uid == 0) {
                    DTLog.e("uid == 0");
                    continue;
                }
                userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
                // A uid is fetched when nothing is cached, the custom ID is empty, or both photo
                // and nickname are empty.
                if (userInfo == null || StringUtils.isNull(userInfo.getCustomUserID())
                		|| (StringUtils.isNull(userInfo.getMainPhotoFileID())
                				&& StringUtils.isNull(userInfo.getNickname()))){
                	uidsToFetch.add(uid);
                }
            }
            
            if (uidsToFetch.size() == 0) {
            	done();
            	return;
            }
            
            // Example: 150 uids give batches of 100 and 50, so mReqNums is 2 and done() runs after
            // the second reply.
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
							long errorCode, JSONObject failedJson)
							throws JSONException {
						commonFailedDealWithJudge(failedType);
					}
				};
				cmd.mOnRecvEndListener = new OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject responseJson)
							throws JSONException {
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
        // The list is replaced, not appended to: it is cleared, then the new uids are added one by
        // one in order, current user first.
        IMPrivateAroundUsers.getInstance().clear();
        
        for (long uid : mAryUIDs) {
            IMPrivateAroundUsers.getInstance().add(uid);
        }
        
        IMPrivateAroundUsers.getInstance().setState(State.Normal);
        IMPrivateAroundUsers.getInstance().setPage(1);
        // These coordinates are the ones IMActionAroundNext sends for later pages.
        IMPrivateAroundUsers.getInstance().setLatitude(mLatitude);
        IMPrivateAroundUsers.getInstance().setLongitude(mLongitude);
        IMPrivateAroundUsers.getInstance().saveFile();
    }
    
    @Override
    public void onActionFailed(String reason) {
    
    }
    
    private void parseCmdResult(JSONObject commandJson) throws JSONException {
        // A non-empty list here ends the action with an SDK error, so two replies are never
        // merged.
        if (mAryUIDs.size() != 0) {
            DTLog.w("doneWithIMSDKError!");
            doneWithIMSDKError();
            return;
        }
        
        // UserLocations
        JSONArray jsonArray = commandJson.getJSONArray("userlocations");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject userLocationJsonObject = (JSONObject) jsonArray.get(i);
            long uid = userLocationJsonObject.getLong("uid");
            if (uid == 0) {
                doneWithServerError();
                return;
            }
            
            IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
            // xpos is stored as longitude and ypos as latitude.
            userInfo.setLongitude(userLocationJsonObject.getDouble("xpos"));
            userInfo.setLatitude(userLocationJsonObject.getDouble("ypos"));
            userInfo.saveFile();
            
            // The current user's uid is inserted at index 0 so it heads the list.
            if (uid == IMUsersMgr.getInstance().getMySelfUID()) {
                mAryUIDs.add(0, uid);
            } else {
                mAryUIDs.add(uid);
            }
        }
    }
    
    /**
     * Reads the system gps setting through Settings.Secure; step 1 uses it only to decide whether
     * gps is picked in the fallback.
     */
    private boolean isGPSOpen(Context context) {
        ContentResolver resolver = context.getContentResolver();
        return Settings.Secure.isLocationProviderEnabled(resolver, "gps");
    }
}

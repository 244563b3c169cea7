/*
 * Fetches a JSON array from the server config URL on its own thread, reads verCode and verName
 * from its first element, and compares that code with the installed code read at construction. The
 * listener hears whether a newer version exists; a failed fetch or parse sends nothing.
 */
package com.welmetra.updatelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateApkCheck extends Thread{
	private static String TAG = "UpdateService";
    
    private ProgressDialog progressDialog = null;
    private Handler mHandler = new Handler();
    private int newVerCode = -1;
    private String newVerName = "";
    private int verCode = -1;
    private String verName = "";
    private Context mContext = null;
    private boolean mGetConfigJsonStatus = false;
    private UpdateApi.UpdateStatusListen mListen = null;
    private String mServerUrl = null;
    private String mConfigJson = null;

    public UpdateApkCheck(Context context, String serverUrl, String configJson, UpdateApi.UpdateStatusListen listen){
        mContext = context;
        // Read once, on the thread that builds the checker.
        verCode = AppConfig.getVerCode(mContext);
        verName = AppConfig.getVerName(mContext);
        mListen = listen;
        mServerUrl = serverUrl;
        mConfigJson = configJson;
    }

    @Override
    public void run(){
        if(getServerVerConfig()){
            mGetConfigJsonStatus = true;
            // Example: server verCode 12 against installed 11 reports a new version; equal codes,
            // or an empty array that leaves newVerCode at -1, report none.
            if(newVerCode > verCode){
                mListen.notify(UpdateApi.UPDATELIB_MSG_TYPE_FOUND_NEW_VERSION);
            }else{
                mListen.notify(UpdateApi.UPDATELIB_MSG_TYPE_NOT_NEW_VERSION);
            }
        }
    }

    private boolean getServerVerConfig(){
        try{
            String verJson = NetworkConfig.getServerContent(mServerUrl + mConfigJson);
            JSONArray array = new JSONArray(verJson);
            if(array.length()>0){
                JSONObject obj = array.getJSONObject(0);
                try{
                    // getString also accepts a numeric field, so both "12" and 12 parse; a
                    // non-integer value such as "1.2" lands in the catch.
                    newVerCode = Integer.parseInt(obj.getString("verCode"));
                    newVerName = obj.getString("verName");
                }catch(Exception e){
                    newVerCode = -1;
                    newVerName = "";
                    mGetConfigJsonStatus = false;
                    return false;
                }
            }
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
            mGetConfigJsonStatus = false;
            return false;
        }
        mGetConfigJsonStatus = true;

        return true;
    }
}

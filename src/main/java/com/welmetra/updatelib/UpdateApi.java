/*
 * Drives the update flow for the host app: init stores the server URL, config file name, apk name
 * and listener and hands them to NetworkConfig and AppConfig, so it must come before any other
 * call. check starts an UpdateApkCheck thread to compare versions, downLoadApk starts a
 * DownLoadApk thread for the apk, and installApk opens the saved file with the apk MIME type.
 * Thread results arrive later through the listener.
 */
package com.welmetra.updatelib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class UpdateApi {
    /*没有发现新版本*/
    public final static int UPDATELIB_MSG_TYPE_NOT_NEW_VERSION = 1;
    /*发现了新版本*/
    public final static int UPDATELIB_MSG_TYPE_FOUND_NEW_VERSION = 2;
    /*下载完成*/
    public final static int UPDATELIB_MSG_TYPE_DOWNLOAD_COMPLETED = 3;

    /*错误信息*/
    public final int RET_SUCCESS = 0;
    public final int RET_START_SERVICE_FAIL = -1;
    public final int RET_NETWORK_ERROR = -2;

    private DownLoadApk mDownLoadThread = null;         //下载apk线程
    private UpdateApkCheck mCheckApk = null;            //检查更新apk线程
    private String mServerUrl = null;                   //服务器url
    private String mConfigJson = null;                  //配置文件
    private String mAppName = null;                     //App的apk名称
    private UpdateStatusListen mListen = null;          //更新状态监听
    private String mApkSavePath = null;                 //apk保存的路径
    private Context mContext = null;                    //Context

    /**
     * UpdateApkCheck calls this from its own worker thread, so implementations cannot touch views
     * directly.
     */
    public interface UpdateStatusListen{
        void notify(int state);
    }


    /**
     * 使用更新库时，必须先初始化，设置更新库的底层必要参数配置，如：服务器地址，配置文件名称
     * @param serverUrl     服务器url
     * @param configJson    配置文件名称
     * @param listen        消息监听
     */
    public void init(Context context, String serverUrl, String configJson, String appName, UpdateStatusListen listen){
        mServerUrl = serverUrl;
        mConfigJson = configJson;
        mAppName = appName;
        mListen = listen;
        mApkSavePath = mAppName;
        mContext = context;

        NetworkConfig.initNetworkConfig(serverUrl, configJson);
        AppConfig.initAppConfig(context.getPackageName());
    }


    /**
     * 检测更新
     * @return  RET_SUCCESS，网络不可用时返回 RET_NETWORK_ERROR
     */
    public int check(){
        if(!NetworkConfig.networkCheck(mContext)){
            return RET_NETWORK_ERROR;
        }
        // A Thread can be started only once, so a fresh checker replaces one that has finished; a
        // running one is left alone.
        if(mCheckApk == null || !mCheckApk.isAlive()){
            mCheckApk = new UpdateApkCheck(mContext, mServerUrl, mConfigJson, mListen);
        }

        if(!mCheckApk.isAlive()){
            mCheckApk.start();
        }

        return RET_SUCCESS;
    }

    /**
     * 下载Apk
     * @return  RET_SUCCESS
     */
    public int downLoadApk(){
        if(mDownLoadThread == null || !mDownLoadThread.isAlive()){
            // The apk name is appended to the server URL as is, so serverUrl needs its trailing
            // separator.
            mDownLoadThread = new DownLoadApk(mServerUrl + mAppName, mApkSavePath, mListen);
        }

        if(!mDownLoadThread.isAlive()) {
            mDownLoadThread.start();
        }

        return RET_SUCCESS;
    }

    /**
     * 安装下载好的apk
     * @return   RET_SUCCESS
     */
    public int installApk(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Looks for the apk name from init at the external storage root.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), mApkSavePath)),
                "application/vnd.android.package-archive");
        // Needed because the stored context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        return RET_SUCCESS;
    }
}

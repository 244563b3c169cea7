/*
 * Background thread that streams the content at a URL into a file under external storage, then
 * tells the listener the download completed, but only if the copy finished without an IOException.
 */
package com.welmetra.updatelib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownLoadApk extends Thread {
    private static final String TAG = "DownLoadApk";
    private String mUrl = null;                         //apk的url
    private String mSavePath = null;                    //apk保存的路径
    private UpdateApi.UpdateStatusListen mListen = null;

    public DownLoadApk(String url, String savePath, UpdateApi.UpdateStatusListen listen) {
        mUrl = url;
        mSavePath = savePath;
        mListen = listen;
    }

    @Override
    public void run() {
        // mSavePath is resolved against the external storage root, so a plain name such as app.apk
        // lands directly in it.
        File file = new File(Environment.getExternalStorageDirectory(), mSavePath);
        try (OutputStream out = new FileOutputStream(file)) {
            NetworkConfig.download(mUrl, out);
        } catch (IOException e) {
            Log.e(TAG, "download " + mUrl + " failed", e);
            // A failed download is only logged, and the listener is not called.
            return;
        }
        // This runs after try-with-resources has closed the file, so all bytes are written before
        // the listener reacts.
        mListen.notify(UpdateApi.UPDATELIB_MSG_TYPE_DOWNLOAD_COMPLETED);
    }
}

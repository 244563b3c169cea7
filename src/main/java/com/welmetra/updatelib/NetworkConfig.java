/*
 * Holds server settings stored through initNetworkConfig and offers blocking network helpers.
 * networkCheck asks ConnectivityManager whether a connected network is active. download copies a
 * URL's whole body into any OutputStream, and getServerContent reuses it with an in-memory buffer
 * to return the body as UTF-8 text.
 */
package com.welmetra.updatelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class NetworkConfig {
    private static String mServerUrl = "";              //服务器url
    private static String mConfigJson = "";             //配置文件

    public static void initNetworkConfig(String serverUrl, String configJson) {
        // Each call overwrites the earlier values, and neither string is checked.
        mServerUrl = serverUrl;
        mConfigJson = configJson;
    }

    /**
     * 检查网络是否可用
     * @return  有已连接的网络时返回 true
     */
    public static boolean networkCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * HTTP GET 获取url的内容
     * @return  返回内容的文本，失败时抛出异常
     */
    public static String getServerContent(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        download(url, out);
        // Decoding waits until the whole body is buffered, so a multi-byte character split across
        // two reads still decodes correctly.
        return out.toString("UTF-8");
    }

    /*把url的内容全部写入out*/
    static void download(String url, OutputStream out) throws IOException {
        // openStream blocks on the network, so callers run this off the main thread. Only in is
        // closed here, and out is left for the caller to close.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, and each chunk of up to 8192 bytes is written
            // before the next read.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}

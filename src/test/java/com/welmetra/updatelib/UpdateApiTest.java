/*
 * Robolectric tests that drive UpdateApi against a local HTTP server. The server serves bytes from
 * the files map by request path, the package manager shadow fakes the installed version code, and
 * the connectivity shadow switches the network on or off. Listener callbacks are queued in heard,
 * so each test can wait for the state a background job reports, and failure cases check that
 * nothing is reported.
 */
package com.welmetra.updatelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateApiTest {
    private static final String APP = "app.apk";
    private final Map<String, byte[]> files = new HashMap<>();
    private final LinkedBlockingQueue<Integer> heard = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final UpdateApi api = new UpdateApi();
    private HttpServer server;
    private volatile Thread worker;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the base URL
        // passed to init.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A request for /version.json maps to the key version.json by dropping the leading
            // slash. An unknown key gets a 404 sent with length -1, meaning no body.
            byte[] body = files.get(ex.getRequestURI().getPath().substring(1));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The server reports verCode 2 while the app starts installed as 1, so the first check
        // finds a newer version.
        files.put("version.json", "[{\"verCode\":\"2\",\"verName\":\"1.1\"}]".getBytes("UTF-8"));
        // The content is arbitrary, but the download test compares it byte for byte with the saved
        // file.
        files.put(APP, new byte[] {'P', 'K', 3, 4, 0, -1});
        install(1);
        setConnected(true);
        api.init(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "version.json", APP, state -> {
            // Records which thread delivered the callback, so next() can join it.
            worker = Thread.currentThread();
            heard.add(state);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void install(int verCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionCode = verCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Waits up to ten seconds for the next reported state and returns null on timeout. Joining the
     * worker afterwards keeps the next step from racing a job that is still ending.
     */
    private Integer next() throws InterruptedException {
        Integer state = heard.poll(10, TimeUnit.SECONDS);
        if (state != null) worker.join(10000);      // the job's thread ends right after it notifies
        return state;
    }

    @Test
    public void checkTellsWhetherTheServerHasANewerVersion() throws Exception {
        assertEquals(api.RET_SUCCESS, api.check());
        assertEquals((Integer) UpdateApi.UPDATELIB_MSG_TYPE_FOUND_NEW_VERSION, next());
        // With the installed version now equal to the server's 2, the same check reports no new
        // version.
        install(2);
        assertEquals(api.RET_SUCCESS, api.check());
        assertEquals((Integer) UpdateApi.UPDATELIB_MSG_TYPE_NOT_NEW_VERSION, next());
        setConnected(false);
        // Without a connection, check returns RET_NETWORK_ERROR directly instead of RET_SUCCESS.
        assertEquals(api.RET_NETWORK_ERROR, api.check());
    }

    @Test
    public void downLoadApkSavesTheServedApk() throws Exception {
        api.downLoadApk();
        assertEquals((Integer) UpdateApi.UPDATELIB_MSG_TYPE_DOWNLOAD_COMPLETED, next());
        // The file is expected at the external storage root under the APK name given to init.
        assertArrayEquals(files.get(APP), Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), APP).toPath()));
    }

    @Test
    public void failedCheckAndDownLoadNotifyNothing() throws Exception {
        // An empty map makes every request a 404, so both the version fetch and the download fail.
        files.clear();
        api.check();
        api.downLoadApk();
        // Two seconds with no queued state is taken to mean neither failed job notified the
        // listener.
        assertNull(heard.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void installApkOpensTheInstallerOnTheSavedApk() {
        api.installApk();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), APP)), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // assertEquals on the whole flags value means no flag other than FLAG_ACTIVITY_NEW_TASK
        // may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }
}

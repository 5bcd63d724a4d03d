/*
 * Runs the update flow from the licence screen's button and from the page's updateApp against an
 * HTTPS server started by StandInServer.start on a temporary release file. serve prepares the
 * release bytes and the app, the test starts the flow or feeds an activity result, and finished
 * waits on the main looper until updateState leaves its busy phases. The @After method stops the
 * server.
 */
package ru.selnolia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** "Обновить приложение" and the page's updateApp, with the update server's stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * serve fills this buffer from Random(7), so every test starts from the same 300,000 bytes
     * before changing any of them.
     */
    private final byte[] apk=new byte[300_000];
    private HttpsServer server;
    private Path release;
    private FieldActivity activity;
    private FieldBridge bridge;

    /** Serves a release of these bytes and starts the app, its licence screen shown. */
    private void serve(String version,long code) throws Exception{
        new Random(7).nextBytes(apk);
        release=Files.createTempFile("release",".apk");
        Files.write(release,apk);
        // The version and code given here are what the server offers as the newest release.
        server=StandInServer.start(release,version,code);
        activity=Device.start(null).get();
        bridge=FieldActivityTest.page(activity);
        // The update button sits on the licence screen, so the screen is shown again after page()
        // moved to the WebView.
        bridge.showLicense();
    }

    /** Waits until the flow ends and gives its last state. */
    private JSONObject finished() throws Exception{
        // checking, downloading and verifying are the phases while the flow runs. Any other phase
        // is where it stopped.
        Device.await(()->!bridge.updateState().matches(".*\"phase\":\"(checking|downloading|verifying)\".*"));
        return new JSONObject(bridge.updateState());
    }

    @After public void stop(){if(server!=null)server.stop(0);}

    /**
     * Version 1.0.0 with code 1 counts as no newer than the installed app, so nothing is
     * downloaded and the progress text stays at 0%.
     */
    @Test public void releaseNoNewerThanInstalledEndsCurrent() throws Exception{
        serve("1.0.0",1);
        Device.text(Device.shown(activity),"Обновить приложение").performClick();
        JSONObject state=finished();
        assertEquals("current",state.getString("phase"));
        assertEquals("1.0.0",state.getString("availableVersion"));
        assertNotNull(Device.text(Device.shown(activity),"Установлена последняя доступная версия 0%"));
    }

    @Test public void newerReleaseIsDownloadedAndDamagedBytesAreRefused() throws Exception{
        serve("1.1.0",2);
        // The file changes after the server has started, so the served bytes no longer match the
        // release it announced. The whole download arrives (100 percent) and is then refused as
        // damaged.
        apk[1000]^=1;
        Files.write(release,apk);
        Device.text(Device.shown(activity),"Обновить приложение").performClick();
        JSONObject state=finished();
        assertEquals("error",state.getString("phase"));
        assertEquals("APK повреждён. Повторите обновление",state.getString("message"));
        assertEquals(100,state.getInt("percent"));
        assertEquals("1.1.0",state.getString("availableVersion"));
    }

    @Test public void pageUpdateResumesPartialDownload() throws Exception{
        serve("1.1.0",2);
        File updates=new File(activity.getCacheDir(),"updates");
        updates.mkdirs();
        // The part file carries the release checksum in its name and the first 120,000 original
        // bytes, as an interrupted download would leave it.
        Files.write(new File(updates,UpdateDownload.sha256(release.toFile())+".part").toPath(),
                Arrays.copyOf(apk,120_000));
        // The server's first part changes: only a resumed download still gets the release's bytes.
        Arrays.fill(apk,0,120_000,(byte)0);
        Files.write(release,apk);
        // download asks for "bytes=120000-", appends the remaining 180,000 bytes and renames the
        // file to update.apk at 300,000 bytes. The message then comes from a later check on the
        // assembled file, not the damaged-bytes message.
        bridge.updateApp();
        JSONObject state=finished();
        assertEquals("APK не соответствует новой версии КлёстAR",state.getString("message"));
        assertTrue(new File(updates,"update.apk").isFile());
    }

    @Test public void manifestBreakingReleaseRulesEndsInError() throws Exception{
        // The version "1.1" breaks the manifest rules and ends in the same invalid-description
        // error that UpdateDownload gives for an oversized manifest.
        serve("1.1",2);
        bridge.updateApp();
        JSONObject state=finished();
        assertEquals("error",state.getString("phase"));
        assertEquals("Некорректное описание обновления",state.getString("message"));
    }

    @Test public void permissionScreenAndInstallerResultsEndTheFlow() throws Exception{
        serve("1.0.0",1);
        // Results are fed straight to onActivityResult under the AppUpdates request codes, without
        // any screen being opened. A refused permission ends in the permission phase, and
        // RESULT_OK from the installer ends in ready.
        activity.onActivityResult(AppUpdates.PERMISSION,Activity.RESULT_CANCELED,null);
        Device.await(()->bridge.updateState().contains("permission"));
        assertEquals("Разрешение не предоставлено. Нажмите кнопку, чтобы повторить",
                new JSONObject(bridge.updateState()).getString("message"));
        activity.onActivityResult(AppUpdates.INSTALL,Activity.RESULT_OK,null);
        Device.await(()->bridge.updateState().contains("ready"));
        assertEquals("Установка завершена. Откройте обновлённое приложение",
                new JSONObject(bridge.updateState()).getString("message"));
    }
}

/*
 * Starts FieldActivity on Robolectric with Device.start, reaches the page through page(), and then
 * drives FieldBridge and the licence screen's buttons. Each test checks what the activity then
 * launched, wrote to a file or evaluated in the WebView. Each test starts with nothing saved, so
 * the licence screen shows first. The tests cover what works without a licence (reading, backup,
 * pairing, save dialogs, map) and what is refused (writes, cloud requests).
 */
package ru.selnolia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start and the page's bridge, each job as the started activity joins it. */
@RunWith(RobolectricTestRunner.class)
public class FieldActivityTest {
    /** "Продолжить работу" shows the page; the bridge is the one the activity registered on it. */
    static FieldBridge page(FieldActivity activity){
        // The continue button is GONE while no licence is held, but performClick runs its click
        // listener regardless of visibility, so the tests can reach the page anyway.
        Device.text(Device.shown(activity),"Продолжить работу").performClick();
        // Reads back the object that onCreate registered with addJavascriptInterface under the
        // name "FieldBridge".
        return(FieldBridge)shadowOf((WebView)Device.shown(activity)).getJavascriptInterface("FieldBridge");
    }

    /**
     * A first start with nothing saved shows the key prompt, a selectable device code (FR1- and 64
     * uppercase hex digits), the activate button, and no continue button.
     */
    @Test public void startShowsLicenceScreenWithDeviceCode(){
        FieldActivity activity=Device.start(null).get();
        View screen=Device.shown(activity);
        assertTrue(screen instanceof LicenseScreen);
        assertEquals("Введите ключ FRK. Для первой активации нужен интернет.",Device.status(activity));
        assertTrue(Device.text(screen,"Код устройства:\nFR1-[0-9A-F]{64}").isTextSelectable());
        assertEquals(View.VISIBLE,Device.text(screen,"Активировать ключ").getVisibility());
        assertEquals(View.GONE,Device.text(screen,"Продолжить работу").getVisibility());
    }

    @Test public void continueShowsPageAndPageShowsLicence(){
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        assertEquals("file:///android_asset/index.html",shadowOf((WebView)Device.shown(activity)).getLastLoadedUrl());
        // Called on the test's main thread, runOnUiThread runs at once, so the licence screen is
        // back without idling the looper.
        bridge.showLicense();
        assertTrue(Device.shown(activity) instanceof LicenseScreen);
    }

    /**
     * The licence screen's backup button uses the bridge's exportBackup. The file is written only
     * after the save dialog's result comes back through onActivityResult, which hands it to
     * FileExchange.
     */
    @Test public void backupIsSavedThroughSaveDialogAndPageHearsResult() throws Exception{
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        WebView view=(WebView)Device.shown(activity);
        bridge.showLicense();
        ShadowActivity shadow=shadowOf(activity);
        Device.text(Device.shown(activity),"Сохранить резервную копию данных").performClick();
        ShadowActivity.IntentForResult save=shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT,save.intent.getAction());
        assertEquals("application/json",save.intent.getType());
        File file=File.createTempFile("backup",".json");
        activity.onActivityResult(save.requestCode,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(file)));
        JSONObject backup=new JSONObject(new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8));
        // An empty install still writes a full backup: schema 1, the application id, an empty
        // state and no entries.
        assertEquals(1,backup.getInt("schema"));
        assertEquals("ru.selnolia.field",backup.getString("application"));
        assertEquals("",backup.getString("state"));
        assertEquals(0,backup.getJSONObject("entries").length());
        // The page learns the outcome from a forest-file-result event evaluated in the WebView:
        // saved here, cancelled after RESULT_CANCELED below.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("forest-file-result',{detail:{status:'saved'}}"));

        Device.text(Device.shown(activity),"Сохранить резервную копию данных").performClick();
        activity.onActivityResult(shadow.getNextStartedActivityForResult().requestCode,Activity.RESULT_CANCELED,null);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("status:'cancelled'"));
    }

    /**
     * Rows are put straight into field.db, and the bridge reads them back joined by id, whatever
     * order they were inserted in.
     */
    @Test public void bridgeReadsStoredStateAndEntriesAndRefusesWritesWithoutLicence(){
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        SQLiteDatabase database=activity.openOrCreateDatabase("field.db",Activity.MODE_PRIVATE,null);
        // Each row holds a table, a name (null for state_chunks), an id and a payload. The state
        // chunks go in as id 1 then id 0, so "wor" + "ld" reading back as "world" shows the chunks
        // are ordered by id.
        String[][] rows={{"state_chunks",null,"1","ld"},{"state_chunks",null,"0","wor"},
                {"entries","notes:1","0","first"},{"entries","notes:1","1"," line"}};
        for(String[] row:rows){
            ContentValues values=new ContentValues();
            if(row[1]!=null)values.put("name",row[1]);
            values.put("id",Integer.parseInt(row[2]));
            values.put("payload",row[3]);
            database.insert(row[0],null,values);
        }
        database.close();
        assertEquals("world",bridge.readState());
        assertEquals("first line",bridge.readEntry("notes:1"));
        // A name with a slash in place of the colon gives "" rather than the stored entry.
        assertEquals("",bridge.readEntry("notes/1"));
        // Without a licence both writes return false, and the reads below show the stored data
        // unchanged.
        assertFalse(bridge.writeState("new"));
        assertFalse(bridge.writeEntry("notes:1","new"));
        assertEquals("world",bridge.readState());
        assertEquals("first line",bridge.readEntry("notes:1"));
    }

    @Test public void cloudRequestSendsNothingWithoutLicence() throws Exception{
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        bridge.cloudRequest("req-1","status","token","");
        // The wait and the looper idle give any background answer time to reach the page. No
        // JavaScript at all is evaluated.
        Thread.sleep(500);
        Device.await(()->true);
        assertNull(shadowOf((WebView)Device.shown(activity)).getLastEvaluatedJavascript());
    }

    /**
     * The launch link's code is taken in onCreate and a later link's code in onNewIntent.
     * takePairingCode empties the code, so a second call gives "".
     */
    @Test public void pairingCodeOfLinkIsHandedOnce(){
        ActivityController<FieldActivity> controller=Device.start(
                new Intent(Intent.ACTION_VIEW,Uri.parse("forest://pair?code=K7Q2")));
        FieldBridge bridge=page(controller.get());
        assertEquals("K7Q2",bridge.takePairingCode());
        assertEquals("",bridge.takePairingCode());
        controller.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse("forest://pair?code=M3")));
        assertEquals("M3",bridge.takePairingCode());
    }

    /**
     * The slash, colon and double quotes become underscores while spaces and dots stay, and the
     * text/html type asked for is sent as application/json. A 181-character name opens no dialog.
     */
    @Test public void saveFileCleansNameAndType(){
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        bridge.saveFile("plot 1/2:\"a\".txt","text/html","{}");
        Intent save=shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("plot 1_2__a_.txt",save.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/json",save.getType());
        bridge.saveFile("x".repeat(181),"text/plain","{}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * A name with "?" is cleaned the same way. A GIF type and text that is not Base64 both open no
     * dialog.
     */
    @Test public void saveBinaryTakesPngPdfOrJsonOnly(){
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        bridge.saveBinary("map?.png","image/png","iVBORw0KGgo=");
        Intent save=shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("map_.png",save.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/png",save.getType());
        bridge.saveBinary("map.gif","image/gif","R0lGOD==");
        bridge.saveBinary("map.png","image/png","not base64!");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * The place is passed as a "lat,lon" query on a VIEW intent. A latitude of 90 starts nothing.
     */
    @Test public void openMapOpensExternalMapForValidPlace(){
        FieldActivity activity=Device.start(null).get();
        FieldBridge bridge=page(activity);
        bridge.openMap(55.75,37.62);
        Intent map=shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,map.getAction());
        assertEquals("55.75,37.62",map.getData().getQueryParameter("query"));
        bridge.openMap(90,37.62);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

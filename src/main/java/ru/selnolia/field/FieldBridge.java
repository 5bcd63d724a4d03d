/*
 * Acts as the JavaScript bridge for a WebView page. Its @JavascriptInterface methods store one
 * state string and named entry strings in a private SQLite database, allow writes and cloud calls
 * only when the activity's licensed() check passes, and pass file, map, update and license actions
 * to helper objects. Long strings are stored as ordered chunk rows of 65_536 characters and joined
 * again on read, so every write replaces the whole value inside one transaction. The database
 * methods are synchronized on the bridge, so exportBackup, close and the reads and writes never
 * overlap. Work that touches views or starts activities is posted with runOnUiThread, because
 * bridge calls arrive off the UI thread.
 */
package ru.selnolia.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public final class FieldBridge {
    /**
     * Limit in characters, not bytes: 20_971_520 is 20 × 1_048_576. It caps the state, ordinary
     * entries and saveFile content.
     */
    private static final int LIMIT=20_971_520;
    private final Activity activity;
    private final FileExchange exchange;
    private final CloudExchange cloud;
    private final AppUpdates updates;
    private final SQLiteDatabase database;

    /**
     * A null name or any other name gets LIMIT. Only this exact name gets 100_663_296 characters,
     * which is 96 × 1_048_576.
     */
    private static int entryLimit(String name){
        return "abris-python-v1".equals(name)?100_663_296:LIMIT;
    }

    FieldBridge(Activity activity,FileExchange exchange,CloudExchange cloud,AppUpdates updates){
        this.activity=activity;
        this.exchange=exchange;
        this.cloud=cloud;
        this.updates=updates;
        // The database opened here stays open until close(). In state_chunks the chunk index alone
        // is the key. In entries the key is the pair (name, chunk index), so chunk ids restart at
        // 0 for each name.
        database=activity.openOrCreateDatabase("field.db",Activity.MODE_PRIVATE,null);
        database.execSQL("CREATE TABLE IF NOT EXISTS state_chunks (id INTEGER PRIMARY KEY, payload TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS entries (name TEXT NOT NULL, id INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(name,id))");
    }

    @JavascriptInterface public synchronized String readState(){
        // The chunks are joined in id order. An empty table gives "". If the joined text grows
        // past LIMIT, or SQLite throws, the method returns the storage_error JSON instead of
        // partial text.
        try(Cursor cursor=database.rawQuery("SELECT payload FROM state_chunks ORDER BY id",null)){
            StringBuilder value=new StringBuilder();
            while(cursor.moveToNext()){
                value.append(cursor.getString(0));
                if(value.length()>LIMIT)return"{\"storage_error\":true}";
            }
            return value.toString();
        }catch(RuntimeException error){return"{\"storage_error\":true}";}
    }

    @JavascriptInterface public synchronized boolean writeState(String value){
        if(!((FieldActivity)activity).licensed())return false;
        if(value==null||value.length()>LIMIT)return false;
        // The delete and all inserts share one transaction. A failed insert returns before
        // setTransactionSuccessful, so endTransaction rolls back and the old chunks remain.
        database.beginTransaction();
        try{
            database.delete("state_chunks",null,null);
            // Worked example: 150_000 characters become chunk 0 = [0,65_536), chunk 1 =
            // [65_536,131_072) and chunk 2 = [131_072,150_000). An empty string deletes
            // everything, inserts nothing and returns true.
            for(int start=0,id=0;start<value.length();start+=65_536,id++){
                ContentValues row=new ContentValues();
                row.put("id",id);
                row.put("payload",value.substring(start,Math.min(value.length(),start+65_536)));
                if(database.insert("state_chunks",null,row)==-1)return false;
            }
            database.setTransactionSuccessful();
            return true;
        }catch(RuntimeException error){return false;}finally{database.endTransaction();}
    }

    @JavascriptInterface public synchronized String readEntry(String name){
        // The name must be 1 to 160 letters, digits, colons, underscores or hyphens. An invalid
        // name returns "", not the storage_error JSON.
        if(name==null||!name.matches("[a-zA-Z0-9:_-]{1,160}"))return"";
        try(Cursor cursor=database.rawQuery(
                "SELECT payload FROM entries WHERE name=? ORDER BY id",new String[]{name})){
            StringBuilder value=new StringBuilder();
            while(cursor.moveToNext()){
                value.append(cursor.getString(0));
                if(value.length()>entryLimit(name))return"{\"storage_error\":true}";
            }
            return value.toString();
        }catch(RuntimeException error){return"{\"storage_error\":true}";}
    }

    @JavascriptInterface public synchronized boolean writeEntry(String name,String value){
        if(!((FieldActivity)activity).licensed())return false;
        // Calling entryLimit before the null check is fine, because a null name simply gets LIMIT
        // and is then rejected by the check below.
        int limit=entryLimit(name);
        if(name==null||!name.matches("[a-zA-Z0-9:_-]{1,160}")||value==null||value.length()>limit)
            return false;
        database.beginTransaction();
        try{
            // Only the rows for this name are replaced, so other entries are left untouched.
            database.delete("entries","name=?",new String[]{name});
            for(int start=0,id=0;start<value.length();start+=65_536,id++){
                ContentValues row=new ContentValues();
                row.put("name",name);
                row.put("id",id);
                row.put("payload",value.substring(start,Math.min(value.length(),start+65_536)));
                if(database.insert("entries",null,row)==-1)return false;
            }
            database.setTransactionSuccessful();
            return true;
        }catch(RuntimeException error){return false;}finally{database.endTransaction();}
    }

    @JavascriptInterface public void cloudRequest(String id,String path,String token,String body){
        // When the activity is not licensed, nothing is sent and the page gets no return value.
        if(((FieldActivity)activity).licensed())cloud.request(id,path,token,body);
    }

    @JavascriptInterface public void showLicense(){((FieldActivity)activity).showLicense();}

    /**
     * Not exposed to JavaScript. The outer lock is held while the nested synchronized reads run,
     * so the state and all entries come from one consistent snapshot. An entry that fails to read
     * appears as its storage_error string. Any exception shows a dialog on the UI thread, and no
     * file is offered.
     */
    synchronized void exportBackup(){
        try{
            JSONObject entries=new JSONObject();
            try(Cursor cursor=database.rawQuery(
                    "SELECT DISTINCT name FROM entries ORDER BY name",null)){
                while(cursor.moveToNext()){
                    String name=cursor.getString(0);
                    entries.put(name,readEntry(name));
                }
            }
            // The state and each entry are stored as JSON strings, not parsed objects. Restoring
            // them means writing those strings back unchanged.
            String json=new JSONObject()
                    .put("schema",1)
                    .put("application","ru.selnolia.field")
                    .put("state",readState())
                    .put("entries",entries)
                    .toString();
            activity.runOnUiThread(()->exchange.save(
                    "КлёстAR-Поле-резервная-копия.json","application/json",json));
        }catch(Exception error){
            activity.runOnUiThread(()->new AlertDialog.Builder(activity)
                    .setMessage("Не удалось подготовить резервную копию. Данные на телефоне сохранены.")
                    .setPositiveButton("Понятно",null)
                    .show());
        }
    }

    @JavascriptInterface public String takePairingCode(){return((FieldActivity)activity).takePairingCode();}
    @JavascriptInterface public String updateState(){return updates.snapshot();}
    @JavascriptInterface public void updateApp(){updates.request();}
    @JavascriptInterface
    public void saveFile(String name,String mime,String content){
        // Rejected input is dropped silently. Because FileExchange is never called, the page
        // receives no file result event either.
        if(content==null||content.length()>LIMIT||name==null||name.length()>180)return;
        // Path separators, the characters : * ? " < > | and control characters become underscores.
        // For example, "a/b:c.txt" becomes "a_b_c.txt".
        String safeName=name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_");
        // Any MIME type other than text/plain is saved as application/json.
        String safeMime="text/plain".equals(mime)?"text/plain":"application/json";
        activity.runOnUiThread(()->exchange.save(safeName,safeMime,content));
    }

    @JavascriptInterface
    public void openMap(double latitude,double longitude){
        // Latitude must lie strictly inside ±90, so the poles are excluded. Longitude may reach
        // ±180. NaN and infinite values are rejected.
        if(!Double.isFinite(latitude)||!Double.isFinite(longitude)||
                Math.abs(latitude)>=90||Math.abs(longitude)>180)return;
        // For example, 10.5 and -20.25 give "10.5,-20.25", which goes into the query of a web map
        // search link.
        String place=Double.toString(latitude)+","+Double.toString(longitude);
        activity.runOnUiThread(()->{
            try{activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query="+place)));
            }catch(ActivityNotFoundException error){
                new AlertDialog.Builder(activity)
                        .setMessage("Установите внешнюю карту или браузер. Координаты можно ввести вручную.")
                        .setPositiveButton("Понятно",null)
                        .show();
            }
        });
    }

    @JavascriptInterface
    public void saveBinary(String name,String mime,String base64){
        // Only PNG, PDF and JSON are allowed, and the type is passed on unchanged. 33_554_432
        // Base64 characters decode to at most 25_165_824 bytes.
        boolean accepted=name!=null&&name.length()<=180&&base64!=null&&
                base64.length()<=33_554_432&&
                ("image/png".equals(mime)||"application/pdf".equals(mime)||
                        "application/json".equals(mime));
        if(!accepted)return;
        final byte[] content;
        // Malformed Base64 is dropped without any result event.
        try{content=Base64.decode(base64,Base64.DEFAULT);}
        catch(IllegalArgumentException error){return;}
        String safeName=name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_");
        activity.runOnUiThread(()->exchange.saveBytes(safeName,mime,content));
    }

    /**
     * Synchronized, so it waits for a read or write already in progress before closing the
     * database.
     */
    synchronized void close(){database.close();}
}

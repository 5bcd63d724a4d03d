/*
 * Saves bytes through the system create-document picker, one save at a time. saveBytes keeps the
 * content in pending and starts the picker. onResult, which must receive the activity's result for
 * REQUEST_SAVE, writes the content to the chosen URI. Each outcome is reported to the page as a
 * forest-file-result window event whose status is saved, cancelled or error.
 */
package ru.selnolia.field;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class FileExchange {
    private static final int REQUEST_SAVE=101;
    private final Activity activity;
    private final WebView view;
    /**
     * A non-null value means a picker is still open. It is cleared in onResult, or when the picker
     * cannot be launched.
     */
    private byte[] pending;

    FileExchange(Activity activity,WebView view){
        this.activity=activity;
        this.view=view;
    }

    void save(String name,String mime,String content) {
        saveBytes(name,mime,content.getBytes(StandardCharsets.UTF_8));
    }

    void saveBytes(String name,String mime,byte[] content) {
        // A second save while one is pending is refused with error, and the first save keeps its
        // content.
        if(pending!=null){result("error");return;}
        pending=content;
        Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE,name);
        try{activity.startActivityForResult(intent,REQUEST_SAVE);}
        catch(ActivityNotFoundException error){
            pending=null;result("error");
        }
    }

    void onResult(int request,int result,Intent data) {
        if(request!=REQUEST_SAVE)return;
        byte[] content=pending;
        // The slot is cleared before any check, so a cancelled or failed save does not block the
        // next one.
        pending=null;
        if(result!=Activity.RESULT_OK||data==null||data.getData()==null){
            result("cancelled");
            return;
        }
        if(content==null){result("error");return;}
        try(OutputStream stream=activity.getContentResolver()
                .openOutputStream(data.getData(),"wt")){
            if(stream==null)throw new IOException("No output stream");
            stream.write(content);
            stream.flush();
        }catch(IOException|RuntimeException error){
            result("error");
            return;
        }
        result("saved");
    }

    private void result(String status){
        view.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('forest-file-result',{detail:{status:'"
                        +status+"'}}))",null);
    }
}

package ru.selnolia.field;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Creates every part and joins them: the page in a WebView with FieldBridge over the file, cloud
 * and update exchanges, and the licence screen that shows while work is not allowed.
 */
public final class FieldActivity extends Activity {
    private final Handler handler=new Handler(Looper.getMainLooper());
    private AppLicense license;
    private WebView view;
    private FileExchange files;
    private CloudExchange cloud;
    private AppUpdates updates;
    private FieldBridge bridge;
    private LicenseScreen screen;
    private String pairingCode="";

    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        try{license=new AppLicense(this);}
        catch(Exception error){
            // Without a device ID or a readable key the app cannot start; it says why.
            TextView message=new TextView(this);
            message.setText(error.getMessage());
            setContentView(message);
            return;
        }
        view=new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        files=new FileExchange(this,view);
        cloud=new CloudExchange(this,view);
        updates=new AppUpdates(this,view);
        bridge=new FieldBridge(this,files,cloud,updates);
        view.addJavascriptInterface(bridge,"FieldBridge");
        view.loadUrl("file:///android_asset/index.html");
        screen=new LicenseScreen(this,license,bridge::exportBackup,updates::request,()->setContentView(view));
        pair(getIntent());
        if(license.allowed())setContentView(view);else showLicense();
    }

    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        pair(intent);
    }

    /** A forest://pair?code=… link leaves its code for the page. */
    private synchronized void pair(Intent intent){
        Uri link=intent.getData();
        if(link!=null&&"forest".equals(link.getScheme())&&"pair".equals(link.getHost())&&
                link.getQueryParameter("code")!=null)pairingCode=link.getQueryParameter("code");
    }

    /** The code of the last link, once; "" until the next link. */
    synchronized String takePairingCode(){
        String code=pairingCode;
        pairingCode="";
        return code;
    }

    boolean licensed(){return license.allowed();}

    void licenseChanged(){screen.refresh(license);}

    void licenseUpdateStatus(String item){screen.updateStatus(item);}

    /** Called from the page's thread as well, so the screen changes on the UI thread. */
    void showLicense(){
        runOnUiThread(()->{
            setContentView(screen);
            screen.refresh(license);
        });
    }

    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        files.onResult(request,result,data);
        updates.onResult(request,result);
    }

    @Override protected void onResume(){
        super.onResume();
        if(license==null)return;
        license.refresh();
        handler.postDelayed(this::pulse,60_000);
    }

    private void pulse(){
        license.pulse();
        handler.postDelayed(this::pulse,60_000);
    }

    @Override protected void onPause(){
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override protected void onDestroy(){
        if(license!=null){
            license.close();
            updates.close();
            cloud.close();
            bridge.close();
            view.destroy();
        }
        super.onDestroy();
    }
}

package ru.selnolia.field;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts FieldActivity as a phone does and finds what it shows. */
final class Device {
    /** A phone has an ANDROID_ID; Robolectric's device has none until it is set. */
    static ActivityController<FieldActivity> start(Intent intent){
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID,"5c3f0a27d1e94b68");
        return Robolectric.buildActivity(FieldActivity.class,intent).setup();
    }

    /** What the activity shows: the licence screen, the page or a message. */
    static View shown(Activity activity){
        return((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The licence screen's status text. */
    static String status(Activity activity){
        ViewGroup layout=(ViewGroup)((LicenseScreen)shown(activity)).getChildAt(0);
        return((TextView)layout.getChildAt(1)).getText().toString();
    }

    /** The view below root whose whole text matches this pattern, or null. */
    static TextView text(View root,String text){
        if(root instanceof TextView&&((TextView)root).getText().toString().matches(text))return(TextView)root;
        if(root instanceof ViewGroup)for(int i=0;i<((ViewGroup)root).getChildCount();i++){
            TextView found=text(((ViewGroup)root).getChildAt(i),text);
            if(found!=null)return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException{
        long deadline=System.currentTimeMillis()+20_000;
        while(true){
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())return;
            if(System.currentTimeMillis()>deadline)fail("Timed out");
            Thread.sleep(20);
        }
    }
}

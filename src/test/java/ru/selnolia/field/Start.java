package ru.selnolia.field;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches FieldActivity on Robolectric's device, writes its first screen to
 * target/field-start.png and prints the screen's status. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers="w360dp-h760dp-xhdpi")
public class Start {
    @Test public void start() throws Exception{
        FieldActivity activity=Device.start(null).get();
        View screen=activity.getWindow().getDecorView();
        Bitmap picture=Bitmap.createBitmap(screen.getWidth(),screen.getHeight(),Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try(OutputStream file=new FileOutputStream("target/field-start.png")){
            picture.compress(Bitmap.CompressFormat.PNG,100,file);
        }
        System.out.println(Device.status(activity));
    }
}

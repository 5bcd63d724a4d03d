/*
 * Drives the licence screen of a started FieldActivity by typing keys and pressing its buttons,
 * checks a saved checkpoint that does not hold, and checks the once-a-minute pulse scheduled while
 * the activity is resumed. It also calls LicenseProtocol, LicenseSignature and LicenseClock
 * directly. The network test runs against StandInServer's HTTPS server and waits on the main
 * looper with Device.await until the screen's buttons come back.
 */
package ru.selnolia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** The licence screen of the started activity, all behind the licence, and the rules below it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * FRK followed by 32 characters from A–Z and 2–7: 26 letters plus 6 digits.
     */
    private static final String KEY="FRKABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * The key field is found as the first TextView below the screen whose text is empty, so it
     * must be empty when enter is called.
     */
    private static void enter(FieldActivity activity,String key){
        ((EditText)Device.text(Device.shown(activity),"")).setText(key);
        Device.text(Device.shown(activity),"Активировать ключ").performClick();
    }

    /**
     * A key with 12 characters after FRK is refused on the screen with the format message. The
     * activate button stays enabled because nothing was sent.
     */
    @Test public void malformedKeyGetsFormatMessageAndIsNotSent(){
        FieldActivity activity=Device.start(null).get();
        enter(activity,"FRK-ABCD-1234");
        assertEquals("Проверьте ключ: после FRK нужны 32 символа.",Device.status(activity));
        assertTrue(Device.text(Device.shown(activity),"Активировать ключ").isEnabled());
        // A valid key followed by 190 spaces and a dash gets the same format message.
        enter(activity,KEY+" ".repeat(190)+"-");
        assertEquals("Проверьте ключ: после FRK нужны 32 символа.",Device.status(activity));
    }

    /**
     * With no saved checkpoint, checking the licence only asks for a key.
     */
    @Test public void checkWithoutStoredLicenceAsksForKey(){
        FieldActivity activity=Device.start(null).get();
        Device.text(Device.shown(activity),"Проверить лицензию").performClick();
        assertEquals("Введите ключ активации FRK.",Device.status(activity));
    }

    /**
     * Lowercase letters, dashes and a space still pass the format check. The key is sent, the
     * field is cleared, both buttons are disabled while the request runs, and they come back after
     * the server refuses it.
     */
    @Test public void wellFormedKeyIsRefusedByLicenceServer() throws Exception{
        Path release=Files.createTempFile("release",".apk");
        HttpsServer server=StandInServer.start(release,"1.0.0",1);
        try{
            FieldActivity activity=Device.start(null).get();
            enter(activity,"frk-abcd efgh-ijklmnopqrstuvwxyz234567");
            View screen=Device.shown(activity);
            assertEquals("",((EditText)Device.text(screen,"")).getText().toString());
            assertEquals("Проверка лицензии…",Device.status(activity));
            assertFalse(Device.text(screen,"Активировать ключ").isEnabled());
            assertFalse(Device.text(screen,"Проверить лицензию").isEnabled());
            Device.await(()->Device.text(screen,"Проверить лицензию").isEnabled());
            assertEquals("Лицензия не подтверждена. Проверьте интернет и ключ; данные сохранены на телефоне.",
                    Device.status(activity));
            assertTrue(Device.text(screen,"Активировать ключ").isEnabled());
            // After a refused key the page's writes are still refused.
            assertFalse(FieldActivityTest.page(activity).writeState("{}"));
        }finally{server.stop(0);}
    }

    /**
     * license.json in filesDir is the file LicenseStorage reads. A checkpoint with an empty lease
     * object, nonce "00" and no licence is rejected at start, and work stays locked.
     */
    @Test public void damagedSavedLeaseKeepsWorkLocked() throws Exception{
        File saved=new File(RuntimeEnvironment.getApplication().getFilesDir(),"license.json");
        Files.writeString(saved.toPath(),"{\"lease\":\"{}\",\"nonce\":\"00\",\"license\":\"\"}");
        FieldActivity activity=Device.start(null).get();
        assertEquals("Сохранённый допуск недействителен. Нужна проверка через интернет.",Device.status(activity));
        assertEquals(View.GONE,Device.text(Device.shown(activity),"Продолжить работу").getVisibility());
        assertFalse(activity.licensed());
    }

    /**
     * onResume schedules the first pulse 60 seconds ahead, and each pulse schedules the next one
     * 60 seconds after that. onPause removes both, so only tasks earlier than the first pulse
     * remain scheduled.
     */
    @Test public void leaseIsPulsedEveryMinuteWhileResumed(){
        ActivityController<FieldActivity> controller=Device.start(null);
        long next=shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        assertTrue(next>=SystemClock.uptimeMillis()+59_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(next+60_000,shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        controller.pause();
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()<next);
    }

    /**
     * A 63-byte signature fails LicenseSignature's length check before Ed25519 is consulted, and a
     * 31-byte public key is refused by the LicenseProtocol constructor.
     */
    @Test public void protocolRefusesForeignEnvelopesSignaturesAndKeys() throws Exception{
        String machine="FR1-"+"A".repeat(64);
        String key=Base64.getEncoder().encodeToString(new byte[32]);
        LicenseProtocol protocol=new LicenseProtocol(key,machine);
        String payload=Base64.getEncoder().encodeToString(("{\"schema\":1,\"product\":\"forest\",\"machine\":\""+machine+"\"}").getBytes());
        String signature=Base64.getEncoder().encodeToString(new byte[64]);
        // An envelope with a field besides payload and signature is refused with the message
        // "Envelope fields".
        assertEquals("Envelope fields",assertThrows(IllegalArgumentException.class,()->protocol.lease(
                "{\"payload\":\""+payload+"\",\"signature\":\""+signature+"\",\"extra\":1}","00",null)).getMessage());
        assertThrows(IllegalArgumentException.class,()->protocol.lease(
                "{\"payload\":\""+payload+"\",\"signature\":\""+signature+"\"}","00",null));
        assertThrows(IllegalArgumentException.class,()->new LicenseProtocol(
                Base64.getEncoder().encodeToString(new byte[31]),machine));
        assertFalse(LicenseSignature.verify(new byte[32],new byte[]{1},new byte[63]));
    }

    /**
     * By these assertions, the third value may not fall below the sixth within the same fourth and
     * seventh argument: 8,999 after 9,000 throws. A fall of 120,001 in the second pair throws,
     * while a fall of 60,000 leaves the count at 1,000. Forward, the larger gain is added: 60,000
     * against 90,000 gives 1,000 + 90,000. With the last argument changed from 3 to 4, only the
     * 60,000 gain counts.
     */
    @Test public void clockRefusesGoingBackAndCountsTheLargerAdvance(){
        assertThrows(IllegalArgumentException.class,()->LicenseClock.advance(1_000,500_000,9_000,3,379_999,9_500,3));
        assertThrows(IllegalArgumentException.class,()->LicenseClock.advance(1_000,500_000,9_000,3,500_000,8_999,3));
        assertEquals(1_000+90_000,LicenseClock.advance(1_000,500_000,9_000,3,560_000,99_000,3));
        assertEquals(1_000+60_000,LicenseClock.advance(1_000,500_000,9_000,3,560_000,1_000,4));
        assertEquals(1_000,LicenseClock.advance(1_000,500_000,9_000,3,440_000,9_000,3));
    }
}

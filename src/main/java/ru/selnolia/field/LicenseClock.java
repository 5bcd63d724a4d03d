/*
 * Adds the time elapsed since the last check to an accrued total, and refuses when the clocks show
 * a step backwards.
 */
package ru.selnolia.field;

final class LicenseClock {
    static long advance(long accrued,long previousWall,long previousElapsed,int previousBoot,
                        long wallNow,long elapsedNow,int bootNow){
        long wallForward=wallNow-previousWall;
        if(accrued<=0||wallForward<-120_000||
                previousBoot==bootNow&&elapsedNow<previousElapsed)
            throw new IllegalArgumentException("\u0427\u0430\u0441\u044b \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043f\u0435\u0440\u0435\u0432\u0435\u0434\u0435\u043d\u044b \u043d\u0430\u0437\u0430\u0434. \u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044e \u0447\u0435\u0440\u0435\u0437 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442.");
        // Example on the same boot: the wall clock moved back 50 ms, which is within the 120_000
        // ms tolerance, while elapsed time rose by 3_000. The interval becomes max(0,3_000), so
        // 1_000 accrued becomes 4_000. After a reboot, only forward wall-clock time counts.
        // Math.addExact throws on overflow.
        long interval=Math.max(0,wallForward);
        if(previousBoot==bootNow)interval=Math.max(interval,elapsedNow-previousElapsed);
        return Math.addExact(accrued,interval);
    }
}

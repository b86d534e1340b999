package demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import payserver.PayServer;

/** Joins the game and the pay chooser as the app does, against the stub pay server. */
class Game {

    /** Starts the pay server with showType, launches the game and lets its script call pay(token, payId). */
    static ChosePayController open(int showType, String token, String payId) throws Exception {
        PayServer.start(showType);
        ShadowLog.clear();
        // A device has been up for far longer than Robolectric's clock, which PayTask checks.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        MainActivity game = Robolectric.setupActivity(MainActivity.class);
        MainActivity.pay(token, payId);
        ChosePayController chooser = Robolectric.buildActivity(ChosePayController.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        until(() -> !ShadowLog.getLogsForTag("请求网络----").isEmpty());
        return chooser;
    }

    /** Runs the main looper until done holds, 20 seconds at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The scripts that the app has handed the game so far. */
    static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConchJNI")) {
            scripts.add(item.msg);
        }
        return scripts;
    }
}

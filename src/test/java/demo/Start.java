/*
 * Runs the chooser once as a user would and prints what happened instead of asserting anything.
 * The show type, token, pay id and tap come from system properties, defaulting to 1, tok, p6 and
 * back. After the tap it waits until the chooser finishes or a toast appears, or, for wechat, a
 * dialog appears. It then prints each of these that occurred.
 */
package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.my.sevenRun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, as a user would go through it (see README):
 * mvn test -Dtest=Start -DshowType=1 -Dtoken=tok -DpayId=p6 -Dtap=alipay|wechat|back
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Sends every log line to the console, including the scripts handed to the game.
        ShadowLog.stream = System.out;
        ChosePayController chooser = Game.open(Integer.getInteger("showType", 1),
                System.getProperty("token", "tok"), System.getProperty("payId", "p6"));
        System.out.println("Alipay row shown: " + chooser.findViewById(R.id.linealipay).isShown()
                + ", WeChat row shown: " + chooser.findViewById(R.id.lineweichat).isShown());
        String tap = System.getProperty("tap", "back");
        System.out.println("Tapping " + tap);
        // Any tap value other than alipay or wechat presses the back button.
        chooser.findViewById(tap.equals("alipay") ? R.id.linealipay
                : tap.equals("wechat") ? R.id.lineweichat : R.id.backBtn).performClick();
        // Only the wechat tap waits for a dialog. Game.until gives up after 20 seconds, so the
        // prints below still run if nothing happens.
        Game.until(() -> chooser.isFinishing() || ShadowToast.getLatestToast() != null
                || (tap.equals("wechat") && ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println("Chooser closed: " + chooser.isFinishing());
    }
}

/*
 * Robolectric tests that open the game and its pay chooser through Game.open against the stub pay
 * server. They check the scripts the chooser hands the game, which are read back from the ConchJNI
 * stub's log, along with which rows it shows, whether it finishes, and any toast or dialog. The
 * static orderidG and ifHavePay fields of ChosePayController carry order and payment state from
 * the chooser to the assertions.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import com.my.sevenRun.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * The script the tests expect whenever the chooser reports that nothing was paid, whether
     * after back, an unpaid Alipay order or a missing WeChat.
     */
    private static final String UNPAID = "framework.sdk.IOSGamePlatform.payCallback(false)";

    @Test
    public void payOpensTheChooserWithItsRows() throws Exception {
        ChosePayController chooser = Game.open(1, "tok", "p6");
        // The chooser was started from the intent that pay built, so its extra holds the token and
        // pay id in that order.
        assertEquals(Arrays.asList("tok", "p6"), chooser.getIntent().getStringArrayListExtra("myTextlist"));
        assertTrue(chooser.findViewById(R.id.backBtn).isShown());
        assertTrue(chooser.findViewById(R.id.linealipay).isShown());
        assertTrue(chooser.findViewById(R.id.lineweichat).isShown());
    }

    @Test
    public void showTypePicksTheRowsAndDividers() throws Exception {
        int[] views = {R.id.line1line, R.id.linealipay, R.id.line2line, R.id.lineweichat, R.id.line3line};
        // Each string has one digit per entry of views, in order, where 1 means VISIBLE and 0
        // means any other visibility. For example, show_type 2 gives 10011: the first divider, the
        // WeChat row and the last divider show, while the Alipay row and the middle divider do
        // not.
        String[] shown = {"00000", "11111", "10011", "11100", "11111"};
        int[] showTypes = {0, 1, 2, 3, 7};
        for (int i = 0; i < showTypes.length; i++) {
            // The stub server stays up between opens, and PayServer.start only changes the
            // show_type it answers.
            ChosePayController chooser = Game.open(showTypes[i], "tok", "p6");
            StringBuilder visible = new StringBuilder();
            for (int view : views) {
                visible.append(chooser.findViewById(view).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            assertEquals("show_type " + showTypes[i], shown[i], visible.toString());
        }
    }

    @Test
    public void backTellsTheGameOnlyWhileNothingWasTried() throws Exception {
        ChosePayController chooser = Game.open(1, "tok", "p6");
        chooser.findViewById(R.id.backBtn).performClick();
        assertEquals(Collections.singletonList(UNPAID), Game.scripts());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());

        // The WeChat tap already sends UNPAID because WeChat is missing, so the list still holding
        // one item shows that the later back tap sent nothing more.
        chooser = Game.open(1, "tok", "p6");
        chooser.findViewById(R.id.lineweichat).performClick();
        // Waits for the WeChat path's network call to finish and hand over its script before back
        // is tapped.
        Game.until(() -> !Game.scripts().isEmpty());
        chooser.findViewById(R.id.backBtn).performClick();
        assertEquals(Collections.singletonList(UNPAID), Game.scripts());
    }

    @Test
    public void alipayUnpaidIsVerifiedAndCloses() throws Exception {
        ChosePayController chooser = Game.open(1, "tok", "p6");
        chooser.findViewById(R.id.linealipay).performClick();
        Game.until(chooser::isFinishing);
        // UNPAID comes first and the verify result second; the order id is the one the chooser
        // stored, and paid is false because the stub server never records a payment.
        assertEquals(Arrays.asList(UNPAID, "framework.sdk.IOSGamePlatform.payVerifyCallback(true,{\"error\":0,"
                + "\"ret\":{\"order_id\":\"" + ChosePayController.orderidG + "\",\"pay_id\":\"p6\",\"paid\":false}})"),
                Game.scripts());
    }

    /** No payment can be made here, so Alipay's answer for a paid order goes straight to the chooser's handler. */
    @Test
    public void alipayPaidTellsTheGame() throws Exception {
        ChosePayController chooser = Game.open(1, "tok", "p6");
        // mHandler is private, so reflection reaches it, and the message is then handled on the
        // main looper that Game.until runs.
        Field handler = ChosePayController.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(chooser)).obtainMessage(1, Collections.singletonMap("resultStatus", "9000")).sendToTarget();
        Game.until(chooser::isFinishing);
        assertEquals("framework.sdk.IOSGamePlatform.payCallback(true)", Game.scripts().get(0));
        // The chooser records the payment by setting the static ifHavePay to 1.
        assertEquals(1, (int) ChosePayController.ifHavePay);
    }

    @Test
    public void alipayRefusedOrderShowsTheServersMessage() throws Exception {
        // An empty token makes the stub server refuse the order with the message checked below.
        ChosePayController chooser = Game.open(1, "", "p6");
        // Cleared first so that the null check below proves the refused order stored no id.
        ChosePayController.orderidG = null;
        chooser.findViewById(R.id.linealipay).performClick();
        Game.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("userToken and pay_id are required", ShadowToast.getTextOfLatestToast());
        assertNull(ChosePayController.orderidG);
        assertEquals(Collections.emptyList(), Game.scripts());
        // No script was sent, and the chooser stays open.
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void verificationWithoutRetTellsNothingButCloses() throws Exception {
        ChosePayController chooser = Game.open(1, "tok", "p6");
        // The stub server never issued this id, so appPayBack answers with an error and no ret.
        ChosePayController.orderidG = "no-such-order";
        chooser.vertifyIfSuccess();
        Game.until(chooser::isFinishing);
        assertTrue(chooser.isFinishing());
        assertEquals(Collections.emptyList(), Game.scripts());
    }

    @Test
    public void wechatMissingTellsTheGameAndShowsTheDialog() throws Exception {
        // The Robolectric device has no WeChat app installed, so the tap takes the not-installed
        // path.
        Game.open(1, "tok", "p6").findViewById(R.id.lineweichat).performClick();
        Game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Collections.singletonList(UNPAID), Game.scripts());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is compared with the resource text rather than a literal, so the check holds
        // for whatever text the resources give.
        assertEquals(MainActivity.activity.getString(R.string.wechat_not_installed),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void prepayLogsTheServersReplyForANewOrder() throws Exception {
        // prepay is called directly instead of through a tap.
        Game.open(1, "tok", "p6").prepay(2, "tok", "p6");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("打印响应");
        // Only the start of the message is checked, because the stub's order id is SR followed by
        // the current time and a counter.
        assertTrue(logged.get(0).msg, logged.get(0).msg.startsWith("prepay: {\"error\":0,\"ret\":{\"order_id\":\"SR"));
    }
}

/*
 * Hosts the game and opens the pay chooser for it. onCreate stores the running instance in the
 * static fields, and the static pay reads them, so pay works only after an activity has been
 * created. pay hands the chooser the token and pay id as one string list and asks for a result
 * with request code 1.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.my.sevenRun.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.xutils.x;

/** The game's activity. Its script opens the pay chooser through pay(). */
public class MainActivity extends Activity {

    /**
     * Both fields are set in onCreate and keep pointing at the most recently created instance.
     */
    public static Context context;
    public static MainActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        x.Ext.init(getApplication());
    }

    public static void pay(String userToken, String payId) {
        Intent intent = new Intent(activity, ChosePayController.class);
        // The token comes first and the pay id second, which is the order the tests read back from
        // the extra myTextlist.
        intent.putStringArrayListExtra("myTextlist", new ArrayList<>(Arrays.asList(userToken, payId)));
        activity.startActivityForResult(intent, 1);
    }

    /** Empty texts stand for the one case that calls this: WeChat is not installed. */
    public void alertTanchaugn(String title, String message) {
        // Only the message is replaced when empty; the title is shown as given, and a null message
        // would throw on isEmpty.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message.isEmpty() ? getString(R.string.wechat_not_installed) : message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

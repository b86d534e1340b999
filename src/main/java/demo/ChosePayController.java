/*
 * Runs a payment-method chooser that sends a game purchase to either the Alipay or the WeChat Pay
 * SDK and reports results back into the LayaAir game through ConchJNI.RunJS. onCreate reads a user
 * token and pay id from the launching intent, wires the back button and the two payment rows, and
 * asks the server through showChoosePay which rows to show. A tap calls prepayXE, which posts the
 * token and pay id, stores the returned order id in orderidG, and then either runs the Alipay
 * PayTask on a worker thread or hands the WeChat fields to payAtInfo. The Alipay outcome reaches
 * mHandler on the main thread, which notifies the game and calls vertifyIfSuccess to post the
 * order for confirmation and close the screen. The static fields ifHavePay, userTokenG, orderidG
 * and activity are shared across these callbacks and with the static payAtInfo.
 */
package demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.my.sevenRun.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import layaair.game.browser.ConchJNI;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ChosePayController extends Activity {



    /**
     * Message what-codes dispatched by mHandler; SDK_PAY_FLAG messages carry the map returned by
     * PayTask.payV2.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * 0 means no payment attempt has been recorded, and the back button reports a failed payment
     * to the game only while it is 0. onCreate resets it to 0, payAtInfo sets it to 1 before
     * contacting WeChat, and mHandler sets it to 1 or 0 from the Alipay result.
     */
    public static Integer ifHavePay ;
    /**
     * Static copies read by vertifyIfSuccess, which runs from mHandler after onCreate and prepayXE
     * have returned. The token is set in onCreate and the order id comes from each successful
     * prepay response, so a later order replaces an earlier one.
     */
    public static  String userTokenG;
    public static  String orderidG;


    /**
     * Latest created instance, set in onCreate; callbacks use it as the Context for toasts and for
     * the Alipay PayTask.
     */
    public static   ChosePayController activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layoutlogin);
        // The flag starts at 0 each time the screen opens, so an earlier purchase cannot suppress
        // the back button's failure callback.
        this.ifHavePay = 0;
        this.activity = this;
        Button button = findViewById(R.id.backBtn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns the launching intent unchanged as the result before finishing.
                Intent mintent = ChosePayController.this.getIntent();
                ChosePayController.this.setResult(RESULT_OK, mintent);
                ChosePayController.this.finish();
                // finish() only schedules the activity's destruction, so this check still runs; if
                // no payment was attempted, the game is told the payment failed.
                if (ifHavePay == 0){
                    ConchJNI.RunJS("framework.sdk.IOSGamePlatform.payCallback(false)");
                }
            }
        });


        Intent gintent = ChosePayController.this.getIntent();
        Bundle bundle = gintent.getExtras();
        // 获取Bundle中的数据，注意类型和key
        ArrayList<String> myTextlist = bundle.getStringArrayList("myTextlist");
        Log.d("获取信息", "onCreate: "+myTextlist);


        // The list must hold at least two entries, the user token at index 0 and the pay id at
        // index 1; missing extras or a shorter list throw here and onCreate fails.
        final String usertoken = myTextlist.get(0);
        this.userTokenG = usertoken;
        final String payid = myTextlist.get(1);

        LinearLayout lineweichat = findViewById(R.id.lineweichat);
        lineweichat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("点击wechat", "onClick: ");
                try {
                    // Type 2 selects the WeChat unified-order endpoint in prepayXE. Exceptions
                    // from building the request are only printed, so the screen stays open and the
                    // game gets no callback.
                    prepayXE(2,usertoken,payid);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



        });
        LinearLayout linealipay = findViewById(R.id.linealipay);
        linealipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("点击ali", "onClick: ");
                try {
                    // Type 1 selects the Alipay prepay endpoint.
                    prepayXE(1,usertoken,payid);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });



        // Until the show-type request answers, the rows keep the visibility set in the layout;
        // failures here are only printed.
        try {
            showChoosePay();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fetches show_type with an xUtils GET and sets which payment rows and separator lines are
     * visible. The request is asynchronous, so the method returns before any view changes.
     */
    public void showChoosePay() throws MalformedURLException, JSONException {
        RequestParams params = new RequestParams("https://api.pay-server.example/?c=apk1hlwlogin&a=getPayShowType\n");


        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.d("请求网络----", "onSuccess: "+jsonObject);
                    JSONObject ret = jsonObject.getJSONObject("ret");
             // The response is expected to look like {"ret":{"show_type":n}}; a missing key throws
             // JSONException, which is printed and leaves visibility unchanged.
             Integer show_type = ret.getInt("show_type");


                    LinearLayout linealipay = findViewById(R.id.linealipay);
                    LinearLayout lineweichat = findViewById(R.id.lineweichat);

                    LinearLayout line1line = findViewById(R.id.line1line);
                    LinearLayout line2line = findViewById(R.id.line2line);
                    LinearLayout line3line = findViewById(R.id.line3line);





                    if (show_type == 0){

                        linealipay.setVisibility(View.GONE);
                        lineweichat.setVisibility(View.GONE);

                        line1line.setVisibility(View.GONE);
                        line2line.setVisibility(View.GONE);
                        line3line.setVisibility(View.GONE);

                    }else if(show_type == 1){
                        linealipay.setVisibility(View.VISIBLE);
                        lineweichat.setVisibility(View.VISIBLE);

                        line1line.setVisibility(View.VISIBLE);
                        line2line.setVisibility(View.VISIBLE);
                        line3line.setVisibility(View.VISIBLE);

                    }else if(show_type == 2){
                        linealipay.setVisibility(View.GONE);
                        lineweichat.setVisibility(View.VISIBLE);

                        line1line.setVisibility(View.VISIBLE);
                        line2line.setVisibility(View.GONE);
                        line3line.setVisibility(View.VISIBLE);

                    }else if(show_type == 3){
                        linealipay.setVisibility(View.VISIBLE);
                        lineweichat.setVisibility(View.GONE);

                        line1line.setVisibility(View.VISIBLE);
                        line2line.setVisibility(View.VISIBLE);
                        line3line.setVisibility(View.GONE);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors, cancellation and completion do nothing, so the layout's default visibility
            // remains.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });


    }


    /**
     * Posts {"userToken":..., "order_id":...} as JSON, built from the static fields, to the
     * pay-back endpoint. mHandler calls it after every Alipay result, successful or not.
     */
    public void vertifyIfSuccess() throws MalformedURLException, JSONException {

        URL url = new URL("https://api.pay-server.example/?c=apk1hlw&a=appPayBack");
        JSONObject orderSchemeParam = new JSONObject();
        orderSchemeParam.put("userToken",userTokenG);
        orderSchemeParam.put("order_id",orderidG);

        org.xutils.http.RequestParams params = new org.xutils.http.RequestParams(url.toString());
        params.setAsJsonContent(true);
        params.setBodyContent(orderSchemeParam.toString()); // 上传jsonObject


        //post请求
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("请求网络----", "onSuccess: " + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.d("请求网络----", "onSuccess: " + jsonObject);
                    JSONObject ret = jsonObject.getJSONObject("ret");

                    // The raw response text is spliced into the JavaScript call as the second
                    // argument, so it has to form a valid JS expression. The call is made only
                    // when the body parses and holds a ret object, and the ret value itself is
                    // never read.
                    ConchJNI.RunJS("framework.sdk.IOSGamePlatform.payVerifyCallback(true,"+result+")");

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d("请求网络----", "onFinished: ");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                Log.d("asdasdas", "onSuccess: ");
            }

            // onFinished runs after success, error or cancellation, so the screen closes once
            // verification ends whatever its outcome.
            @Override
            public void onFinished() {
                Log.d("请求网络----", "onFinished: ");
                Intent intent = ChosePayController.this.getIntent();
                ChosePayController.this.setResult(RESULT_OK, intent);
                ChosePayController.this.finish();
            }
        });


    }

    /**
     * Creates the order on the server and then starts the chosen SDK. Type 1 posts to the Alipay
     * prepay endpoint, type 2 to the unified-order endpoint, and any other type keeps the Alipay
     * URL from the first assignment. The body is {"userToken":..., "pay_id":...} sent as JSON.
     */
    public void prepayXE(final  Integer type,final String userToken,final String payid ) throws IOException, JSONException {
        URL url = new URL("https://api.pay-server.example/?c=apk1hlw&a=alipayPrePay");

        if (type == 1){
            url = new URL("https://api.pay-server.example/?c=apk1hlw&a=alipayPrePay");
        }else if(type == 2){
            url = new URL("https://api.pay-server.example/?c=apk1hlw&a=unifiedOrderNew");
        }

        JSONObject orderSchemeParam = new JSONObject();
        orderSchemeParam.put("userToken",userToken);
        orderSchemeParam.put("pay_id",payid);

        org.xutils.http.RequestParams params = new org.xutils.http.RequestParams(url.toString());
        params.setAsJsonContent(true);
        params.setBodyContent(orderSchemeParam.toString()); // 上传jsonObject


        //post请求
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("请求网络----", "onSuccess: "+result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.d("请求网络----", "onSuccess: "+jsonObject);

                    Log.d("请求网络----", "onSucce " + jsonObject.getInt("error"));

                    // An error value of -1 shows the server's msg as a toast and stops without any
                    // game callback, so the player can choose again. A missing error key throws
                    // and is only printed.
                    if(jsonObject.getInt("error") == -1){
                        Toast.makeText(ChosePayController.this.activity,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject ret = jsonObject.getJSONObject("ret");

                    // Stored before the SDK starts so that vertifyIfSuccess later reports this
                    // same order.
                    orderidG = ret.getString("order_id");

                    // Type 1 reads ret.orderString and passes it unchanged to PayTask.payV2.
                    if(type == 1) {
                        final String orderInfo = ret.getString("orderString");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // payV2 blocks until the Alipay flow returns, so it runs on a new
                                // Thread, and its result map is handed back to the main thread
                                // through mHandler.
                                PayTask alipay = new PayTask(ChosePayController.this.activity);
                                Map<String, String> result = alipay.payV2(orderInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }else if(type == 2){
                        // getString turns each value into text, so a numeric timestamp arrives
                        // as its decimal string. It throws JSONException for a missing key, and
                        // then no request is sent.
                        payAtInfo(
                               ret.getString("appid"),
                               ret.getString("partnerid"),
                               ret.getString("prepayid"),
                               ret.getString("package"),
                               ret.getString("noncestr"),
                               ret.getString("timestamp"),
                               ret.getString("sign")

                       );
                        // With type 2, the WeChat request has already been sent by the time this
                        // runs; a JSONException from any of the seven fields skips both payAtInfo
                        // and this log.
                        Log.d("请求网络----", "onSuccessbo: "+jsonObject.get("ret"));



                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // A failed request only logs; the screen stays open and the game receives no callback.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d("请求网络----", "onFinished: ");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                Log.d("asdasdas", "onSuccess: ");
            }

            @Override
            public void onFinished() {
                Log.d("请求网络----", "onFinished: ");
            }
        });


    }




    /**
     * Created while the activity is being constructed on the main thread, so it binds to the main
     * looper, and handleMessage runs there even though the Alipay thread sends the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Log.d("请求网络----", "handle: 1");

                    // The value is cast to a String and compared below; the map comes from payV2
                    // through the worker thread.
                    String resultStatus = (String) ((Map) msg.obj).get("resultStatus");
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus.equalsIgnoreCase("9000")) {
                        // On success the flag becomes 1, so the back button no longer sends a
                        // failure callback.
                        ConchJNI.RunJS("framework.sdk.IOSGamePlatform.payCallback(true)");
                        ChosePayController.this.ifHavePay = 1;

                    } else {
                        // Any other status reports failure and leaves the flag at 0.
                        ChosePayController.this.ifHavePay = 0;
                        ConchJNI.RunJS("framework.sdk.IOSGamePlatform.payCallback(false)");
                    }
                    // Verification runs for both outcomes, and its onFinished closes the screen,
                    // which is what ends the Alipay flow.
                    try {
                        vertifyIfSuccess();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Reports failure through a separate game callback, payAndroidCallback, instead of
                // payCallback.
                case SDK_AUTH_FLAG: {
                    Log.d("请求网络----", "handle  2");
                    ConchJNI.RunJS("framework.sdk.IOSGamePlatform.payAndroidCallback(false)");
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Registers appid with WeChat and checks whether the WeChat app is installed. If it is, it
     * sends a PayReq built from the seven server fields; if not, it reports failure to the game
     * and shows an alert through MainActivity. It depends on MainActivity.context and
     * MainActivity.activity being set.
     */
    public static void payAtInfo(String appid ,
                                 String partnerid,
                                 String prepay_id,
                                 String packageStr,
                                 String noncestrStr,
                                 String timestamp,
                                 String sign

                                 

                               ){



        IWXAPI msgApi = WXAPIFactory.createWXAPI(MainActivity.context, null);

        // 将该app注册到微信
        msgApi.registerApp(appid);

        boolean installed = msgApi.isWXAppInstalled();

       
        // Set before the install check, so the back button stays silent even when WeChat is
        // missing; in that branch the failure callback is sent directly below.
        ifHavePay = 1;

        if(installed ){
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(MainActivity.context,appid); //初始化微信api
            iwxapi.registerApp(appid); //注册appid
            PayReq request = new PayReq();
            request.appId = appid;
            request.partnerId = partnerid;
            request.prepayId= prepay_id;
            request.packageValue = packageStr;
            request.nonceStr= noncestrStr;
            request.timeStamp= timestamp;
            request.sign= sign;
            // sendReq only reports whether the request was dispatched to WeChat, not whether the
            // payment succeeded; the value is printed and nothing else uses it.
            boolean result = iwxapi.sendReq(request);
            System.out.println("result:"+result);
        } else {
            // 未安装微信
            ConchJNI.RunJS("framework.sdk.IOSGamePlatform.payCallback(false)");
            MainActivity.activity.alertTanchaugn("","");

        }



    }



    /**
     * Synchronous variant of prepayXE built on HttpsURLConnection. It chooses the URL the same way
     * and sends the same JSON body, but only logs the response and does nothing more. The network
     * I/O blocks the caller, so on Android it has to run off the main thread.
     */
    public void prepay(final  Integer type,final String userToken,final String payid ) throws IOException, JSONException {
        URL url = new URL("https://api.pay-server.example/?c=apk1hlw&a=alipayPrePay");

        if (type == 1){
            url = new URL("https://api.pay-server.example/?c=apk1hlw&a=alipayPrePay");
        }else if(type == 2){
            url = new URL("https://api.pay-server.example/?c=apk1hlw&a=unifiedOrderNew");
        }

        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        try {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false); //不缓存数据
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("accept", "application/json");


            // Because setDoOutput(true) was set above, getOutputStream opens the connection, and
            // the written bytes become the POST body.
            OutputStream os = connection.getOutputStream();

            String jsonString = new JSONObject().put("userToken",userToken).put("pay_id",payid).toString();
            os.write(jsonString.getBytes("utf-8"));
            os.flush();
            os.close();


            // Blocks until the server responds; an error status makes this throw IOException,
            // which propagates to the caller after the finally block disconnects.
            InputStream inputStream = connection.getInputStream();

            // 对输入流对象进行包装
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder sb = new StringBuilder();

            String line = null;

            // readLine drops line breaks, so the logged text is the body with its lines joined end
            // to end.
            while((line=br.readLine())!=null)
            {
                sb.append(line);
            }
            br.close();
            Log.d("打印响应", "prepay: "+sb.toString());
        } finally {
            // Runs on success and on any thrown exception, releasing the connection either way.
            connection.disconnect();
        }

    }


}

/*
 * Stand-in for the game's pay server (https://api.pay-server.example/), which can't be had here. It answers
 * the calls that ChosePayController makes, keeps its orders in memory and never hears of a payment, so every
 * order stays unpaid. The JVM reaches it through the hosts file beside it and trusts its self-signed key,
 * payserver.p12 (surefire's argLine in pom.xml); it listens on 127.0.0.1:443.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServer {
    private static final String APP_ID = "wx0000000000000000";
    private static final String MERCHANT_ID = "1000000001";
    private static final String SIGN_KEY = "pay-server-stub-sign-key";

    private static HttpsServer server;
    private static volatile int showType;
    private static final AtomicLong nextOrder = new AtomicLong(1);
    /** order id -> {userToken, pay_id} */
    private static final Map<String, String[]> orders = new ConcurrentHashMap<>();

    /** Starts the server unless it runs already; from now on getPayShowType answers showType. */
    public static synchronized void start(int showType) throws Exception {
        PayServer.showType = showType;
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String reply;
            try {
                reply = answer(exchange).toString();
            } catch (JSONException e) {
                reply = "{\"error\":-1,\"msg\":\"bad request\"}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        String action = query.get("c") + "/" + query.get("a");
        if (action.equals("apk1hlwlogin/getPayShowType")) {
            return new JSONObject().put("ret", new JSONObject().put("show_type", showType));
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userToken = body.optString("userToken");
        switch (action) {
            case "apk1hlw/alipayPrePay":
            case "apk1hlw/unifiedOrderNew": {
                String payId = body.optString("pay_id");
                if (userToken.isEmpty() || payId.isEmpty()) {
                    return error("userToken and pay_id are required");
                }
                String orderId = "SR" + System.currentTimeMillis() + nextOrder.getAndIncrement();
                orders.put(orderId, new String[] {userToken, payId});
                JSONObject ret = new JSONObject().put("order_id", orderId);
                if (action.endsWith("alipayPrePay")) {
                    ret.put("orderString", "app_id=" + APP_ID + "&method=alipay.trade.app.pay&out_trade_no=" + orderId
                            + "&subject=" + payId + "&timestamp=" + System.currentTimeMillis() / 1000);
                } else {
                    Map<String, Object> wechat = new TreeMap<>();
                    wechat.put("appid", APP_ID);
                    wechat.put("partnerid", MERCHANT_ID);
                    wechat.put("prepayid", "wx" + orderId);
                    wechat.put("package", "Sign=WXPay");
                    wechat.put("noncestr", new BigInteger(64, new SecureRandom()).toString(16));
                    wechat.put("timestamp", System.currentTimeMillis() / 1000);
                    StringBuilder signed = new StringBuilder();
                    for (Map.Entry<String, Object> field : wechat.entrySet()) {
                        ret.put(field.getKey(), field.getValue());
                        signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
                    }
                    ret.put("sign", md5(signed + "key=" + SIGN_KEY));
                }
                return new JSONObject().put("error", 0).put("ret", ret);
            }
            case "apk1hlw/appPayBack": {
                String orderId = body.optString("order_id");
                String[] order = orders.get(orderId);
                if (order == null || !order[0].equals(userToken)) {
                    return error("no order " + orderId + " for this userToken");
                }
                return new JSONObject().put("error", 0).put("ret",
                        new JSONObject().put("order_id", orderId).put("pay_id", order[1]).put("paid", false));
            }
            default:
                return error("unknown action " + action);
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", -1).put("msg", message);
    }

    /** A query's fields: key=value pairs joined by &amp;. */
    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null) {
            return fields;
        }
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                fields.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

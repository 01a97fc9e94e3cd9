// Stand-in for the Alipay open platform gateway (https://openapi.alipay.com/gateway.do), public-key
// mode, RSA2, JSON: alipay.trade.precreate and alipay.trade.query, and the asynchronous notification.
package standin.gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every order unpaid; only {@link #pay(String)} marks one paid and notifies the merchant.
 */
public class AlipayGateway {

    private final KeyPair keys = PayResult.rsa();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private volatile boolean failing;

    public AlipayGateway() throws IOException, GeneralSecurityException {
        server.createContext("/gateway.do", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway.do";
    }

    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** While set, precreate answers a business failure. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The qr_code given for the order, or null. */
    public String qrCode(String outTradeNo) {
        Map<String, String> o = orders.get(outTradeNo);
        return o == null ? null : o.get("qr_code");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(PayResult.read(ex.getRequestBody())));
        String method = p.get("method"), biz = p.get("biz_content");
        String no = PayResult.field(biz, "out_trade_no");
        Map<String, String> o = no == null ? null : orders.get(no);
        String node;
        if ("alipay.trade.precreate".equals(method) && !failing) {
            o = new HashMap<>();
            o.put("out_trade_no", no);
            o.put("total_amount", PayResult.field(biz, "total_amount"));
            o.put("notify_url", p.get("notify_url"));
            o.put("app_id", p.get("app_id"));
            o.put("trade_no", PayResult.now("yyyyMMdd") + "22001" + (100000000 + PayResult.RANDOM.nextInt(900000000)));
            o.put("qr_code", "https://qr.alipay.com/bax0" + Integer.toHexString(no.hashCode()) + PayResult.random(8));
            orders.put(no, o);
            node = "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\"" + no + "\",\"qr_code\":\"" + o.get("qr_code") + "\"}";
        } else if ("alipay.trade.query".equals(method) && o != null) {
            node = "{\"code\":\"10000\",\"msg\":\"Success\",\"trade_no\":\"" + o.get("trade_no") + "\",\"out_trade_no\":\"" + no
                    + "\",\"trade_status\":\"" + (o.containsKey("paid") ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY")
                    + "\",\"total_amount\":\"" + o.get("total_amount") + "\"}";
        } else {
            node = "{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_code\":\"ACQ."
                    + (failing ? "SYSTEM_ERROR\",\"sub_msg\":\"系统错误\"}" : "TRADE_NOT_EXIST\",\"sub_msg\":\"交易不存在\"}");
        }
        String name = method == null ? "error" : method.replace('.', '_');
        respond(ex, "{\"" + name + "_response\":" + node + ",\"sign\":\"" + PayResult.sign(keys.getPrivate(), node) + "\"}");
    }

    private static void respond(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Marks the order paid and posts the signed TRADE_SUCCESS notification to its notify_url. */
    public PayResult pay(String outTradeNo) throws IOException {
        orders.get(outTradeNo).put("paid", "true");
        return notify(outTradeNo, false);
    }

    /** Posts the same notification with an altered signature; the order stays unpaid. */
    public PayResult forgedPay(String outTradeNo) throws IOException {
        return notify(outTradeNo, true);
    }

    private PayResult notify(String no, boolean forged) throws IOException {
        Map<String, String> o = orders.get(no);
        String now = PayResult.now("yyyy-MM-dd HH:mm:ss");
        Map<String, String> p = new TreeMap<>();
        p.put("notify_time", now);
        p.put("notify_type", "trade_status_sync");
        p.put("notify_id", PayResult.random(32));
        p.put("app_id", o.get("app_id"));
        p.put("charset", "UTF-8");
        p.put("version", "1.0");
        p.put("trade_no", o.get("trade_no"));
        p.put("out_trade_no", no);
        p.put("trade_status", "TRADE_SUCCESS");
        p.put("total_amount", o.get("total_amount"));
        p.put("receipt_amount", o.get("total_amount"));
        p.put("buyer_id", "2088102177846880");
        p.put("gmt_payment", now);
        StringBuilder content = new StringBuilder();
        p.forEach((k, v) -> content.append(content.length() > 0 ? "&" : "").append(k).append('=').append(v));
        p.put("sign_type", "RSA2");
        p.put("sign", PayResult.sign(keys.getPrivate(), content + (forged ? "&forged" : "")));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return PayResult.post(o.get("notify_url"), "application/x-www-form-urlencoded;charset=utf-8", body.toString(), Collections.emptyMap());
    }
}

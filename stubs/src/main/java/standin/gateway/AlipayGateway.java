// Stand-in for the Alipay open platform gateway (https://openapi.alipay.com/gateway.do), public-key
// or certificate mode, RSA2, JSON: alipay.trade.precreate and alipay.trade.query, and the
// asynchronous notification.
package standin.gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Answers every order unpaid; only {@link #pay(String)} marks one paid and notifies the merchant.
 */
public class AlipayGateway {

    private static final String ROOT = "Alipay Root Stand-in";
    private final KeyPair keys = PayResult.rsa();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private volatile boolean failing;
    private volatile String certSn;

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

    /** While set, precreate and query answer a business failure. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /**
     * Switches to certificate mode: answers then carry alipay_cert_sn, the SN the SDK derives from
     * the gateway's certificate (MD5 of issuer name and serial). Returns the PEM texts of a
     * self-signed root, the gateway's public-key certificate and an app certificate for the
     * merchant's key, both issued by the root (X.509 v1, SHA256withRSA, built by BouncyCastle).
     */
    public String[] certMode(PublicKey merchant) throws GeneralSecurityException {
        KeyPair root = PayResult.rsa();
        BigInteger serial = new BigInteger(64, PayResult.RANDOM);
        certSn = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("CN=" + ROOT + serial).getBytes(StandardCharsets.UTF_8))));
        return new String[] {cert(BigInteger.ONE, ROOT, root.getPublic(), root.getPrivate()),
                cert(serial, "Alipay Public Key Stand-in", keys.getPublic(), root.getPrivate()),
                cert(serial.add(BigInteger.ONE), "App Stand-in", merchant, root.getPrivate())};
    }

    private static String cert(BigInteger serial, String subject, PublicKey key, PrivateKey root) throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        byte[] cert;
        // One expression and a catch of Exception, so that loading this class for GatewayMain, which
        // runs without BouncyCastle, needs none of its classes.
        try {
            cert = new JcaX509v1CertificateBuilder(new X500Name("CN=" + ROOT), serial, new Date(now - 86400000L),
                    new Date(now + 365 * 86400000L), new X500Name("CN=" + subject), key)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(root)).getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert) + "\n-----END CERTIFICATE-----\n";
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
        // The request's sign parameter is never verified, whereas the real gateway rejects a
        // request whose signature does not match the app's key.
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
        } else if ("alipay.trade.query".equals(method) && o != null && !failing) {
            node = "{\"code\":\"10000\",\"msg\":\"Success\",\"trade_no\":\"" + o.get("trade_no") + "\",\"out_trade_no\":\"" + no
                    + "\",\"trade_status\":\"" + (o.containsKey("paid") ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY")
                    + "\",\"total_amount\":\"" + o.get("total_amount") + "\"}";
        } else {
            node = "{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_code\":\"ACQ."
                    + (failing ? "SYSTEM_ERROR\",\"sub_msg\":\"系统错误\"}" : "TRADE_NOT_EXIST\",\"sub_msg\":\"交易不存在\"}");
        }
        String name = method == null ? "error" : method.replace('.', '_');
        respond(ex, "{\"" + name + "_response\":" + node + (certSn == null ? "" : ",\"alipay_cert_sn\":\"" + certSn + "\"") + ",\"sign\":\"" + PayResult.sign(keys.getPrivate(), node) + "\"}");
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
        // The notification is posted once, whatever the merchant answers. Alipay resends a
        // notification until the reply body is success.
        return PayResult.post(o.get("notify_url"), "application/x-www-form-urlencoded;charset=utf-8", body.toString(), Collections.emptyMap());
    }
}

package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** Orders (text, link, map) and the paid notification through WeChat Pay, economy playerpoints, on the gateway stand-in. */
class WeChatPaymentTest {

    static Payments payments;

    @BeforeAll
    static void start() throws Exception {
        // The trailing arguments are config path/value pairs, as with Servers.start, here
        // switching the economy to PlayerPoints.
        payments = new Payments("wechat", "economy.type", "playerpoints");
    }

    @AfterAll
    static void stop() throws Exception {
        payments.stop();
    }

    @Test
    void eachOutputModeCarriesTheCodeUrl() throws Exception {
        StandInPlayer amy = payments.server.join("Amy");
        List<String> out = payments.server.runAs("Amy", "yupaypay 10 text");
        // The text-mode lines decode back to exactly the code URL the gateway issued for that
        // order.
        assertEquals(payments.wechat.codeUrl((String) Payments.orders("Amy").get(0).get("order_id")), Payments.decodeText(out));

        payments.server.runAs("Amy", "yupay pay 12.5 wechat");
        String codeUrl = payments.wechat.codeUrl((String) Payments.orders("Amy").get(0).get("order_id"));
        String api = Yupay.getInstance().getConfig().getString("qrcode.api-url");
        // Link mode gives a single click URL: the configured QR API address followed by the
        // URL-encoded code URL.
        assertEquals(Arrays.asList(api + URLEncoder.encode(codeUrl, "UTF-8")), amy.getClickUrls());

        payments.server.runAs("Amy", "yupay pay 20 wechat map");
        codeUrl = payments.wechat.codeUrl((String) Payments.orders("Amy").get(0).get("order_id"));
        assertEquals(codeUrl, Payments.decode(amy.getRenderedMaps().get(0)));
        // Three commands left three orders, one for each output mode.
        assertEquals(3, Payments.orders("Amy").size());
    }

    @Test
    void aFailingGatewayGivesOrderFailed() {
        // The finally block turns failing off again even when an assertion throws, so later tests
        // get a working gateway.
        payments.wechat.setFailing(true);
        try {
            List<String> out = payments.server.runAs("Ben", "yupaypay 10 wechat");
            assertTrue(out.get(out.size() - 1).endsWith(Servers.msg("order-failed")), out.toString());
            // The failed gateway call keeps the stored order PENDING.
            assertEquals("PENDING", Payments.orders("Ben").get(0).get("status"));
        } finally {
            payments.wechat.setFailing(false);
        }
    }

    @Test
    void paidNotificationCreditsWholePointsAForgedOneNothingAndAGet405() throws Exception {
        payments.server.runAs("Cat", "yupaypay 12.5 wechat");
        String orderId = (String) Payments.orders("Cat").get(0).get("order_id");
        // The forged notification is refused with 400, and after awaitIdle Cat still has no
        // points.
        assertEquals(400, payments.wechat.forgedPay(orderId).status);
        payments.server.awaitIdle();
        assertEquals(Arrays.asList("Cat 的点券: 0"), payments.server.runConsole("points look Cat"));

        assertEquals(200, payments.wechat.pay(orderId).status);
        payments.server.awaitIdle();
        // With the config's rate, 12.5 becomes 1250 points, a factor of 100; 10 gives 1000 for Dot
        // below.
        assertEquals(Arrays.asList("Cat 的点券: 1250"), payments.server.runConsole("points look Cat"));
        assertEquals("SUCCESS", Payments.orders("Cat").get(0).get("status"));
        assertTrue(payments.server.getStandInPlayer("Cat").getMessages().contains(Servers.msg("prefix") + Servers.msg("pay-success", "points", 1250)));

        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + payments.port + "/wechat/notify").openConnection();
        // A GET to the notify path on the gateway port is answered with 405.
        assertEquals(405, get.getResponseCode());
    }

    @Test
    void aPlayerWhoLeftIsCredited() throws Exception {
        payments.server.runAs("Dot", "yupaypay 10 wechat");
        // Dot leaves before the payment arrives, so the points have to be credited to a player who
        // is offline.
        payments.server.quit("Dot");
        assertEquals(200, payments.wechat.pay((String) Payments.orders("Dot").get(0).get("order_id")).status);
        payments.server.awaitIdle();
        assertEquals(Arrays.asList("Dot 的点券: 1000"), payments.server.runConsole("points look Dot"));
    }
}

/*
 * Runs orders and notifications through Alipay against the test gateway, with one plugin instance
 * shared by all tests. The plugin is configured with an economy give on success plus single, total
 * and recent reward levels. The tests cover the three output modes, a failing gateway both on
 * ordering and on the notification's query, repeated payments, a player who left, a forged
 * notification and a GET. Each test uses its own player name, so the rows and balances of one test
 * do not mix with another's.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** Orders (text, link, map) and the paid notification through Alipay, economy vault, on the gateway stand-in. */
class AlipayPaymentTest {

    /**
     * Shared by every test; it is started once and stopped once.
     */
    static Payments payments;

    @BeforeAll
    static void start() throws Exception {
        payments = new Payments("alipay",
                "commands.on-success", Collections.singletonList("eco give {player} {amount}"),
                "commands.on-single-achieved", Collections.singletonList(level("amount", 5, "points give {player} {points}")),
                "commands.on-total-achieved", Collections.singletonList(level("total", 10, "eco give {player} 7")),
                "commands.on-recent-achieved", Collections.singletonList(level("total", 5, "points give {player} 3")));
    }

    /**
     * Builds a reward level: key names the threshold field, time is 86400000 ms (24 hours), and
     * commands run when the level is reached.
     */
    static Map<String, Object> level(String key, int value, String command) {
        Map<String, Object> level = new HashMap<>();
        level.put(key, value);
        level.put("time", 86400000);
        level.put("commands", Collections.singletonList(command));
        return level;
    }

    @AfterAll
    static void stop() throws Exception {
        payments.stop();
    }

    @Test
    void textOrderIsStoredPendingAndItsQrDecodesToTheGatewayUrl() throws Exception {
        // Text mode prints the QR code in chat, which is decoded back to compare with what the
        // gateway issued.
        List<String> out = payments.server.runAs("Amy", "yupaypay 10 alipay text");
        String orderId = (String) Payments.orders("Amy").get(0).get("order_id");
        assertEquals("PENDING", Payments.orders("Amy").get(0).get("status"));
        assertEquals(payments.alipay.qrCode(orderId), Payments.decodeText(out));
        assertTrue(out.contains(Servers.msg("order-success")) && out.contains(Servers.msg("waiting")), out.toString());
        assertTrue(out.contains(Servers.msg("pay-method-display", "method", "支付宝支付")), out.toString());
        assertEquals(Arrays.asList("BLOCK_NOTE_BLOCK_PLING"), payments.server.getStandInPlayer("Amy").getSounds());
    }

    @Test
    void linkAndMapOrdersOpenAndDrawTheGatewayUrl() throws Exception {
        // The joined player records the click URLs of link messages.
        StandInPlayer ben = payments.server.join("Ben");
        payments.server.runAs("Ben", "yupay pay 12.5 alipay");
        String qr = payments.alipay.qrCode((String) Payments.orders("Ben").get(0).get("order_id"));
        String api = Yupay.getInstance().getConfig().getString("qrcode.api-url");
        // Link mode opens qrcode.api-url followed by the URL-encoded QR content.
        assertEquals(Arrays.asList(api + URLEncoder.encode(qr, "UTF-8")), ben.getClickUrls());

        List<String> out = payments.server.runAs("Ben", "yupay pay 20 alipay map");
        assertTrue(out.contains(Servers.msg("map-given")), out.toString());
        qr = payments.alipay.qrCode((String) Payments.orders("Ben").get(0).get("order_id"));
        // The first rendered map must decode to the second order's QR content.
        assertEquals(qr, Payments.decode(ben.getRenderedMaps().get(0)));
    }

    @Test
    void aFailingGatewayGivesOrderFailedAndLeavesThePendingRow() {
        // The gateway is shared, so failing is switched off in finally even when an assertion
        // fails.
        payments.alipay.setFailing(true);
        try {
            List<String> out = payments.server.runAs("Cat", "yupaypay 10 alipay");
            assertTrue(out.get(out.size() - 1).endsWith(Servers.msg("order-failed")), out.toString());
            // The row stays PENDING after the failed order.
            assertEquals("PENDING", Payments.orders("Cat").get(0).get("status"));
        } finally {
            payments.alipay.setFailing(false);
        }
    }

    @Test
    void paidNotificationCreditsRunsTheCommandsAndALevelOnlyOnce() throws Exception {
        // Two rounds of ordering and paying. get(0) is taken as the newest order, as in the map
        // test.
        for (int i = 1; i <= 2; i++) {
            payments.server.runAs("Dan", "yupaypay 10 alipay");
            assertEquals(200, payments.alipay.pay((String) Payments.orders("Dan").get(0).get("order_id")).status);
            payments.server.awaitIdle();
        }
        // Each: 1000 credited and 10.0 from on-success; 7 from the total level, once.
        assertEquals(Arrays.asList("Dan 的余额: 2027.00"), payments.server.runConsole("balance Dan"));
        // Each: 1000 from on-single-achieved ({points}) and 3 from on-recent-achieved.
        assertEquals(Arrays.asList("Dan 的点券: 2006"), payments.server.runConsole("points look Dan"));
        // The player's chat must hold the prefixed pay-success message with 1000 points.
        assertTrue(payments.server.getStandInPlayer("Dan").getMessages().contains(Servers.msg("prefix") + Servers.msg("pay-success", "points", 1000)));
        assertEquals("SUCCESS", Payments.orders("Dan").get(0).get("status"));
    }

    @Test
    void aPlayerWhoLeftIsCreditedAndRewarded() throws Exception {
        payments.server.runAs("Fay", "yupaypay 10 alipay");
        // The player leaves before the notification arrives.
        payments.server.quit("Fay");
        assertEquals(200, payments.alipay.pay((String) Payments.orders("Fay").get(0).get("order_id")).status);
        payments.server.awaitIdle();
        // 1000 credited, 10.0 from on-success and 7 from the total level
        assertEquals(Arrays.asList("Fay 的余额: 1017.00"), payments.server.runConsole("balance Fay"));
    }

    @Test
    void aNotificationWhoseQueryFailsIsRefusedAndTheRedeliveryCredits() throws Exception {
        payments.server.runAs("Gil", "yupaypay 10 alipay");
        String orderId = (String) Payments.orders("Gil").get(0).get("order_id");
        payments.alipay.setFailing(true);
        try {
            // A notification whose query fails answers 500, and nothing is credited; the later pay
            // call acts as the redelivery.
            assertEquals(500, payments.alipay.pay(orderId).status);
        } finally {
            payments.alipay.setFailing(false);
        }
        payments.server.awaitIdle();
        assertEquals("PENDING", Payments.orders("Gil").get(0).get("status"));
        // When redelivered, the same order is credited once: 1000 plus 10.0 and 7, giving 1017.00.
        assertEquals(200, payments.alipay.pay(orderId).status);
        payments.server.awaitIdle();
        assertEquals(Arrays.asList("Gil 的余额: 1017.00"), payments.server.runConsole("balance Gil"));
    }

    @Test
    void forgedNotificationGets400AndAGet405() throws Exception {
        payments.server.runAs("Eve", "yupaypay 10 alipay");
        // A forged notification answers 400 and leaves the row PENDING and the balance at 0.00.
        assertEquals(400, payments.alipay.forgedPay((String) Payments.orders("Eve").get(0).get("order_id")).status);
        payments.server.awaitIdle();
        assertEquals("PENDING", Payments.orders("Eve").get(0).get("status"));
        assertEquals(Arrays.asList("Eve 的余额: 0.00"), payments.server.runConsole("balance Eve"));

        // A GET on the notify path answers 405, since only POST is handled.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + payments.port + "/pay/alipay/notify").openConnection();
        assertEquals(405, get.getResponseCode());
    }
}

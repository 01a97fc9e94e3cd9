package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.draridex.yupay.Servers.msg;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** Every refusal of an order, through /yupaypay and /yupay pay; a refused order stores no row. */
class OrderRefusalTest {

    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        Base64.Encoder b64 = Base64.getEncoder();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Alipay enabled on a closed port: an order that passes every check fails without network.
        server = Servers.start("refusal", "wechat.enabled", false, "alipay.enabled", true, "alipay.app-id", "app",
                "alipay.merchant-private-key", b64.encodeToString(keys.getPrivate().getEncoded()),
                "alipay.alipay-public-key", b64.encodeToString(keys.getPublic().getEncoded()),
                "alipay.server-url", "http://127.0.0.1:1/gateway.do", "callback-server.port", port,
                "pay.min-amount", 1, "pay.max-amount", 500, "pay.max-daily-amount", 100);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static int rows(String player) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
        return Yupay.getInstance().getPaymentDAO().getPlayerHistoryCountByUUID(uuid.toString());
    }

    static void refused(String player, String line, String expected) {
        List<String> out = server.runAs(player, line);
        assertTrue(out.stream().anyMatch(l -> l.endsWith(expected)), line + " -> " + out);
        assertFalse(out.contains("[Yupay] " + msg("creating-order")), out.toString());
    }

    @Test
    void refusesOutOfRangeAmountsAndUnknownMethods() {
        refused("Alice", "yupaypay abc", msg("invalid-amount"));
        refused("Alice", "yupay pay 0.5", msg("amount-below-min", "min", "1.0"));
        refused("Alice", "yupaypay 600", msg("amount-above-max", "max", "500.0"));
        refused("Alice", "yupaypay 10 paypal text", msg("pay-method-not-found"));
        refused("Alice", "yupay pay 10 paypal link", msg("available-pay-methods", "methods", "alipay"));
        assertEquals(0, rows("Alice"));
        assertEquals(msg("player-only"), server.runConsole("yupaypay 10").get(0));
        assertEquals(msg("player-only"), server.runConsole("yupay pay 10").get(0));
    }

    @Test
    void dailyLimitCountsTodaysPaidAmountPlusTheNewOne() {
        Servers.paid("Daisy", 80);
        refused("Daisy", "yupaypay 30", msg("daily-limit-exceed", "limit", "100.0"));
        refused("Daisy", "yupay pay 20.01 alipay", msg("daily-limit-exceed", "limit", "100.0"));
        assertEquals(1, rows("Daisy"));
        // 80 + 20 is not above 100; the pending row it leaves does not count toward the next one
        assertTrue(server.runAs("Daisy", "yupaypay 20 alipay").contains("[Yupay] " + msg("creating-order")));
        assertTrue(server.runAs("Daisy", "yupaypay 20 alipay").contains("[Yupay] " + msg("creating-order")));
    }

    @Test
    void refusesBannedPlayersAndPlayersWithoutPermission() {
        server.join("Bart");
        server.runConsole("yupay ban Bart");
        refused("Bart", "yupaypay 10 alipay", msg("player-banned"));
        refused("Bart", "yupay pay 0.5", msg("player-banned"));
        server.join("Nina").setPermission("yupay.command.pay", false);
        refused("Nina", "yupaypay 10 alipay", msg("no-permission"));
        refused("Nina", "yupay pay 10 alipay", msg("no-permission"));
        assertEquals(0, rows("Bart") + rows("Nina"));
    }
}

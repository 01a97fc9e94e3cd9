package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer;
import standin.gateway.AlipayGateway;

/**
 * An order, its paid notification, a ban and the top list on MariaDB (127.0.0.1:3306, root, database test), with a table prefix of
 * the test's own; the tables are dropped afterwards.
 */
final class MySqlStorage {

    private MySqlStorage() {
    }

    static void run(boolean pool) throws Exception {
        String prefix = pool ? "t_pool_" : "t_direct_";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String merchantKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AlipayGateway gateway = new AlipayGateway();
        StandInServer server = Servers.start("mysql-" + prefix, "database.type", "mysql",
                "database.mysql.host", "127.0.0.1", "database.mysql.database", "test",
                "database.connection-pool.enabled", pool, "database.table-names.prefix", prefix,
                "wechat.enabled", false, "alipay.enabled", true, "alipay.app-id", "2021000000000001",
                "alipay.merchant-private-key", merchantKey, "alipay.alipay-public-key", gateway.getPublicKeyBase64(),
                "alipay.server-url", gateway.getUrl(), "callback-server.port", port,
                "alipay.notify-url", "http://127.0.0.1:" + port + "/pay/alipay/notify");
        try {
            Yupay plugin = Yupay.getInstance();
            String alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

            // the order is stored PENDING
            server.runAs("Alice", "yupaypay 10 alipay text");
            List<Map<String, Object>> rows = plugin.getPaymentDAO().getPlayerHistoryByUUID(alice, 10, 0);
            assertEquals("PENDING", rows.get(0).get("status"));

            // once paid it counts in the totals
            assertEquals(200, gateway.pay((String) rows.get(0).get("order_id")).status);
            server.awaitIdle();
            assertTrue(server.runAs("Alice", "yupay total").get(0).contains("10.00"));

            // ban, refused order, unban
            assertEquals(Servers.msg("ban-success", "player", "Alice"),
                    server.runConsole("yupay ban Alice chargeback").get(0));
            assertTrue(server.runAs("Alice", "yupaypay 5").get(0).contains("chargeback"));
            assertEquals(Servers.msg("unban-success", "player", "Alice"),
                    server.runConsole("yupay unban Alice").get(0));
            assertEquals(1, plugin.getPaymentDAO().getPlayerHistoryCountByUUID(alice));

            // the top list
            Servers.paid("Bob", 30);
            List<String> top = server.runConsole("yupaytop");
            assertTrue(top.get(1).contains("Bob") && top.get(1).contains("30.00"), top.toString());
            assertTrue(top.get(2).contains("Alice") && top.get(2).contains("10.00"), top.toString());
        } finally {
            server.stop();
            gateway.stop();
            try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                 Statement statement = conn.createStatement()) {
                for (String table : new String[] {"yu_payments", "yu_total_levels", "yu_banned_players"}) {
                    statement.execute("DROP TABLE IF EXISTS " + prefix + table);
                }
            }
        }
    }
}

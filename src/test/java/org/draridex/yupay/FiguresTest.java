package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.draridex.yupay.Servers.msg;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** Top list, totals and history. Only the first method stores paid orders. */
class FiguresTest {

    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Servers.start("figures");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String prefixed(String key, Object... pairs) {
        return "[Yupay] " + msg(key, pairs);
    }

    @Test
    void topListAndTotals() {
        List<String> empty = Arrays.asList(msg("top-header"), msg("top-empty"), msg("top-footer"));
        assertEquals(empty, server.runAs("Alice", "yupaytop"));
        Servers.paid("Alice", 30);
        Servers.paid("Bob", 10);
        Servers.paid("Dave", 20);
        // a pending order counts for nothing
        Yupay.getInstance().getPaymentDAO().createPayment(UUID.nameUUIDFromBytes("OfflinePlayer:Gus".getBytes(StandardCharsets.UTF_8)), "Gus", 50, "P1");
        List<String> top = Arrays.asList(msg("top-header"), msg("top-format", "rank", 1, "player", "Alice", "amount", "30.00"),
                msg("top-format", "rank", 2, "player", "Dave", "amount", "20.00"),
                msg("top-format", "rank", 3, "player", "Bob", "amount", "10.00"), msg("top-footer"));
        assertEquals(top, server.runAs("Alice", "yupaytop"));
        assertEquals(top, server.runConsole("yupay top"));

        assertEquals(prefixed("total-self", "amount", "30.00"), server.runAs("Alice", "yupaytotal").get(0));
        assertEquals(prefixed("total-other", "player", "dave", "amount", "20.00"), server.runAs("Alice", "yupaytotal dave").get(0));
        assertEquals(prefixed("total-other", "player", "Bob", "amount", "10.00"), server.runAs("Alice", "yupay total Bob").get(0));
        assertEquals(prefixed("total-all", "amount", "60.00"), server.runConsole("yupaytotal all").get(0));
        assertEquals(prefixed("total-all", "amount", "60.00"), server.runConsole("yupay total ALL").get(0));
        assertEquals(prefixed("no-permission"), server.runAs("Alice", "yupay total all").get(0));
        for (String line : new String[] {"yupaytotal Nobody", "yupay total Gus"}) {
            assertEquals(prefixed("total-not-found"), server.runAs("Alice", line).get(0), line);
        }
        assertEquals(prefixed("total-usage", "command", "yupaytotal"), server.runAs("Alice", "yupaytotal a b c").get(0));
        assertEquals(prefixed("total-usage", "command", "yupay total"), server.runAs("Alice", "yupay total a b").get(0));
        assertEquals(msg("player-only"), server.runConsole("yupay total").get(0));
        assertEquals(msg("player-only"), server.runConsole("yupaytotal").get(0));
    }

    @Test
    void historyPagesNewestFirst() {
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= 12; i++) {
            Yupay.getInstance().getPaymentDAO().createPayment(uuid, "Carol", i, "H" + i);
        }
        List<String> page2 = server.runAs("Carol", "yupay history 2");
        assertEquals(5, page2.size(), page2.toString());
        assertEquals(msg("history-header"), page2.get(0));
        assertTrue(page2.get(1).matches("11\\. H2 2\\.00 元 " + msg("status-pending") + " \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"), page2.get(1));
        assertTrue(page2.get(2).startsWith("12. H1 1.00 元"), page2.get(2));
        assertEquals(msg("history-page-info", "page", 2, "total_pages", 2), page2.get(4));
        assertTrue(server.runAs("Carol", "yupay history").get(1).startsWith("1. H12 12.00 元"));

        List<String> admin = server.runConsole("yupay history carol 2");
        assertEquals(msg("history-admin-header", "player", "carol"), admin.get(0));
        assertEquals(page2.subList(1, 5), admin.subList(1, 5));

        assertEquals(Arrays.asList(msg("history-empty")), server.runAs("Carol", "yupay history 3"));
        assertEquals(Arrays.asList(msg("history-empty")), server.runAs("Hank", "yupay history"));
        assertEquals(Arrays.asList(prefixed("no-permission")), server.runAs("Hank", "yupay history Carol"));
        assertEquals(Arrays.asList(msg("total-not-found")), server.runConsole("yupay history Nobody"));
        assertEquals(Arrays.asList(msg("player-only")), server.runConsole("yupay history"));
    }
}

/*
 * Checks the figures the plugin's %yupay_...% placeholders give, against payments seeded straight
 * into its store. Old's payment of 5 is stored first and moved two days back by a raw SQLite
 * update. Pia's 30 and Bo's 20 are stored after that, so they keep today's time. An order for
 * "Pend" is created but never completed. Both tests share one server, so the daily-limit test puts
 * the limit back when it is done.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.draridex.yupay.Servers.msg;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** The %yupay_...% placeholders. Pia paid 30 today, Bo 20, Old 5 two days ago. */
class PlaceholderTest {
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Servers.start("papi");
        Servers.paid("Old", 5);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:target/servers/papi/plugins/Yupay/data.db")) {
            // The update has no WHERE clause, so it has to run while Old's row is the only one;
            // 172800000 ms is 48 hours.
            c.createStatement().executeUpdate("UPDATE yu_payments SET timestamp = timestamp - 172800000");
        }
        Servers.paid("Pia", 30);
        Servers.paid("Bo", 20);
        // The order is left unpaid, and the expected %yupay_total_all% of 55.00 (30 + 20 + 5)
        // shows that its 99 is not counted.
        Yupay.getInstance().getPaymentDAO().createPayment(java.util.UUID.randomUUID(), "Pend", 99, "P1");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void figuresFromPayments() {
        assertEquals("30.00 55.00 1 30.00", server.placeholders("Pia", "%yupay_total% %yupay_total_all% %yupay_rank% %yupay_recent_month%"));
        // Old's 5 is two days old, so it falls outside the day figure and inside the week figure,
        // and ranks third behind 30 and 20.
        assertEquals("0.00 5.00 5.00 3", server.placeholders("Old", "%yupay_recent_day% %yupay_recent_week% %yupay_total% %yupay_rank%"));
        assertEquals("0.00 " + msg("papi-not-ranked"), server.placeholders("Nia", "%yupay_total% %yupay_rank%"));
        // The number in each name is a window in milliseconds: one day (86400000) misses the
        // two-day-old payment and three days (259200000) takes it in; 5 > 4.5.
        assertEquals("false true true", server.placeholders("Old",
            "%yupay_has_paid_in_86400000% %yupay_has_paid_in_259200000% %yupay_recent_amount_gt_259200000_4.5%"));
        // The comparison is strict, since 30 passes 29 but not 30, and a window that is not a
        // number gives an empty string.
        assertEquals("true false ", server.placeholders("Pia",
            "%yupay_recent_amount_gt_86400000_29% %yupay_recent_amount_gt_86400000_30% %yupay_has_paid_in_x%"));
        assertEquals("0 []", server.placeholders("Pia", "%yupay_pay_methods_count% [%yupay_pay_methods_list%]"));
        // The fourth place has no payer, so it gives the no-player message and 0.00.
        // %yupay_top11_name% and %yupay_colour% come back as written.
        assertEquals("Pia 30.00 Bo 20.00 Old " + msg("papi-no-player") + " 0.00 %yupay_top11_name% %yupay_colour%",
            server.placeholders("Nia", "%yupay_top1_name% %yupay_top1_amount% %yupay_top2_name% %yupay_top2_amount% %yupay_top3_name% "
                + "%yupay_top4_name% %yupay_top4_amount% %yupay_top11_name% %yupay_colour%"));
    }

    @Test
    void dailyLimit() {
        String text = "%yupay_is_limited% %yupay_daily_remaining%";
        // With the shipped config there is no limit, and the remaining amount prints as a bare 0.
        assertEquals("false 0", server.placeholders("Pia", text));
        // The change is made only to the in-memory config, and the next resolution already sees it
        // without a reload.
        Yupay.getInstance().getConfig().set("pay.max-daily-amount", 50);
        // 50 minus Pia's 30 paid today leaves 20.00, while Old's payment is older than a day and
        // leaves the full 50.00.
        assertEquals("false 20.00", server.placeholders("Pia", text));
        assertEquals("false 50.00", server.placeholders("Old", text));
        Yupay.getInstance().getConfig().set("pay.max-daily-amount", 25);
        // Pia's 30 is over the 25 limit, so she is limited and the remainder stops at 0.00 rather
        // than going negative.
        assertEquals("true 0.00", server.placeholders("Pia", text));
        Yupay.getInstance().getConfig().set("pay.max-daily-amount", -1);
    }
}

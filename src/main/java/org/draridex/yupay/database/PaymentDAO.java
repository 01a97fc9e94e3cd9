/*
 * Stores and sums payment rows. Every public method builds one SQL statement around the configured
 * table name and hands it, with its values, to query. query opens a connection, binds the values
 * in order and maps each row through a Row lambda. createPayment writes a row as PENDING,
 * completePayment turns the rows of an order id to SUCCESS, and every sum goes through total,
 * which adds the SUCCESS condition. A database error is only logged, so readers then see null, 0
 * or an empty list.
 */
package org.draridex.yupay.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.draridex.yupay.Yupay;

/**
 * Reads and writes the payments table with the same SQL on SQLite and MySQL; every call blocks
 * the calling thread. Totals count SUCCESS rows only.
 */
public class PaymentDAO {

    /**
     * Maps the result set's current row to one element; query calls it once per row.
     */
    private interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final Yupay plugin;
    private final DatabaseManager databaseManager;

    public PaymentDAO(Yupay plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * The name is pasted into the SQL text rather than bound, and it is read again on each call.
     */
    private String table() {
        return databaseManager.getPaymentsTable();
    }

    /**
     * The timestamp is in epoch milliseconds, the unit the time-window sums compare against.
     */
    public void createPayment(UUID uuid, String playerName, double amount, String orderId) {
        query("INSERT INTO " + table() + " (player_uuid, player_name, amount, order_id, status, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                null, uuid.toString(), playerName, amount, orderId, "PENDING", System.currentTimeMillis());
    }

    public void completePayment(String orderId) {
        // Sets every row with this order id. If no row matches, nothing changes and nothing is
        // raised; a repeat call leaves SUCCESS.
        query("UPDATE " + table() + " SET status = ? WHERE order_id = ?", null, "SUCCESS", orderId);
    }

    /**
     * Map with uuid, name and amount (Double), or null when no row has this order id.
     */
    public Map<String, Object> getPaymentByOrderId(String orderId) {
        List<Map<String, Object>> rows = query("SELECT player_uuid, player_name, amount FROM " + table() + " WHERE order_id = ?", rs -> {
            Map<String, Object> row = new HashMap<>();
            row.put("uuid", rs.getString(1));
            row.put("name", rs.getString(2));
            row.put("amount", rs.getDouble(3));
            return row;
        }, orderId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public double getTotalAmountByUUID(String uuid) {
        return total("player_uuid = ?", uuid);
    }

    public double getTotalAmountAll() {
        // An always-true condition, so total can still append its AND.
        return total("1 = 1");
    }

    // 今天本地零点以来
    public double getDailyTotalByUUID(String uuid) {
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return total("player_uuid = ? AND timestamp >= ?", uuid, midnight);
    }

    public double getRecentAmountByUUID(String uuid, long timeRange) {
        // timeRange is in milliseconds, so 86400000 covers the last 24 hours.
        return total("player_uuid = ? AND timestamp >= ?", uuid, System.currentTimeMillis() - timeRange);
    }

    public double getRecentAmountByPlayer(String playerName, long timeRange) {
        // Matches the name as stored, while resolveUUIDFromPlayerName compares lower-cased names.
        return total("player_name = ? AND timestamp >= ?", playerName, System.currentTimeMillis() - timeRange);
    }

    /**
     * Per player UUID, highest total first; the name is the one of the player's latest row.
     */
    public List<Map<String, Object>> getTopPlayersByUUID(int limit) {
        String t = table();
        // The name subquery looks at rows of any status, while the ranked sum counts SUCCESS rows
        // only.
        return query("SELECT (SELECT p.player_name FROM " + t + " p WHERE p.player_uuid = s.player_uuid ORDER BY p.id DESC LIMIT 1),"
                + " SUM(s.amount) AS total FROM " + t + " s WHERE s.status = ? GROUP BY s.player_uuid ORDER BY total DESC LIMIT ?", rs -> {
            Map<String, Object> row = new HashMap<>();
            row.put("name", rs.getString(1));
            row.put("amount", rs.getDouble(2));
            return row;
        }, "SUCCESS", limit);
    }

    /**
     * UUID of the latest row under this name, matched ignoring case, or null.
     */
    public String resolveUUIDFromPlayerName(String playerName) {
        List<String> rows = query("SELECT player_uuid FROM " + table() + " WHERE LOWER(player_name) = LOWER(?) ORDER BY id DESC LIMIT 1",
                rs -> rs.getString(1), playerName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<Map<String, Object>> getPlayerHistoryByUUID(String uuid, int limit, int offset) {
        // Newest first, with id breaking ties between equal timestamps. For page 2 of 10-row
        // pages, limit is 10 and offset is 10.
        return query("SELECT order_id, amount, status, timestamp FROM " + table() + " WHERE player_uuid = ? ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?", rs -> {
            Map<String, Object> row = new HashMap<>();
            row.put("order_id", rs.getString(1));
            row.put("amount", rs.getDouble(2));
            row.put("status", rs.getString(3));
            row.put("timestamp", rs.getLong(4));
            return row;
        }, uuid, limit, offset);
    }

    public int getPlayerHistoryCountByUUID(String uuid) {
        // Counts rows of every status, unlike the sums.
        List<Integer> rows = query("SELECT COUNT(*) FROM " + table() + " WHERE player_uuid = ?", rs -> rs.getInt(1), uuid);
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    // Sum of SUCCESS amounts under the condition; the status is bound after the condition's values.
    private double total(String condition, Object... params) {
        // For example, the daily total passes [uuid, midnight] and binds [uuid, midnight,
        // "SUCCESS"], matching the three placeholders in order.
        Object[] all = Arrays.copyOf(params, params.length + 1);
        all[params.length] = "SUCCESS";
        List<Double> rows = query("SELECT SUM(amount) FROM " + table() + " WHERE " + condition + " AND status = ?", rs -> rs.getDouble(1), all);
        // SUM over no matching rows is SQL NULL, which getDouble reads as 0; the list is empty
        // only after an error.
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    /**
     * Runs sql with params bound in order; a null row mapper means an update. Errors are logged and
     * give an empty list.
     */
    private <T> List<T> query(String sql, Row<T> row, Object... params) {
        List<T> rows = new ArrayList<>();
        // Both are closed when the call ends, so each call uses its own connection.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // Placeholders are 1-based. setObject lets the driver choose the SQL type from the
                // Java value, which here is a String, Double, Long or Integer.
                ps.setObject(i + 1, params[i]);
            }
            if (row == null) {
                ps.executeUpdate();
            } else {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rows.add(row.map(rs));
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("赞助记录数据库操作失败: " + e.getMessage());
        }
        return rows;
    }
}

/*
 * Records which cumulative payment levels have been processed for a player, one row per player and
 * level, and answers whether a given pair exists. Recording is an async upsert while the check is
 * a synchronous query, so a check right after recording may not see the new row yet.
 */
package org.draridex.yupay.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

public class TotalLevelsDAO {

    private final Yupay plugin;
    private final DatabaseManager databaseManager;

    public TotalLevelsDAO(Yupay plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    private String getTotalLevelsTable() {
        return databaseManager.getTotalLevelsTable();
    }

    public void checkAndRecordTotalLevel(String playerUUID, int totalLevel) {
        // ON DUPLICATE KEY is MySQL-only; SQLite uses ON CONFLICT on the (player_uuid, total_level) unique index
        boolean mysql = "mysql".equalsIgnoreCase(plugin.getConfig().getString("database.type", "sqlite"));
        // The statement is built on the calling thread, and the task only binds values. For an
        // existing pair the row is kept and only executed_time is refreshed.
        String sql = "INSERT INTO " + getTotalLevelsTable() + " (player_uuid, total_level, executed_time) VALUES (?, ?, ?) " +
            (mysql ? "ON DUPLICATE KEY UPDATE executed_time = ?"
                   : "ON CONFLICT(player_uuid, total_level) DO UPDATE SET executed_time = ?");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {

                long currentTime = System.currentTimeMillis();
                ps.setString(1, playerUUID);
                ps.setInt(2, totalLevel);
                ps.setLong(3, currentTime);
                // The fourth placeholder is the update-clause value. It gets the same timestamp as
                // the insert so both paths store an identical time.
                ps.setLong(4, currentTime);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("记录累计赞助档次失败: " + e.getMessage());
            }
        });
    }

    /**
     * A SQL error is logged and returns false, so the caller sees the level as not yet executed.
     */
    public boolean hasTotalLevelExecuted(String playerUUID, int totalLevel) {
        String sql = "SELECT COUNT(*) as count FROM " + getTotalLevelsTable() + " WHERE player_uuid = ? AND total_level = ?";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, playerUUID);
            ps.setInt(2, totalLevel);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt("count") > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("检查累计赞助档次失败: " + e.getMessage());
        }
        return false;
    }
}
